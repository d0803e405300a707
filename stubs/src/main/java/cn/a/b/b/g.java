/*
 * Stand-in for the JPush client interface (JPushInterface), under the short names that MainActivity
 * uses: init, alias and tags, resume and pause. There is no push service here: setting an alias
 * and tags is answered through the callback as the SDK answers it, success once init has run.
 */
package cn.a.b.b;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public final class g {

    /** The code the SDK reports when it is used before init. */
    public static final int ERROR_NOT_INITIALIZED = 6001;

    private static volatile boolean initialized;
    private static volatile String alias;

    private g() {
    }

    /** init(Context) */
    public static void a(Context context) {
        initialized = true;
    }

    /** setAliasAndTags(Context, alias, tags, callback): the callback gets the result on the main thread. */
    public static void a(Context context, final String alias, final Set<String> tags, final k callback) {
        final int code = initialized ? 0 : ERROR_NOT_INITIALIZED;
        if (initialized) g.alias = alias;
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(code, alias, tags);
            }
        });
    }

    /** The alias that the push service holds for this device, as last set. */
    public static String alias() {
        return alias;
    }

    /** onResume(Context): no push statistics here. */
    public static void i(Activity activity) {
    }

    /** onPause(Context): no push statistics here. */
    public static void j(Activity activity) {
    }
}
