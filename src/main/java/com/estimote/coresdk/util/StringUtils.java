/*
 * Compares two strings for equality, counting two nulls as equal.
 */
package com.estimote.coresdk.util;

public class StringUtils {

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
