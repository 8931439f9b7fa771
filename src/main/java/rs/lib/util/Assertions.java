/*
 * Thread and value checks that throw IllegalStateException when a condition fails.
 */
package rs.lib.util;

import android.os.Looper;

import rs.lib.mp.ThreadsKt;

public class Assertions {
    public static void assertMainThread() {
        ThreadsKt.threadController().checkThread();
    }

    /** Database work runs off the main thread. */
    public static void assertDatabaseThread() {
        // Compares loopers, so a worker thread that has no looper passes.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Database access on the main thread");
    }

    public static void assertEquals(Object a, Object b) {
        // Null-safe through ObjectUtil, so two nulls pass.
        if (!ObjectUtil.equal(a, b)) throw new IllegalStateException("Expected " + a + " == " + b);
    }

    public static void assertTrue(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
