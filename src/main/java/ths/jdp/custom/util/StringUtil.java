/*
 * Null-or-empty string check; whitespace-only strings count as non-empty.
 */
package ths.jdp.custom.util;

/**
 * @description: 字符串工具类
 **/
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
