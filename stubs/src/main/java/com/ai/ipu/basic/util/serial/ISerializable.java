/* Stand-in for the maker's com.ai.ipu.basic library (not served by any registry). */
package com.ai.ipu.basic.util.serial;

public interface ISerializable {
    byte[] encode(Object object) throws Exception;

    Object decode(byte[] bytes) throws Exception;
}
