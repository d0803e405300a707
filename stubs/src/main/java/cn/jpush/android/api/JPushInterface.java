/*
 * Stand-in for the JPush client interface, with the calls that MainActivity makes: init, alias
 * and tags, resume and pause. There is no push service here: setting an alias and tags is
 * answered through the callback as the SDK answers it, success once init has run.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public final class JPushInterface {

    /** The code the SDK reports when it is used before init. */
    public static final int ERROR_NOT_INITIALIZED = 6001;

    private static volatile boolean initialized;
    private static volatile String alias;

    private JPushInterface() {
    }

    public static void init(Context context) {
        // Ignores the context and only records that init ran; the real JPush init starts the push
        // service and registers the device with it.
        initialized = true;
    }

    /** The callback gets the result on the main thread. */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags, final TagAliasCallback callback) {
        final int code = initialized ? 0 : ERROR_NOT_INITIALIZED;
        if (initialized) JPushInterface.alias = alias;
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(code, alias, tags);
            }
        });
    }

    /** The alias that the push service holds for this device, as last set. */
    public static String alias() {
        return alias;
    }

    /** No push statistics here. */
    public static void onResume(Activity activity) {
    }

    /** No push statistics here. */
    public static void onPause(Activity activity) {
    }
}
