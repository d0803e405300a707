/*
 * Stand-in for the push core's action entry (in the JCore interface, under the short name
 * cn.jiguang.b.f that cn.rallalin.store.TaskScheduler calls), which no registry serves: hands an
 * action of an SDK type to the core as a broadcast within this app.
 */
package cn.jiguang.b;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class f {
    private f() {
    }

    public static void a(Context context, String sdkType, Bundle bundle) {
        Intent intent = new Intent(sdkType).setPackage(context.getPackageName());
        if (bundle != null) intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }
}
