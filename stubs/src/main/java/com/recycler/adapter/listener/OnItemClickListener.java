// Stand-in for the list-adapter library's item-click listener, which no registry serves.
package com.recycler.adapter.listener;

import com.recycler.adapter.ViewHolder;

public interface OnItemClickListener<T> {
    /** A tap on the row at this data position. */
    void onItemClick(ViewHolder holder, T data, int position);
}
