// Stand-in for the list-adapter library's load-more listener, which no registry serves.
package com.recycler.adapter.listener;

public interface OnLoadMoreListener {
    /** The list wants its next page; isReload is true when the user taps the failed footer to retry. */
    void onLoadMore(boolean isReload);
}
