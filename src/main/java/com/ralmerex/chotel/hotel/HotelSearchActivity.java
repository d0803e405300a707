/*
 * A search screen for hotel keywords that shows the previous keyword, if one was passed in, with
 * the cursor at its end. A search starts either from the keyboard's search or Enter action or from
 * the button. Both paths read the text, stop with a message if there is no network, open
 * HotelListActivity with the keyword, return it to the caller with result code 1 and finish.
 */
package com.ralmerex.chotel.hotel;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.util.CommonUtils;

public class HotelSearchActivity extends TitleBarActivity {

	private Button searchButton;
	private EditText searchInput;
	private String keyword;
	/**
	 * Result code returned with the keyword; HotelRoomActivity opens its order on result code 1 as
	 * well.
	 */
	private final int resultCodeOk = 1;

	@Override
	protected void initParams() {
		// The layout is set here so that initData can find its views.
		setContentView(R.layout.aty_goods_search);
	}

	@Override
	protected void initData() {
		// 获取输入的参数
		this.keyword = this.getIntent().getStringExtra("strSearch");
		searchButton = (Button) findViewById(R.id.btnSearch);
		searchInput = (EditText) findViewById(R.id.etSearch);
		SpannableString hint = new SpannableString("\u5730\u540d/\u9152\u5e97/\u5173\u952e\u8bcd");
		searchInput.setHint(hint);
		if (!TextUtils.isEmpty(keyword)) {
			searchInput.setText(keyword);
			// Puts the cursor after the prefilled keyword.
			searchInput.setSelection(keyword.length());
		}

	}

	@Override
	protected void initListener() {
		searchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						InputMethodManager imm = (InputMethodManager) searchInput
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden for every editor action, before the action is
						// checked.
						imm.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						CommonUtils.logMessage(">>>actionId"
								+ actionId);
						// Covers keyboards that send the search action and hardware or soft Enter
						// key events.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							CommonUtils.logMessage(">>>\u641c\u7d22");
							keyword = searchInput.getText().toString();
							if (!CommonUtils.isNetworkConnected()) {
								CommonUtils.showToast(R.string.not_network);
								// Returns true so the action is consumed even though the screen
								// stays open.
								return true;
							}
							setResult(
									resultCodeOk,
									new Intent().putExtra("strSearch",
											keyword));

							startActivity(new Intent(activity,
									HotelListActivity.class)
									.putExtra("strSearch", keyword));
							finish();
							return true;
						}
						// Returning false lets other editor actions be handled as usual.
						return false;
					}
				});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is used as typed, so an empty keyword is also sent to the list screen.
				keyword = searchInput.getText().toString();
				if (!CommonUtils.isNetworkConnected()) {
					CommonUtils.showToast(R.string.not_network);
					return;
				}
				startActivity(new Intent(activity, HotelListActivity.class)
						.putExtra("strSearch", keyword));
				setResult(resultCodeOk,
						new Intent().putExtra("strSearch", keyword));
				finish();
			}
		});

	}
}
