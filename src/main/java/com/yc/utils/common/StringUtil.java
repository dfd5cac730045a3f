package com.yc.utils.common;

public class StringUtil {

    /**
     * Null and "" are empty. A string of spaces is not, so a typed blank still counts as input.
     */
    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
