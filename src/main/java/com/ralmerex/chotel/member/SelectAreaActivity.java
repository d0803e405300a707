/*
 * Shows the districts of the city already chosen and passes the picked district on to
 * AddressEditActivity. The province name, city name and district list arrive as Intent extras.
 * They are kept in fields so onItemClick can send all four values together. After starting the
 * edit screen, the activity closes the province and city pickers through ActivityStack and then
 * finishes itself.
 */
package com.ralmerex.chotel.member;

import android.content.Intent;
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
import com.ralmerex.chotel.util.ActivityStack;
import com.ralmerex.chotel.util.CommonUtils;

import java.util.List;

/**
 * 选择地区
 *
 */

public class SelectAreaActivity extends BaseActivity implements ItemClickListener{

    private List<Region> regions;
    private RegionAdapter regionAdapter;
    private String cityName, provinceName;

    @Override
    protected void initViews() {
        titleView.setText("地区选择");
    }

    @Override
    protected View getContentView() {
        View view = CommonUtils.inflateLayout(R.layout.aty_select_region);
        bindContentViews(view);
        return view;
    }

    @Override
    protected View getEmptyView() {
        View emptyView = CommonUtils.inflateLayout(R.layout.loadpage_empty);
        return emptyView;
    }

    @Override
    protected void bindContentViews(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activityContext, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(activityContext, R.drawable.custom_divider));
        recyclerView.addItemDecoration(itemDecoration);
        regionAdapter = new RegionAdapter(activityContext, null, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(regionAdapter);
    }

    @Override
    protected void loadData() {
        showContentPage();
        provinceName = getIntent().getStringExtra("provinceName");
        cityName = getIntent().getStringExtra("cityName");
        // children holds Parcelable Region items. When it is missing or empty, the adapter gets no
        // data and there is no row to click.
        regions = getIntent().getParcelableArrayListExtra("children");
        if (regions != null && regions.size() > 0) {
            regionAdapter.setData(regions);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        CommonUtils.logMessage("provinceName>>>"+provinceName);
        Intent intent = new Intent(activityContext, AddressEditActivity.class);
        intent.putExtra("provinceName", provinceName);
        intent.putExtra("cityName", cityName);
        // position indexes regions directly, so it must refer to the same list that loadData gave
        // the adapter.
        intent.putExtra("regionId", regions.get(position).getRegionId());
        intent.putExtra("regionName", regions.get(position).getRegionName());
        startActivity(intent);
        // Because both earlier pickers and this screen are finished, going back from
        // AddressEditActivity skips the whole selection chain.
        ActivityStack.getInstance().finishActivitiesOf(SelectRegionActivity.class);
        ActivityStack.getInstance().finishActivitiesOf(SelectCityActivity.class);
        finish();
    }
}
