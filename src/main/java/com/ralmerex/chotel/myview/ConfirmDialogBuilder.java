/*
 * Builds a centred confirm dialog with a title, an optional message and confirm and cancel
 * buttons. The class is a fluent builder: build() must run first, because it inflates the layout
 * and creates the Dialog. Every setter and show() dereferences the fields that build() fills. Both
 * button listeners run the caller's callback and then dismiss the dialog. The cancel button
 * dismisses on its own even when no listener is set.
 */
package com.ralmerex.chotel.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmerex.chotel.R;

/**
 * Description:自定义确定对话框
 */

public class ConfirmDialogBuilder {
    private Context context;
    /**
     * Created in build(). Until then, show, dismiss and the other dialog-backed methods have
     * nothing to act on.
     */
    private Dialog dialog;
    private LinearLayout background;
    private TextView titleView, contentView;
    private Button confirmButton, cancelButton;

    public ConfirmDialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * The context must be an Activity, because it is cast to one to read the display size.
     */
    public ConfirmDialogBuilder build() {
        View layout = LayoutInflater.from(context).inflate(R.layout.delete_dialog, null);
        background = (LinearLayout) layout.findViewById(R.id.lLayout_bg);
        titleView = (TextView) layout.findViewById(R.id.tvTitle);
        contentView = (TextView) layout.findViewById(R.id.tvContent);
        dialog = new Dialog(context, R.style.SF_pressDialogCustom_1);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        dialog.getWindow().setContentView(layout);
        confirmButton = (Button) layout.findViewById(R.id.btnOk);
        cancelButton = (Button) layout.findViewById(R.id.btnCanl);
        // Default cancel behaviour: only dismiss. setOnCancelListener replaces this listener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The card is 85 percent of the display width, so a 1080-pixel display gives a
        // 918-pixel-wide card. Height follows its content.
        background.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.85),
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public ConfirmDialogBuilder setTitle(String title) {
        // An empty or null title is replaced by a fixed default text rather than being left blank.
        if (TextUtils.isEmpty(title)) {
            titleView.setText("标题");
        } else {
            titleView.setText(title);
        }
        return this;
    }

    public ConfirmDialogBuilder setContent(String content) {
        // An empty or null message leaves the content view untouched. Only a real message forces
        // it visible.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
            contentView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public ConfirmDialogBuilder setConfirmText(String confirmText) {
        // Empty text keeps whatever label the layout gives the confirm button.
        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);

        }
        return this;
    }

    public ConfirmDialogBuilder setOnConfirmListener(final View.OnClickListener listener) {
        // The caller's listener runs before the dismiss. A listener that throws therefore leaves
        // the dialog open.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public ConfirmDialogBuilder setOnCancelListener(final View.OnClickListener listener) {
        // Replaces the dismiss-only listener installed in build(). The dialog still dismisses
        // after the callback.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public ConfirmDialogBuilder hideCancelButton() {
        cancelButton.setVisibility(View.GONE);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public ConfirmDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * This returns void, so unlike the other setters it cannot be chained.
     */
    public void setNotCancelable() {
        dialog.setCancelable(false);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
