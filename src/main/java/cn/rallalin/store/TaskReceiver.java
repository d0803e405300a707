/*
 * Passes every non-null broadcast, with its context, to the TaskManager singleton, which does all
 * the handling; a null intent is dropped.
 */
package cn.rallalin.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收任务结果广播，交给TaskManager处理（由TaskManager.register动态注册）
 */
public class TaskReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        TaskManager.getInstance().onReceive(context, intent);
    }
}
