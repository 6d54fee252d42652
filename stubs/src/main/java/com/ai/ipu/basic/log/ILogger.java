/* Stand-in for the maker's com.ai.ipu.basic library (not served by any registry). */
package com.ai.ipu.basic.log;

public interface ILogger {
    void error(String message);
}
