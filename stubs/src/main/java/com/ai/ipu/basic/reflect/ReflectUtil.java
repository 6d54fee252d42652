/* Stand-in for the maker's com.ai.ipu.basic library (not served by any registry). */
package com.ai.ipu.basic.reflect;

public class ReflectUtil {
    public static Object newInstance(String className) throws Exception {
        return Class.forName(className).newInstance();
    }
}
