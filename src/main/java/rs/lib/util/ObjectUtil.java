/*
 * Null-safe equality: two nulls are equal, and null is never equal to a non-null value.
 */
package rs.lib.util;

public class ObjectUtil {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
