/*
 * Stand-in for the push SDK's pending request (cn.sdk.service.model.PendingTask), which no registry
 * serves: what cn.rallalin.store.TaskManager keeps per task id until its result comes back.
 */
package cn.sdk.service.model;

import java.util.Set;

public class PendingTask {

    /** Where the result goes: the callback when the caller waits for a result (0). */
    public interface Callback {
        void onResult(int code, String content, Set<String> services);
    }

    /** 0: local callback; 1: a list of services as result; 2: content as result. */
    public int invokeType;
    /** 5: a result list or content; 6: the third-party-push flag. */
    public int taskType;
    public Set<String> services;
    public String content;
    public String target;
    public Callback callback;
    private final long createdAt = System.currentTimeMillis();

    /** True once the task has waited longer than the given milliseconds. */
    public boolean isExpired(long ms) {
        return System.currentTimeMillis() - createdAt > ms;
    }

    @Override
    public String toString() {
        return "PendingTask{invokeType=" + invokeType + ", taskType=" + taskType + ", target=" + target + "}";
    }
}
