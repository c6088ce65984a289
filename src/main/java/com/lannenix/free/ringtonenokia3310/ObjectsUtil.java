/*
 * Null-tolerant equality: two nulls are equal, and null never equals a non-null object.
 */
package com.lannenix.free.ringtonenokia3310;

public final class ObjectsUtil {

    private ObjectsUtil() {
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
