/*
 * Gives every screen the same base layout and wraps the subclass's content in a LoadPageLayout.
 * initParams sets aty_base, findTitleViews adds the cart button, and initData runs initViews,
 * builds loadPage from the subclass hooks, attaches it to flContent and starts loadData. loadPage
 * is assigned in initData, and the show methods act on it, so they need that step to have run
 * first.
 */
package com.ralmerex.chotel.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;

/**
 * A TitleBarActivity whose content sits in a LoadPageLayout, as LoadPageFragment does for
 * fragments. initViews runs first, then getContentView builds the content, then loadData. Page
 * states: showContentPage shows the content, showEmptyView and showNoDataPage the empty view,
 * showProgressPage the loading view, showErrorPage the error view, which reloads when tapped.
 */
public abstract class BaseActivity extends TitleBarActivity {
    /**
     * The same object as this, exposed as a Context for inner classes and callers.
     */
    public Context activityContext = this;
    protected ImageButton cartButton;

    @Override
    protected void initParams() {
        // Every subclass shares aty_base; the ibCart and flContent lookups below expect views from
        // it.
        setContentView(R.layout.aty_base);
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        // Looked up after the parent's title views, and stays null if the layout has no ibCart.
        cartButton = (ImageButton) findViewById(R.id.ibCart);
    }

    @Override
    protected void initData() {
        // Runs first, so whatever it sets up is in place before getContentView and loadData use
        // it.
        initViews();
        // The content and empty views come from this activity's hooks; the error view keeps the
        // layout's default but gains a tap-to-retry listener.
        loadPage = new LoadPageLayout(this, R.layout.sf_view_custom_progress_dialog, R.layout.loadpage_error, R.layout.loadpage_empty) {
            @Override
            protected View createContentView() {
                return getContentView();
            }

            @Override
            public View createEmptyView() {
                return getEmptyView();
            }

            @Override
            public View createErrorView() {
                View errorView = super.createErrorView();
                // Tapping the error view calls loadData again, so a subclass's loadData must work
                // when it is called more than once.
                errorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData();
                    }
                });
                return errorView;
            }
        };
        ((FrameLayout) findViewById(R.id.flContent)).addView(loadPage,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The first load starts only after loadPage is attached, so show methods called from it
        // find the layout in place.
        loadData();
    }

    /** Sets up the title bar and reads the extras; runs before the content is built. */
    protected void initViews() {
    }

    /** Builds the content view. */
    protected View getContentView() {
        // The default is an empty plain View; subclasses return their real content.
        return new View(this);
    }

    protected View getEmptyView() {
        return CommonUtils.inflateLayout(this, R.layout.loadpage_empty);
    }

    /** Binds the views of the content. */
    protected void bindContentViews(View view) {
    }

    /**
     * Does nothing by default; subclasses fetch here and then call one of the show methods.
     */
    protected void loadData() {
    }

    public void showContentPage() {
        loadPage.showContent();
    }

    public void showEmptyView() {
        loadPage.showEmpty();
    }

    /**
     * Same as showEmptyView; both show the empty view.
     */
    public void showNoDataPage() {
        loadPage.showEmpty();
    }

    public void showProgressPage() {
        loadPage.showLoading();
    }

    public void showErrorPage() {
        loadPage.showError();
    }
}
