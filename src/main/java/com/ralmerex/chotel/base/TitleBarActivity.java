/*
 * Base activity for screens with the shared title bar. onCreate registers the activity on
 * ActivityStack, then calls initParams, looks up the title views, and calls initData and
 * initListener, in that order. It hides the soft keyboard when a touch lands outside the focused
 * EditText and reports resume and pause to Umeng analytics. It plays slide animations when another
 * screen is started or this one is left through back. Subclasses must implement initParams and
 * initData.
 */
package com.ralmerex.chotel.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.myview.ClearEditText;
import com.ralmerex.chotel.util.ActivityStack;
import com.umeng.analytics.MobclickAgent;

public abstract class TitleBarActivity extends FragmentActivity{

    protected RelativeLayout titleLayout;
    protected LinearLayout bottomLayout;
    protected RelativeLayout titleContainer;
    protected LinearLayout headerLayout;
    protected TextView titleView, subtitleView;
    protected ImageButton backButton, shareButton,menuButton,systemButton,actionButton;
    protected Button rightButton,saveButton;
    protected ClearEditText searchEditText;
    protected int titleBarColor;
    protected Bundle savedState;
    public Context activity;
    /**
     * Subclasses can set this to false to keep the keyboard open on outside touches.
     */
    public boolean hideKeyboardOnTouch=true;
    public LoadPageLayout loadPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate, so it is already set when initParams and initData run.
        this.savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        // Registers the activity on the shared ActivityStack before any subclass setup runs.
        ActivityStack.getInstance().push(this);
        activity=this;
        initParams();
        // Runs after initParams, so the title views are found only if initParams has already set
        // the content view; otherwise findViewById leaves these fields null.
        findTitleViews();
        initData();
        initListener();
    }

    protected void initListener() {

    }

    /**
     * 初始化title相关
     */
    protected void findTitleViews() {
        // Stores a color resource id, not a color value, and overwrites any value given to
        // setTitleBarColor before onCreate.
        titleBarColor= R.color.bg_red;
        // Each of these fields stays null when the current layout lacks the id.
        titleLayout = (RelativeLayout) this.findViewById(R.id.rlTitle);
        backButton = (ImageButton) this.findViewById(R.id.ibBack);
        shareButton=(ImageButton) this.findViewById(R.id.ibShare);
        titleView = (TextView) this.findViewById(R.id.tvTitle);
        saveButton=(Button)this.findViewById(R.id.btnSave);
        systemButton=(ImageButton) this.findViewById(R.id.ibSys);
    }
    public void setTitleBarColor(int colorId) {
        this.titleBarColor = colorId;
    }

    /**
     * 处理顶部返回按钮
     */
    public void onBack(View v) {

        // Only the back button's id finishes the screen; other views passed here are ignored.
        if (v.getId() == R.id.ibBack) {
            finish();
            // 0 means no enter animation for the screen underneath, while the finishing one slides
            // out to the right.
            overridePendingTransition(0, R.anim.base_slide_right_out);
        }

    }
    /**
     * 点击输入框以外的区域时隐藏软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The keyboard check happens only on the first touch of a gesture, and the event is then
        // dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (hideKeyboardOnTouch&&isTouchOutside(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // v is non-null here because isTouchOutside returns true only for an EditText.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }

        // For other actions this follows the window-then-onTouchEvent order that Activity uses by
        // default.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Determines whether a touch event lies outside the given EditText
     *
     * @param v The focused view to check against
     * @param event The event
     * @return True if v is an EditText and the touch lies outside its bounds
     */
    public boolean isTouchOutside(View v, MotionEvent event) {
        // Only an EditText qualifies; a null or other focused view gives false, so the keyboard is
        // left as is.
        if ((v != null) && (v instanceof EditText)) {

            int[] location = { 0, 0 };
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            // For example, a field at (20, 100) sized 300x48 spans x 20..320 and y 100..148.
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            // Event coordinates at activity level are window-relative, matching
            // getLocationInWindow; the strict comparisons mean a touch exactly on an edge, such as
            // x = 20 or x = 320 for the field above, counts as outside.
            if ((event.getX() > left) && (event.getX() < right) && (event.getY() > top) && (event.getY() < bottom)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reports the page resume to Umeng analytics, paired with the matching onPause call below.
        MobclickAgent.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(activity);
    }

    /**
     * 必须实现
     */
    protected abstract void initParams();

    /**
     * 必须实现
     */
    protected abstract void initData();



    /**
     * TargetApi only silences lint and adds no runtime check; the translucent status flag is
     * defined from KitKat onward.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (makeTranslucent) {
            // Sets or clears only the translucent-status bit and leaves the other window flags as
            // they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // The changed attributes take effect only once written back to the window.
        window.setAttributes(winParams);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle savedPersistentState) {
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Applied right after the start so the new screen uses these enter and exit animations
        // instead of the defaults.
        this.overridePendingTransition(R.anim.base_slide_right_in,R.anim.base_slide_remain);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so it replaces the default transition.
        overridePendingTransition(0, R.anim.base_slide_right_out);
    }
}
