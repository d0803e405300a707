/*
 * Builds a bottom-docked dialog that lists strings in a RecyclerView, with an optional title and a
 * cancel row. The constructor reads the default display. build() inflates the layout, creates the
 * adapter and the Dialog, and must be called before any setter, setItems or show, because all of
 * them dereference what build() creates. Items and the item click listener go straight to the
 * DialogSelectAdapter, which reports taps through ItemClickListener.
 */
package com.ralmerex.chotel.myview;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.adapter.DialogSelectAdapter;
import com.ralmerex.chotel.model.ItemClickListener;

import java.util.List;

/**
 * Description:底部弹出的列表选择对话框
 */

public class SelectDialogBuilder {
    private Context context;
    /**
     * Taken from the window service once, in the constructor. build() uses its width for the
     * minimum layout width.
     */
    private Display display;
    private Dialog dialog;
    private DialogSelectAdapter adapter;
    private RecyclerView recyclerView;
    private TextView cancelView, titleView;
    private boolean hasTitle = false;
    private List<String> items;

    public SelectDialogBuilder(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Each call inflates a new layout, adapter and Dialog. Items and listeners given to an earlier
     * build are not carried over.
     */
    public SelectDialogBuilder build() {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_select, null);
        // A minimum width equal to the display width makes the dialog span the whole screen.
        layout.setMinimumWidth(display.getWidth());
        titleView = (TextView) layout.findViewById(R.id.tvTitle);
        cancelView = (TextView) layout.findViewById(R.id.tvCancel);
        // The cancel row only dismisses. It does not call the item click listener.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerview);
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(context, R.drawable.custom_divider));
        recyclerView.addItemDecoration(divider);
        // The adapter starts with no data. setItems supplies the list later.
        adapter = new DialogSelectAdapter(context, null, false);
        // Layouts that the adapter can show for its loading, failed and end states.
        adapter.setLoadingView(R.layout.load_loading_layout);
        adapter.setLoadFailedView(R.layout.load_failed_layout);
        adapter.setLoadEndView(R.layout.load_end_layout);
        LinearLayoutManager layout_manager = new LinearLayoutManager(context);
        layout_manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layout_manager);
        recyclerView.setAdapter(adapter);

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        // Together with x and y set to 0 below, this pins the window to the bottom-left corner
        // with no offset.
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        return this;
    }

    /**
     * Makes the title view visible before setting its text.
     */
    public SelectDialogBuilder setTitle(String title) {
        hasTitle = true;
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
        return this;
    }

    public SelectDialogBuilder setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public SelectDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * This returns void, so unlike setTitle it ends a chained call.
     */
    public void setItems(List<String> items) {
        adapter.setData(items);
    }

    public void show() {
        dialog.show();
    }

    /**
     * Same effect as show().
     */
    public void showDialog() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Also returns void. Must be called after build(), since it goes to the adapter created there.
     */
    public void setOnItemClickListener(ItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }
}
