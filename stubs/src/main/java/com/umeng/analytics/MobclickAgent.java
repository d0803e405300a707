// Stand-in for Umeng analytics' MobclickAgent (an analytics service, not rebuilt here):
// the page-session calls the screens make, which record nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
