/*
 * Each start submits doRun to a shared thread pool. The outcome is posted back through the main
 * thread's handler, so finish, the callback and the listeners run there.
 */
package rs.lib.mp.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.mp.RsError;
import rs.lib.mp.Logger;
import rs.lib.mp.ThreadsKt;
import rs.lib.mp.task.Task;

/** doRun runs on a worker thread; the task finishes on the main thread. */
public abstract class BackgroundTask extends Task {
    /**
     * Uses daemon threads so that pending work does not keep the process alive; the cached pool
     * reuses idle threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "background");
        thread.setDaemon(true);
        return thread;
    });

    protected abstract void doRun() throws Exception;

    @Override
    protected void doStart() {
        ThreadController main = ThreadsKt.threadController();
        EXECUTOR.execute(() -> {
            RsError error = null;
            try {
                doRun();
            } catch (Exception e) {
                // A null exception message becomes "null", and the stack trace goes into details.
                error = new RsError("error", String.valueOf(e.getMessage()), Logger.stackTrace(e));
            }
            RsError result = error;
            main.getHandler().post(() -> {
                // If the task was cancelled in the meantime, these calls do nothing because finish
                // runs only once.
                if (result != null) errorFinish(result);
                else done();
            });
        });
    }
}
