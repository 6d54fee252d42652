/* Stand-in for the maker's com.ai.ipu.basic library (not served by any registry). */
package com.ai.ipu.basic.util;

public class ArrayUtil {
    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }
}
