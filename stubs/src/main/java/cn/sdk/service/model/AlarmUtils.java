/*
 * Stand-in for the push SDK's task-status codes (cn.sdk.service.model.AlarmUtils), which no
 * registry serves: the code a pending task's callback gets when it timed out.
 */
package cn.sdk.service.model;

public final class AlarmUtils {
    private AlarmUtils() {
    }

    public static final class TaskStatus {
        public static final int TIMEOUT = -1;

        private TaskStatus() {
        }
    }
}
