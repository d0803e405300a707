/*
 * Lists the cities of one province, all taken from the intent that opened this screen, and opens
 * SelectAreaActivity for the city the user taps. The province name and city list arrive in the
 * extras "provinceName" and "children". loadData stores them in fields. onItemClick reads those
 * fields to pass on the province name, the tapped city's name and that city's own children, using
 * the same keys.
 */
package com.ralmerex.chotel.member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.member.adapter.RegionAdapter;
import com.ralmerex.chotel.model.ItemClickListener;
import com.ralmerex.chotel.model.Region;
import com.ralmerex.chotel.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectCityActivity extends BaseActivity implements ItemClickListener {

    private RegionAdapter regionAdapter;
    /**
     * City list from the "children" extra. It stays null when the extra is missing, and
     * onItemClick indexes it by adapter position.
     */
    private List<Region> regions;
    //省
    private String provinceName;

    @Override
    protected void initViews() {
        titleView.setText("地区选择");
    }

    @Override
    protected View getContentView() {
        View errorView = CommonUtils.inflateLayout(R.layout.aty_select_region);
        // Binding here creates regionAdapter when the content view is built; loadData later calls
        // setData on it.
        bindContentViews(errorView);
        return errorView;
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.loadpage_empty);
    }

    @Override
    protected void bindContentViews(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        DividerItemDecoration lineItemDecoration = new DividerItemDecoration(activityContext,
                DividerItemDecoration.VERTICAL);
        lineItemDecoration.setDrawable(ContextCompat.getDrawable(activityContext, R.drawable.custom_divider));
        recyclerView.addItemDecoration(lineItemDecoration);
        regionAdapter = new RegionAdapter(activityContext, null, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(regionAdapter);
    }

    @Override
    protected void loadData() {
        // The list comes from the intent and needs no request, so the content page is shown at
        // once instead of a progress page.
        showContentPage();
        //获取省的名字
        provinceName = getIntent().getStringExtra("provinceName");
        //前一个页面传递过来的城市list
        regions = getIntent().getParcelableArrayListExtra("children");
        // A null or empty list is never passed to the adapter, which then keeps the null data it
        // was built with.
        if (regions != null && regions.size() > 0) {
            regionAdapter.setData(regions);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        CommonUtils.logMessage("provinceName>>>" + provinceName);
        Intent intent = new Intent(activityContext, SelectAreaActivity.class);
        //传递省
        intent.putExtra("provinceName", provinceName);
        //传递城市
        intent.putExtra("cityName", regions.get(position).getRegionName());
        Bundle bundle = new Bundle();
        // The child list goes under the same "children" key that this screen reads, so the next
        // level can load it the same way.
        bundle.putParcelableArrayList("children", (ArrayList<? extends Parcelable>) regions.get(position).getChildren());
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
