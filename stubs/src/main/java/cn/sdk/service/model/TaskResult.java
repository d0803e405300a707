/*
 * Stand-in for the push SDK's task result (cn.sdk.service.model.TaskResult), which no registry
 * serves: what cn.rallalin.store.TaskManager.parseResult builds from a result broadcast.
 */
package cn.sdk.service.model;

import java.util.Set;

public class TaskResult {
    private int code;
    private String target;
    private boolean pushed;
    private boolean pushTask;
    private Set<String> services;
    private String content;

    public void setCode(int code) {
        this.code = code;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setPushed(boolean pushed) {
        this.pushed = pushed;
    }

    public void setPushTask(boolean pushTask) {
        this.pushTask = pushTask;
    }

    public void setServices(Set<String> services) {
        this.services = services;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
