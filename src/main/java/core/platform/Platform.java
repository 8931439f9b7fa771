/*
 * A singleton created when the class loads, wrapping the main thread's ThreadController.
 * isMainThread compares the current thread's looper with the main looper. getHandler returns the
 * handler that posts work onto the main thread.
 */
package core.platform;

import android.os.Handler;

import rs.lib.mp.ThreadsKt;
import rs.lib.mp.thread.ThreadController;

public class Platform {
    private static final Platform instance = new Platform();
    public final ThreadController threads = ThreadsKt.threadController();

    public static Platform get() {
        return instance;
    }

    public boolean isMainThread() {
        return threads.isThread();
    }

    public Handler getHandler() {
        return threads.getHandler();
    }
}
