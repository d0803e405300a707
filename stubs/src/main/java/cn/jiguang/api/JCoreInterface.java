/*
 * Stand-in for the push core's action entry (the JCore interface that
 * cn.rallalin.store.TaskScheduler calls), which no registry serves: hands an action of an SDK
 * type to the core as a broadcast within this app.
 */
package cn.jiguang.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class JCoreInterface {
    private JCoreInterface() {
    }

    public static void sendAction(Context context, String sdkType, Bundle bundle) {
        Intent intent = new Intent(sdkType).setPackage(context.getPackageName());
        if (bundle != null) intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }
}
