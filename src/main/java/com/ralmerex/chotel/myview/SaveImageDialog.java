/*
 * Shows a dialog at the bottom center of the screen that offers to save the image at the given
 * URL. The context must be an Activity, because it is cast to get the display. The dialog is shown
 * first and then sized and given the save_pic content. The save button dismisses it and passes the
 * URL to ShareHelper, and cancel only dismisses it.
 */
package com.ralmerex.chotel.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.ShareHelper;

public class SaveImageDialog {

    public static void show(final Context context, final String imageUrl){
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.save_pic, null);
        final Dialog dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.show();
        Window window = dialog.getWindow();

        // 显示在底部居中
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 设置显示大小
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes(); // 获取对话框当前的参值
        // Measured in pixels, not dp: a 1080-pixel-wide display gives 1060.
        params.width = display.getWidth() - 20; // 宽度为屏幕宽度-20
        window.setAttributes(params);
        window.setContentView(layout);

        layout.findViewById(R.id.btnSaveImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Wraps the single URL in a one-element array and passes index 0, its only entry.
                String[] images = new String[]{imageUrl};
                new ShareHelper(context).shareImages(images,0);
            }
        });

        layout.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
