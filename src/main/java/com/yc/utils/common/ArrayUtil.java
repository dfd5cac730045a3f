package com.yc.utils.common;

import java.util.Collection;

public class ArrayUtil {

    /**
     * A null collection counts as empty, so callers can test a header or JSON list without a
     * separate null check.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
