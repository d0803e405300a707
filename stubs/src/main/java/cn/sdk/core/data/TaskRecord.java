/*
 * Stand-in for the push SDK's stored task row (cn.sdk.core.data.TaskRecord), which no registry
 * serves: one row of TaskDatabase.
 */
package cn.sdk.core.data;

public class TaskRecord {
    private final long id;
    private final int count;
    private final int status;
    private final String content;
    private final long triggerTime;
    private final long addTime;

    TaskRecord(long id, int count, int status, String content, long triggerTime, long addTime) {
        this.id = id;
        this.count = count;
        this.status = status;
        this.content = content;
        this.triggerTime = triggerTime;
        this.addTime = addTime;
    }

    public long getId() {
        return id;
    }

    /** Runs left: 1 when the task is still to be sent, 0 once it was. */
    public int getCount() {
        return count;
    }

    /** 0 while the task is live, 1 when it is to be dropped unsent. */
    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public long getAddTime() {
        return addTime;
    }
}
