/*
 * Stand-in for the push SDK's alarm helper (cn.sdk.core.util.AlarmUtils), which no registry serves:
 * cancels the alarm of a task, set as a package-scoped broadcast whose request code is the task id.
 */
package cn.sdk.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.sdk.core.ActionType;

public final class AlarmUtils {
    private AlarmUtils() {
    }

    public static void cancel(Context context, int taskId) {
        Intent intent = new Intent(ActionType.TARGET).setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent alarm = PendingIntent.getBroadcast(context, taskId, intent, flags);
        if (alarm != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
            alarm.cancel();
        }
    }
}
