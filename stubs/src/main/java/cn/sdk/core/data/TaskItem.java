/*
 * Stand-in for the push SDK's timed task (cn.sdk.core.data.TaskItem), which no registry serves:
 * what cn.rallalin.store.TaskScheduler stores and schedules.
 */
package cn.sdk.core.data;

import java.io.Serializable;

public class TaskItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String content;
    private final long triggerTime;

    public TaskItem(long id, String content, long triggerTime) {
        this.id = id;
        this.content = content;
        this.triggerTime = triggerTime;
    }

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public long getTriggerTime() {
        return triggerTime;
    }
}
