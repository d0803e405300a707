/*
 * Stores one Context behind a getter and setter, and declares a callback type for progress and
 * completion.
 */
package com.ralmerex.chotel.util;

import android.content.Context;

public class ContextHolder {
	private Context context;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private ActionCallback listener;

	public interface ActionCallback {
		void onProgress(int percent);

		void onComplete();
	}
}
