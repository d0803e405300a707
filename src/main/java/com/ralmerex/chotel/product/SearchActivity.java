/*
 * Lets the user edit a search keyword and returns it to the calling screen as the "strSearch"
 * extra, then finishes. A keyword passed in under the same extra is prefilled. Both the keyboard
 * search action and the Search button deliver the result, but only while the network is connected.
 * When offline, a toast shows and the screen stays open.
 */
package com.ralmerex.chotel.product;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.util.CommonUtils;

/**
 * 搜索界面
 */

public class SearchActivity extends TitleBarActivity {
    private Button searchButton;
    private EditText keywordEdit;

    private String keyword;
    /**
     * Used as the result code. Its value is 1, not Activity.RESULT_OK, so the caller has to check
     * for 1.
     */
    private final int resultCode = 1;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_goods_search);
    }

    @Override
    protected void initData() {
        keyword = getIntent().getStringExtra("strSearch");

        searchButton = (Button) findViewById(R.id.btnSearch);
        keywordEdit = (EditText) findViewById(R.id.etSearch);
        if (!TextUtils.isEmpty(keyword)) {
            keywordEdit.setText(keyword);
            // Puts the cursor after the prefilled text so that typing continues at the end.
            keywordEdit.setSelection(keyword.length());
        }
    }

    @Override
    protected void initListener() {
        keywordEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The soft keyboard is hidden on every editor action, before the action itself is
                // checked.
                InputMethodManager imm = (InputMethodManager) keywordEdit.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                CommonUtils.logMessage(">>>actionId" + actionId);
                // Accepts either the IME search action or a hardware Enter key. event is null for
                // plain IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    CommonUtils.logMessage(">>>搜索");
                    keyword = keywordEdit.getText().toString();
                    if (CommonUtils.isNetworkConnected()) {
                        setResult(resultCode, new Intent().putExtra("strSearch", keyword));
                        finish();
                    } else {
                        CommonUtils.showToast(R.string.not_network);
                    }
                    // Returns true, marking the action handled, even when offline. Any other
                    // action returns false and gets the default handling.
                    return true;
                }
                return false;
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever text is present is returned, including an empty string; the keyword is
                // not checked.
                keyword = keywordEdit.getText().toString();
                if (CommonUtils.isNetworkConnected()) {
                    setResult(resultCode, new Intent().putExtra("strSearch", keyword));
                    finish();
                } else {
                    CommonUtils.showToast(R.string.not_network);
                }
            }
        });
    }
}
