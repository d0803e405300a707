/*
 * Shows the shopping cart screen: initParams sets the layout, then initData reveals the back
 * button and sets the title.
 */
package com.ralmerex.chotel.product;

import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;

public class CartActivity extends TitleBarActivity {
    @Override
    protected void initParams() {
        setContentView(R.layout.aty_cart);
    }

    @Override
    protected void initData() {
        backButton.setVisibility(View.VISIBLE);
        titleView.setText("购物车");
    }
}
