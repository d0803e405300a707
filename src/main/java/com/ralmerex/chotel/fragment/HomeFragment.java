/*
 * Home tab page that inflates its layout and styles the pull-to-refresh wrapper with four spinner
 * colours, a 300 trigger distance, a white circle background and the large size. loadData switches
 * straight to the content state without any request, and onRefresh has an empty body, so no data
 * flows through this class.
 */
package com.ralmerex.chotel.fragment;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.util.CommonUtils;

public class HomeFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener {

    private VpSwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;

    @Override
    protected View getContentView() {
        View contentView = CommonUtils.inflateLayout(R.layout.fragment_home);
        initViews(contentView);
        return contentView;
    }

    private void initViews(View contentView) {
        swipeLayout = (VpSwipeRefreshLayout) contentView.findViewById(R.id.swipeLayout);
        // 设置刷新动画的4种颜色
        swipeLayout.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED);
        //设置向下拉多少出现刷新
        swipeLayout.setDistanceToTriggerSync(300);
        //设置刷新圆圈的背景色
        swipeLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        // LARGE selects the bigger of the two spinner circle sizes that SwipeRefreshLayout offers.
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeLayout.setOnRefreshListener(this);

    }

    @Override
    public void onRefresh() {
    }

    @Override
    protected void loadData() {
        // No loading state is shown first; the page goes directly to its content view.
        showContent();
    }
}
