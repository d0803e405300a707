/*
 * Click callback that passes the clicked view and its item position.
 */
package com.ralmerex.chotel.model;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
