/*
 * Stand-in for the push SDK's service-side constants (cn.sdk.service), which no registry serves:
 * the broadcast category under which cn.rallalin.store.TaskManager sends and receives task results.
 */
package cn.sdk.service;

public final class ActionType {
    public static final String CATEGORY = "cn.sdk.service.category.TASK";

    private ActionType() {
    }
}
