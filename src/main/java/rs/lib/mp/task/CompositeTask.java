/*
 * Starts all its children together and listens to each child's finish signal to decide its own
 * outcome.
 */
package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * doInit adds the children; the task finishes when all of them have, fails when one fails, and
 * cancels them when it is cancelled.
 */
public abstract class CompositeTask extends Task {
    private final List<Task> children = new ArrayList<>();

    private final EventListener<Event> onChildFinish = event -> {
        // After the composite has finished, a late child finish changes nothing. A cancelled child
        // has no error, so it counts as finished in the same way as one that completed.
        if (isFinished()) return;
        Task child = ((TaskEvent) event).getTask();
        if (child.getError() != null) {
            errorFinish(child.getError());
            return;
        }
        for (Task task : children) {
            if (!task.isFinished()) return;
        }
        done();
    };

    protected abstract void doInit();

    public void add(Task task) {
        children.add(task);
        task.onFinishSignal.add(onChildFinish);
    }

    @Override
    protected void doStart() {
        doInit();
        if (children.isEmpty()) {
            done();
            return;
        }
        for (Task task : new ArrayList<>(children)) {
            task.start();
        }
    }

    @Override
    protected void doCancel() {
        // Task.cancel calls this before its own finish, so cancelling the last child may already
        // finish the composite through onChildFinish. finish runs only once either way.
        for (Task task : new ArrayList<>(children)) {
            task.cancel();
        }
    }
}
