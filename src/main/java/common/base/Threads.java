/*
 * Gives Java callers the main thread's shared ThreadController.
 */
package common.base;

import rs.lib.mp.ThreadsKt;
import rs.lib.mp.thread.ThreadController;

public class Threads {
    public static ThreadController getMain() {
        return ThreadsKt.threadController();
    }
}
