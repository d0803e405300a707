// Stand-in for the list-adapter library's base adapter (com.e.a.a.b), which no registry serves:
// a RecyclerView adapter that inflates the subclass's item layout, binds each row through it,
// reports item taps, shows an optional header and empty view, and keeps a load-more footer that
// shows the loading, failed or end layout its callers pass.
package com.e.a.a;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.e.a.d;

import java.util.ArrayList;
import java.util.List;

public abstract class b<T> extends RecyclerView.Adapter<d> {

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
    private com.e.a.b.b<T> itemClickListener;
    private com.e.a.b.c loadMoreListener;

    public b(Context context, List<T> datas, boolean isOpenLoadMore) {
        this.context = context;
        if (datas != null) {
            data.addAll(datas);
        }
        this.openLoadMore = isOpenLoadMore;
    }

    /** The item layout of each row. */
    protected abstract int a();

    /** Binds one row to its data. */
    protected abstract void a(d holder, T data, int position);

    // ---- data ----

    /** Appends a page of data (load more), ready to load the next. */
    public void a(List<T> datas) {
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
    public void b(List<T> datas) {
        data.clear();
        if (datas != null) {
            data.addAll(datas);
        }
        notifyDataSetChanged();
    }

    /** Shows this data as a new first page, ready to load the next. */
    public void c(List<T> datas) {
        loadState = STATE_LOADING;
        loadRequested = false;
        b(datas);
        checkLoadMore();
    }

    // ---- header, empty view, footer layouts ----

    /** Adds a header above the rows. */
    public void a(View header) {
        headerView = header;
        notifyDataSetChanged();
    }

    /** The view shown in place of the rows while there is no data. */
    public void e(View empty) {
        emptyView = empty;
        notifyDataSetChanged();
    }

    /** Footer layout while the next page loads. */
    public void e(int layoutId) {
        setFooterLayout(STATE_LOADING, layoutId);
    }

    /** Footer layout when a page failed to load (a tap retries). */
    public void f(int layoutId) {
        setFooterLayout(STATE_FAILED, layoutId);
    }

    /** Footer layout when there is nothing more to load. */
    public void g(int layoutId) {
        setFooterLayout(STATE_END, layoutId);
    }

    // ---- load-more state ----

    /** Back to loading: the footer asks for the next page again when it next shows. */
    public void g() {
        setLoadState(STATE_LOADING);
    }

    /** Nothing more to load: the footer shows the end layout. */
    public void h() {
        setLoadState(STATE_END);
    }

    /** The page failed: the footer shows the failed layout, and a tap on it retries. */
    public void i() {
        setLoadState(STATE_FAILED);
    }

    /** Opens the load-more footer (shown under the rows in its current state). */
    public void j() {
        if (!openLoadMore) {
            openLoadMore = true;
            notifyDataSetChanged();
        }
    }

    // ---- listeners ----

    public void a(com.e.a.b.b<T> listener) {
        itemClickListener = listener;
    }

    public void a(com.e.a.b.c listener) {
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
    public d onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return new d(wrap(headerView, ViewGroup.LayoutParams.WRAP_CONTENT));
            case TYPE_EMPTY:
                return new d(wrap(emptyView, ViewGroup.LayoutParams.MATCH_PARENT));
            case TYPE_FOOTER:
                footer = wrap(null, ViewGroup.LayoutParams.WRAP_CONTENT);
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loadState == STATE_FAILED && loadMoreListener != null) {
                            setLoadState(STATE_LOADING);
                            loadRequested = true;
                            loadMoreListener.a(true);
                        }
                    }
                });
                return new d(footer);
            default:
                final d holder = new d(LayoutInflater.from(context).inflate(a(), parent, false));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition() - headerCount();
                        if (itemClickListener != null && position >= 0 && position < data.size()) {
                            itemClickListener.a(holder, data.get(position), position);
                        }
                    }
                });
                return holder;
        }
    }

    @Override
    public void onBindViewHolder(d holder, int position) {
        int type = holder.getItemViewType();
        if (type == TYPE_ITEM) {
            int index = position - headerCount();
            a(holder, data.get(index), index);
        } else if (type == TYPE_FOOTER) {
            footer = (FrameLayout) holder.itemView;
            showFooterState();
        }
    }

    @Override
    public void onViewAttachedToWindow(d holder) {
        if (holder.getItemViewType() == TYPE_FOOTER) {
            footerAttached = true;
            checkLoadMore();
        }
    }

    @Override
    public void onViewDetachedFromWindow(d holder) {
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
                    loadMoreListener.a(false);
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
