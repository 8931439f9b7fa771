/*
 * The finish event, of type "finish", carrying the task that finished.
 */
package rs.lib.mp.task;

import rs.lib.mp.event.Event;

public class TaskEvent extends Event {
    private final Task task;

    public TaskEvent(Task task) {
        super("finish");
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
