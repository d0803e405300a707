/*
 * FrameLayout that stacks up to four full-size children, for progress, error, empty and content,
 * and makes one of them visible at a time. The constructors store the three state layout ids and
 * inflate those views at once. The initial showLoading then creates the content view through the
 * abstract createContentView and adds it last. A state layout id of 0 yields no view for that
 * state, and every show method checks each view for null, so missing state views are simply
 * skipped. Subclasses can override the create methods to supply their own views.
 */
package com.ralmerex.chotel.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ralmerex.chotel.util.CommonUtils;

/**
 * 用来显示数据加载时各个状态的控件
 *
 */
public abstract class LoadPageLayout extends FrameLayout{
    private View progressView;
    private View errorView;
    private View emptyView;
    private View contentView;
    /**
     * Layout ids read by the create methods; 0 means no view for that state.
     */
    private int progressLayoutId;
    private int emptyLayoutId;
    private int errorLayoutId;
    private int extraLayoutId;

    /**
     * Ids are stored before initStateViews because it calls the create methods, which read them.
     */
    public LoadPageLayout(Context context, int progLId, int errorLId, int emptyLId) {
        super(context);
        this.emptyLayoutId = emptyLId;
        this.errorLayoutId = errorLId;
        this.progressLayoutId = progLId;
        initStateViews();
    }
    /**
     * Same setup as the simpler constructor, with attributes and a default style passed on to
     * FrameLayout.
     */
    public LoadPageLayout(Context context, AttributeSet attrs, int defStyle, int progLId, int errorLId, int emptyLId) {
        super(context, attrs, defStyle);
        this.emptyLayoutId = emptyLId;
        this.errorLayoutId = errorLId;
        this.progressLayoutId = progLId;
        initStateViews();
    }

    public LoadPageLayout(Context context, AttributeSet attrs, int progLId, int errorLId, int emptyLId) {
        super(context, attrs);
        this.emptyLayoutId = emptyLId;
        this.errorLayoutId = errorLId;
        this.progressLayoutId = progLId;
        initStateViews();
    }

    /**
     * Children are added in the order progress, error, empty, so later ones draw above earlier
     * ones; the content view is added after them by showLoading.
     */
    private void initStateViews() {
        progressView=createProgressView();
        if(progressView!=null)
            addView(progressView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorView=createErrorView();
        if(errorView!=null)
            addView(errorView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        emptyView=createEmptyView();
        if(emptyView!=null)
            addView(emptyView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // This calls createContentView during construction, so a subclass override runs before the
        // subclass's own constructor body and field initializers have run.
        showLoading();
    }
    public void showLoading() {
        if(progressView!=null)
            progressView.setVisibility(View.VISIBLE);
        if(errorView!=null)
            errorView.setVisibility(View.INVISIBLE);
        if (emptyView!=null)
            emptyView.setVisibility(View.INVISIBLE);
        // The content view is created on the first show call, which is the showLoading from
        // initStateViews; its result is added without a null check, so createContentView is relied
        // on to return a view.
        if (contentView==null) {
            contentView=createContentView();
            addView(contentView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if(contentView!=null)
            contentView.setVisibility(View.INVISIBLE);
    }

    /**
     * Same pattern as showLoading with only the error view visible; INVISIBLE keeps hidden
     * children in the layout pass.
     */
    public void showError() {
        if(progressView!=null)
            progressView.setVisibility(View.INVISIBLE);
        if(errorView!=null)
            errorView.setVisibility(View.VISIBLE);
        if (emptyView!=null)
            emptyView.setVisibility(View.INVISIBLE);
        if (contentView==null) {
            contentView=createContentView();
            addView(contentView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if(contentView!=null)
            contentView.setVisibility(View.INVISIBLE);
    }
    /**
     * Shows only the empty view; when no empty view exists, every child ends up hidden.
     */
    public void showEmpty() {
        if (progressView!=null)
            progressView.setVisibility(View.INVISIBLE);
        if (errorView!=null)
            errorView.setVisibility(View.INVISIBLE);
        if (emptyView!=null)
            emptyView.setVisibility(View.VISIBLE);
        if (contentView==null) {
            contentView=createContentView();
            addView(contentView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (contentView!=null)
            contentView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides all state views and reveals the content view.
     */
    public void showContent() {
        if (progressView!=null)
            progressView.setVisibility(View.INVISIBLE);
        if (errorView!=null)
            errorView.setVisibility(View.INVISIBLE);
        if (emptyView!=null)
            emptyView.setVisibility(View.INVISIBLE);
        if (contentView==null) {
            contentView=createContentView();
            addView(contentView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (contentView!=null)
            contentView.setVisibility(View.VISIBLE);
    }

    /**
     * 当加载完成后显示
     */
    protected abstract View createContentView();

    /**
     * 没有数据时显示
     */
    public View createEmptyView() {
        // An id of 0 returns null, which initStateViews treats as no empty view.
        if (emptyLayoutId!=0)
            return CommonUtils.inflateLayout(emptyLayoutId);
        else
            return null;
    }

    /**
     * 当加载出错时显示
     */
    public View createErrorView() {
        // An id of 0 returns null, so no error view is added.
        if (errorLayoutId!=0)
            return CommonUtils.inflateLayout(errorLayoutId);
        else
            return null;
    }

    /**
     * 加载时显示
     */
    public View createProgressView() {
        // An id of 0 returns null, so no progress view is added.
        if (progressLayoutId!=0)
            return CommonUtils.inflateLayout(progressLayoutId);
        else
            return null;
    }
}
