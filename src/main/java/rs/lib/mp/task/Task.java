/*
 * Base class for a unit of work. start runs doStart once; the subclass then ends the work with
 * done or errorFinish, or a caller ends it with cancel. All three paths meet in finish, which sets
 * the finished flag before telling the callback and then onFinishSignal, so the first outcome wins
 * and later calls are ignored.
 */
package rs.lib.mp.task;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * One unit of work. It finishes once: done, with an error, or cancelled; the callback and then the
 * signal are told.
 */
public abstract class Task {
    public interface Callback {
        void onFinish(TaskEvent event);
    }

    public final Signal<Event> onFinishSignal = new Signal<>();
    private Callback onFinishCallback;
    private String name;
    private String label;
    private RsError error;
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private boolean userCanRetryAfterError;
    private long startMs;

    public void start() {
        // A second start does nothing, even after the task has finished.
        if (started) return;
        started = true;
        startMs = System.currentTimeMillis();
        doStart();
    }

    protected abstract void doStart();

    protected void doCancel() {
    }

    public void cancel() {
        if (finished) return;
        // Set before doCancel so the subclass already sees isCancelled. A task that was never
        // started can be cancelled and then finishes as well.
        cancelled = true;
        doCancel();
        finish();
    }

    public void errorFinish(RsError error) {
        if (finished) return;
        this.error = error;
        finish();
    }

    protected void done() {
        finish();
    }

    private void finish() {
        if (finished) return;
        // Set before notifying, so a listener that calls cancel or errorFinish on this task does
        // nothing.
        finished = true;
        TaskEvent event = new TaskEvent(this);
        if (onFinishCallback != null) onFinishCallback.onFinish(event);
        onFinishSignal.dispatch(event);
    }

    public boolean isSuccess() {
        // A cancelled task, a failed task and one still running are all not a success.
        return finished && !cancelled && error == null;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RsError getError() {
        return error;
    }

    public Callback getOnFinishCallback() {
        return onFinishCallback;
    }

    public void setOnFinishCallback(Callback callback) {
        onFinishCallback = callback;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getStartMs() {
        return startMs;
    }

    public boolean getUserCanRetryAfterError() {
        return userCanRetryAfterError;
    }

    public void setUserCanRetryAfterError(boolean value) {
        userCanRetryAfterError = value;
    }

    @Override
    public String toString() {
        return name + ", success=" + isSuccess() + ", error=" + error + ", cancelled=" + cancelled;
    }
}
