/*
 * Stand-in for the push SDK's core constants (cn.sdk.core), which no registry serves: the SDK type
 * under which cn.rallalin.store.TaskScheduler hands a task to the core
 * (cn.jiguang.api.JCoreInterface).
 */
package cn.sdk.core;

public final class ActionType {
    public static final String TARGET = "cn.sdk.core.action.TASK";

    private ActionType() {
    }
}
