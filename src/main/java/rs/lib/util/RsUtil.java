/*
 * Forwards the main-thread assertion and null-safe equality to Assertions and ObjectUtil.
 */
package rs.lib.util;

public class RsUtil {
    public static void assertMainThread() {
        Assertions.assertMainThread();
    }

    public static boolean equal(Object a, Object b) {
        return ObjectUtil.equal(a, b);
    }
}
