/*
 * Base fragment that wraps a subclass's content in a LoadPageLayout with loading, error, empty and
 * content states, and calls the subclass's loadData once the fragment has a view and is visible to
 * the user. onCreateView and setUserVisibleHint can each trigger that first load, whichever sees
 * both conditions true first. isFirstVisible limits the automatic load to one per fragment
 * instance. Subclasses supply getContentView and loadData and switch states with the show methods,
 * of which showContent, showEmpty and showError build the layout on demand.
 */
package com.ralmerex.chotel.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.ViewUtils;
import com.ralmerex.chotel.util.CommonUtils;

public abstract class LoadPageFragment extends Fragment {
    public Context context;
    /**
     * Kept across view destruction, so a later onCreateView reuses this layout instead of building
     * a new one.
     */
    public LoadPageLayout loadPage;
    public int pageIndex=-1;
    /**
     * True between onCreateView and onDestroyView; tryLoadData and setUserVisibleHint read it to
     * know a view exists.
     */
    protected boolean isInitialized=false;
    /**
     * Set together with the first automatic load and cleared in onDestroyView.
     */
    protected boolean hasLoadedData=false;
    /**
     * Never set back to true, so the automatic load happens once per instance even after the view
     * is recreated.
     */
    private boolean isFirstVisible=true;

    @Override
    public void onAttach(Context context) {
        this.context=context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtils.logMessage(">>>>onCreateView");
        // On the first call the layout is built; its constructor already obtains the content view
        // through getContentView and starts in the loading state.
        if(loadPage==null){
            loadPage = new LoadPageLayout(CommonUtils.getContext(),R.layout.sf_view_custom_progress_dialog,R.layout.loadpage_error,R.layout.loadpage_empty){

                @Override
                protected View createContentView() {
                    return LoadPageFragment.this.getContentView();
                }

                @Override
                public View createEmptyView() {
                    return LoadPageFragment.this.getEmptyView();
                }
            };
            // An empty listener makes the layout clickable, so taps on it are consumed here rather
            // than reaching views beneath it; showError later swaps in a retry listener.
            loadPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }else{
            // A reused layout may still be attached to the previous container and must be detached
            // before it is returned, since a view can have only one parent.
            ViewUtils.removeFromParent(loadPage);
        }
        // Must be set before tryLoadData, which returns early while this is false.
        isInitialized=true;
        tryLoadData();
        return loadPage;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        CommonUtils.logMessage("setUserVisibleHint>>>"+isVisibleToUser);
        // Before onCreateView the hint is only stored; tryLoadData picks it up once the view
        // exists.
        if(!isInitialized) {
            super.setUserVisibleHint(isVisibleToUser);
            return;
        }
        CommonUtils.logMessage("getUserVisibleHint>>>"+getUserVisibleHint());
        CommonUtils.logMessage("isFirstVisible>>>"+isFirstVisible);
        if(isFirstVisible&&isVisibleToUser) {
            // Runs before super.setUserVisibleHint, so inside loadData getUserVisibleHint still
            // returns the previous value.
            loadData();
            isFirstVisible=false;
            hasLoadedData=true;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
    private void tryLoadData() {
        CommonUtils.logMessage("isInit>>>"+isInitialized);
        if(!isInitialized)
            return;
        CommonUtils.logMessage("getUserVisibleHint>>>"+getUserVisibleHint());
        CommonUtils.logMessage("isFirstVisible>>>"+isFirstVisible);
        // Picks up a hint that arrived true before the view existed and was only stored by
        // setUserVisibleHint.
        if(isFirstVisible&&getUserVisibleHint()) {
            loadData();
            isFirstVisible=false;
            hasLoadedData=true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With this cleared, setUserVisibleHint only stores hints until the next onCreateView.
        isInitialized=false;
        hasLoadedData=false;
    }

    /**
     * 如果没有数据，设置此视图，可在子类重写此方法
     */
    protected View getEmptyView(){
        return CommonUtils.inflateLayout(R.layout.loadpage_empty);
    }
    /**
     * 显示错误
     */
    protected void showError() {
        ensureLoadPage();
        loadPage.showError();
        // This retry listener replaces any earlier one and stays through later state changes made
        // in this class, so any tap on the layout calls loadData again.
        loadPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    /**
     * 显示成功
     */
    protected void showContent() {
        ensureLoadPage();
        loadPage.showContent();
    }

    /**
     * 显示加载中
     */
    protected void showLoading() {
        // Unlike the other show methods, this does nothing when no layout has been built yet.
        if(loadPage==null)
            return;
        loadPage.showLoading();
    }
    protected void showEmpty(){
        ensureLoadPage();
        loadPage.showEmpty();
    }
    /**
     * Builds the same layout as onCreateView but without the click-consuming listener, so
     * showContent, showEmpty and showError can run before the view is created.
     */
    private void ensureLoadPage(){
        if(loadPage==null){
            loadPage = new LoadPageLayout(CommonUtils.getContext(),R.layout.sf_view_custom_progress_dialog,R.layout.loadpage_error,R.layout.loadpage_empty){

                @Override
                protected View createContentView() {
                    return LoadPageFragment.this.getContentView();
                }

                @Override
                public View createEmptyView() {
                    return LoadPageFragment.this.getEmptyView();
                }
            };
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Plays a slide-in for the started screen; getActivity is used directly, so this expects
        // the fragment to be attached.
        this.getActivity().overridePendingTransition(R.anim.base_slide_right_in,R.anim.base_slide_remain);
    }

    /**
     * 需要填充的数据
     */
    protected abstract View getContentView();

    /**
     * 数据加载
     */
    protected abstract void loadData();
}
