/*
 * Shows a caller-supplied view as a dialog docked to the bottom centre of the screen and stretched
 * to the full display width. The constructors only store the view, the style and the outside-touch
 * flag. onCreate, which Dialog runs once on the first show, applies all three to the window. So
 * setCustomView or setCanceledOnTouchOutsideFlag calls made after that first show are not applied
 * by this class.
 */
package com.ralmerex.chotel.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralmerex.chotel.R;

/**
 * Description:底部显示自定义view的对话框，宽度与屏幕相同
 */

public class BottomDialog extends Dialog {
    /**
     * Dialog fixed at the bottom of the screen with the width of the display. contentView must
     * be set before the first show, because onCreate uses it.
     */
    Activity activity;
    /**
     * Handed to setContentView in onCreate, so it must refer to the view wanted at first show
     * time.
     */
    private View contentView;
    /**
     * Defaults to true, and the four-argument constructor or setCanceledOnTouchOutsideFlag may
     * replace it. The value only reaches the Dialog in onCreate.
     */
    private boolean canceledOnTouchOutside = true;

    public BottomDialog(Activity context, View contentView) {
        super(context, R.style.AlertDialogStyle);
        activity = context;
        this.contentView = contentView;
    }

    public BottomDialog(Activity context, View contentView, int style) {
        super(context, style);
        activity = context;
        this.contentView = contentView;
    }

    public BottomDialog(Context context, int theme) {
        super(context, theme);
    }

    public View getContentView() {
        return contentView;
    }

    public void setCustomView(View view) {
        this.contentView = view;
    }

    public BottomDialog(Activity context, View view, int theme,
                        boolean cancelable) {
        super(context, theme);
        activity = context;
        this.contentView = view;
        canceledOnTouchOutside = cancelable;
    }

    public boolean isCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }

    public void setCanceledOnTouchOutsideFlag(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    /**
     * Theme 0 makes Dialog fall back to the context's default dialog theme. Neither a content view
     * nor an activity is stored here.
     */
    public BottomDialog(Context context) {
        this(context, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = getWindow();
        // Docks the window to the bottom edge, centred horizontally. The width change below then
        // makes it span the screen.
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        Display display = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        // Reads the window's current attributes so that only the width is edited, leaving the
        // gravity set just above in place.
        android.view.WindowManager.LayoutParams params = getWindow()
                .getAttributes(); // 获取对话框当前的参数值
        // 宽度设置为屏幕宽度
        params.width = display.getWidth();
        // Applies the edited attributes. With a 1080-pixel-wide display, the dialog window becomes
        // 1080 pixels wide.
        window.setAttributes(params);
    }
}
