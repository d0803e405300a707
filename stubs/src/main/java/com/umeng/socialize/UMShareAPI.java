/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no registry serves: only the
 * members the app calls. There is no app here to share to, so a share reports what the SDK
 * reports when the platform's app is not installed.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/** The SDK's entry point; a platform app would answer through onActivityResult. */
public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) instance = new UMShareAPI();
        return instance;
    }

    /** No platform app was started, so no result is waited for. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
