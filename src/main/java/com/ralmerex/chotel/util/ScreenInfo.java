/*
 * Reads the default display's metrics from an Activity once, at construction, and converts between
 * dp, px and sp with them. The values are a snapshot: after a rotation they stay as read, unless
 * reset through the setters or replaced by a new instance. getRealHeight gets the physical height
 * by reflection, and getNavigationBarHeight subtracts the usable height from it.
 */
package com.ralmerex.chotel.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenInfo {
    private int screenWidth;
    private int screenHeight;
    private float density;//屏幕密度系数
    private int densityDpi;//屏幕密度

    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getWidth() {
        return screenWidth;
    }

    public void setWidth(int width) {
        this.screenWidth = width;
    }

    public int getHeight() {
        return screenHeight;
    }

    public void setHeight(int height) {
        this.screenHeight = height;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    //根据手机的分辨率从 dp 的单位 转成为 px(像素)
    public int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. At density
        // 2.75, 10 dp gives 27.5 + 0.5 = 28 px.
        return (int) (dp * density + 0.5f);
    }

    //根据手机的分辨率从 px(像素) 的单位 转成为 dp
    public int pxToDp(int px) {
        // Same rounding in the other direction. At density 2.75, 28 px is about 10.18; adding 0.5
        // and truncating gives 10 dp.
        return (int) (px / density + 0.5f);
    }

    private float scaledDensity;

    public float pxToSp(int px) {
        // The result is left unrounded. scaledDensity includes the user's font scale, so at 3.0,
        // 42 px gives 14.0 sp.
        return (px / scaledDensity);
    }

    public float getScaledDensity() {
        return scaledDensity;
    }


    public ScreenInfo(Activity activity) {
        this.activity = activity;
        // Metrics are read here, so the activity must already have a window manager when this
        // constructor runs.
        initMetrics();
    }

    private void initMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
        densityDpi = dm.densityDpi;
        scaledDensity = dm.scaledDensity;
    }

    /**
     * 返回消失的虚拟键高度
     * 部分android设备拥有虚拟按键
     * 需要根据屏幕视图高度对比真实物理的高度来获取虚拟键的高度
     */
    public int getNavigationBarHeight() {
        // When getRealHeight fails it returns 0, and this result then becomes negative, equal to
        // minus the usable height.
        int navigationBarHeight = getRealHeight() - screenHeight ;
        CommonUtils.logMessage("virvalHeight>>>>"+navigationBarHeight);
        return navigationBarHeight;
    }

    /**
     * 获取手机的真实高度(屏幕物理高度)，失败时返回0
     */
    public int getRealHeight() {
        int realHeight = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            // getRealMetrics is looked up by reflection. Where the lookup or the call throws, the
            // exception is logged and 0 is returned.
            Class<?> displayClass = Class.forName("android.view.Display");
            java.lang.reflect.Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            realHeight = displayMetrics.heightPixels;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return realHeight;
    }

}
