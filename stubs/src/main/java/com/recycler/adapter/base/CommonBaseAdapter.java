// Stand-in for the list-adapter library's base adapter, which no registry serves:
// a RecyclerView adapter that inflates the subclass's item layout, binds each row through it,
// reports item taps, shows an optional header and empty view, and keeps a load-more footer that
// shows the loading, failed or end layout its callers pass.
package com.recycler.adapter.base;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonBaseAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 100001;
    private static final int TYPE_EMPTY = 100002;
    private static final int TYPE_FOOTER = 100003;

    private static final int STATE_LOADING = 0;
    private static final int STATE_FAILED = 1;
    private static final int STATE_END = 2;

    private final Context context;
    private final List<T> data = new ArrayList<>();
    private boolean openLoadMore;
    private int loadState = STATE_LOADING;
    private boolean loadRequested;
    private boolean footerAttached;
    private final int[] footerLayouts = new int[3];
    private final View[] footerViews = new View[3];
    private FrameLayout footer;
    private View headerView;
    private View emptyView;
    private OnItemClickListener<T> itemClickListener;
    private OnLoadMoreListener loadMoreListener;

    public CommonBaseAdapter(Context context, List<T> datas, boolean isOpenLoadMore) {
        this.context = context;
        if (datas != null) {
            data.addAll(datas);
        }
        this.openLoadMore = isOpenLoadMore;
    }

    /** The item layout of each row. */
    protected abstract int getItemLayoutId();

    /** Binds one row to its data. */
    protected abstract void convert(ViewHolder holder, T data, int position);

    // ---- data ----

    /** Appends a page of data (load more), ready to load the next. */
    public void setLoadMoreData(List<T> datas) {
        loadRequested = false;
        if (datas == null || datas.isEmpty()) {
            return;
        }
        boolean wasEmpty = data.isEmpty();
        int start = headerCount() + data.size();
        data.addAll(datas);
        if (wasEmpty) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, datas.size());
        }
        checkLoadMore();
    }

    /** Shows this data set in place of the current one. */
    public void setData(List<T> datas) {
        data.clear();
        if (datas != null) {
            data.addAll(datas);
        }
        notifyDataSetChanged();
    }

    /** Shows this data as a new first page, ready to load the next. */
    public void setNewData(List<T> datas) {
        loadState = STATE_LOADING;
        loadRequested = false;
        setData(datas);
        checkLoadMore();
    }

    // ---- header, empty view, footer layouts ----

    /** Adds a header above the rows. */
    public void addHeaderView(View header) {
        headerView = header;
        notifyDataSetChanged();
    }

    /** The view shown in place of the rows while there is no data. */
    public void setEmptyView(View empty) {
        emptyView = empty;
        notifyDataSetChanged();
    }

    /** Footer layout while the next page loads. */
    public void setLoadingView(int layoutId) {
        setFooterLayout(STATE_LOADING, layoutId);
    }

    /** Footer layout when a page failed to load (a tap retries). */
    public void setLoadFailedView(int layoutId) {
        setFooterLayout(STATE_FAILED, layoutId);
    }

    /** Footer layout when there is nothing more to load. */
    public void setLoadEndView(int layoutId) {
        setFooterLayout(STATE_END, layoutId);
    }

    // ---- load-more state ----

    /** Back to loading: the footer asks for the next page again when it next shows. */
    public void resetLoadMore() {
        setLoadState(STATE_LOADING);
    }

    /** Nothing more to load: the footer shows the end layout. */
    public void loadEnd() {
        setLoadState(STATE_END);
    }

    /** The page failed: the footer shows the failed layout, and a tap on it retries. */
    public void loadFailed() {
        setLoadState(STATE_FAILED);
    }

    /** Opens the load-more footer (shown under the rows in its current state). */
    public void openLoadMore() {
        if (!openLoadMore) {
            openLoadMore = true;
            notifyDataSetChanged();
        }
    }

    // ---- listeners ----

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemCount() {
        return headerCount() + (showEmpty() ? 1 : data.size()) + (showFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        if (showEmpty()) {
            return TYPE_EMPTY;
        }
        if (position - headerCount() >= data.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return new ViewHolder(wrap(headerView, ViewGroup.LayoutParams.WRAP_CONTENT));
            case TYPE_EMPTY:
                return new ViewHolder(wrap(emptyView, ViewGroup.LayoutParams.MATCH_PARENT));
            case TYPE_FOOTER:
                footer = wrap(null, ViewGroup.LayoutParams.WRAP_CONTENT);
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loadState == STATE_FAILED && loadMoreListener != null) {
                            setLoadState(STATE_LOADING);
                            loadRequested = true;
                            loadMoreListener.onLoadMore(true);
                        }
                    }
                });
                return new ViewHolder(footer);
            default:
                final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(getItemLayoutId(), parent, false));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition() - headerCount();
                        if (itemClickListener != null && position >= 0 && position < data.size()) {
                            itemClickListener.onItemClick(holder, data.get(position), position);
                        }
                    }
                });
                return holder;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        if (type == TYPE_ITEM) {
            int index = position - headerCount();
            convert(holder, data.get(index), index);
        } else if (type == TYPE_FOOTER) {
            footer = (FrameLayout) holder.itemView;
            showFooterState();
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        if (holder.getItemViewType() == TYPE_FOOTER) {
            footerAttached = true;
            checkLoadMore();
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        if (holder.getItemViewType() == TYPE_FOOTER) {
            footerAttached = false;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_ITEM ? 1 : grid.getSpanCount();
                }
            });
        }
    }

    // ---- internals ----

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    private boolean showEmpty() {
        return data.isEmpty() && emptyView != null;
    }

    private boolean showFooter() {
        return openLoadMore && !data.isEmpty();
    }

    private void setFooterLayout(int state, int layoutId) {
        footerLayouts[state] = layoutId;
        footerViews[state] = null;
        showFooterState();
    }

    private void setLoadState(int state) {
        loadState = state;
        loadRequested = false;
        showFooterState();
    }

    /** Puts the view of the current state into the footer. */
    private void showFooterState() {
        if (footer == null) {
            return;
        }
        footer.removeAllViews();
        int layoutId = footerLayouts[loadState];
        if (layoutId == 0) {
            return;
        }
        if (footerViews[loadState] == null) {
            footerViews[loadState] = LayoutInflater.from(context).inflate(layoutId, footer, false);
        }
        footer.addView(detach(footerViews[loadState]));
    }

    /** Asks for the next page when the footer shows in the loading state (once per page). */
    private void checkLoadMore() {
        if (footer == null || !footerAttached || !showFooter()) {
            return;
        }
        footer.post(new Runnable() {
            @Override
            public void run() {
                if (footerAttached && showFooter() && loadState == STATE_LOADING
                        && !loadRequested && loadMoreListener != null) {
                    loadRequested = true;
                    loadMoreListener.onLoadMore(false);
                }
            }
        });
    }

    private FrameLayout wrap(View child, int height) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        if (child != null) {
            frame.addView(detach(child));
        }
        return frame;
    }

    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
