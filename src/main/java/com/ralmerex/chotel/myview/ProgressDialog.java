/*
 * Creates centered loading dialogs and sets their message text. Both factories store the new
 * dialog in one static field before returning it, and setMessage reads that field rather than the
 * receiver. A message set on an older dialog therefore lands on the most recently created one. A
 * factory must run before setMessage, because the field starts null.
 */
package com.ralmerex.chotel.myview;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralmerex.chotel.R;

public class ProgressDialog extends Dialog {
	/**
	 * Shared by all callers; each factory call overwrites it.
	 */
	private static ProgressDialog instance = null;
	private ProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * 创建居中显示的加载对话框
	 */
	public static ProgressDialog createDialog(Context context) {
		instance = new ProgressDialog(context, R.style.SF_pressDialogCustom);
		instance.setContentView(R.layout.sf_view_custom_progress_dialog);
		WindowManager.LayoutParams params = instance.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		return instance;
	}
	/**
	 * 使用另一样式创建居中显示的加载对话框
	 */
	public static ProgressDialog createAltDialog(Context context) {
		instance = new ProgressDialog(context, R.style.SF_pressDialogCustom_1);
		instance.setContentView(R.layout.sf_view_custom_progress_dialog);
		WindowManager.LayoutParams params = instance.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		return instance;
	}
	
	/**
	 * 设置提示消息
	 */
	public ProgressDialog setMessage(String text){
		// Forces the label visible and puts a fixed placeholder in it when the text is null or
		// empty.
		TextView tips = (TextView)instance.findViewById(R.id.sf_tv_progress_dialog_loading);
		tips.setVisibility(View.VISIBLE);
		if(!TextUtils.isEmpty(text)){
			tips.setText(text);
		}else{
			tips.setText("~~~");
		}
		return instance;
	}
}
