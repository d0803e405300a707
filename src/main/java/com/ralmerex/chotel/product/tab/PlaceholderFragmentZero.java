/*
 * LoadPageFragment with no content view, getContentView returns null, and an empty loadData.
 */
package com.ralmerex.chotel.product.tab;

import android.view.View;

import com.ralmerex.chotel.base.LoadPageFragment;

public class PlaceholderFragmentZero extends LoadPageFragment {
    @Override
    protected View getContentView() {
        return null;
    }

    @Override
    protected void loadData() {

    }
}
