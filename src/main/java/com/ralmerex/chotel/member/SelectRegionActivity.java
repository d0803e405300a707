/*
 * Shows the top level of the region tree (provinces) and passes the tapped province's name and
 * child cities on to SelectCityActivity. The list comes from a JSON string cached in UserPrefs
 * when one exists. Otherwise it is fetched with a bearer-token Volley request, cached as a raw
 * string, then parsed with JsonParser.parseRegionList. The page moves from progress to content,
 * empty or error, depending on the network check, the cache and the server reply.
 */
package com.ralmerex.chotel.member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.member.adapter.RegionAdapter;
import com.ralmerex.chotel.model.ItemClickListener;
import com.ralmerex.chotel.model.Region;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRegionActivity extends BaseActivity implements ItemClickListener {

    private RegionAdapter regionAdapter;
    /**
     * Top-level list, set from either the cache or the network response. onItemClick indexes it by
     * adapter position.
     */
    private List<Region> regions;

    @Override
    protected void initViews() {
        titleView.setText("地区选择");
    }

    @Override
    protected View getContentView() {
        View errorView = CommonUtils.inflateLayout(R.layout.aty_select_region);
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
        // The progress page is shown first; every branch below, or the request callbacks, later
        // replace it.
        showProgressPage();
        // The network check runs before the cache lookup, so even with cached regions the device
        // shows the error page while offline.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }
        // A null or empty cached string means nothing is stored yet, so the list is fetched.
        if (TextUtils.isEmpty(UserPrefs.getRegion())) {
            requestRegions();
        } else {
            showContentPage();
            /*转换json*/
            regions = JsonParser.parseRegionList(UserPrefs.getRegion());
            // Cached JSON that parses to null or an empty list falls through to a fresh request,
            // which overwrites the cache if it succeeds.
            if (regions != null && regions.size() > 0) {
                regionAdapter.setData(regions);
                CommonUtils.logMessage("返回：" + regions.size());
            } else
                requestRegions();
        }
    }

    private void requestRegions() {
        // Volley sends this as a GET and delivers both callbacks on the main thread, so they can
        // update views directly.
        StringRequest stringRequest = new StringRequest("https://api.example/api/config/getregionslist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        CommonUtils.logMessage(">>>" + s);
                        // The content page is shown before parsing; the empty or error branches
                        // below replace it when there is nothing to list.
                        showContentPage();
                        ResultData resultData = JsonParser.fromJson(s, ResultData.class);
                        if (resultData != null && resultData.isSuccess()) {
                            /*本地缓存*/
                            UserPrefs.setRegion(resultData.getData());
                            /*转换json*/
                            regions = JsonParser.parseRegionList(resultData.getData());
                            if (regions != null && regions.size() > 0) {
                                regionAdapter.setData(regions);
                                CommonUtils.logMessage("返回：" + regions.size());
                            } else {
                                // The server reported success but returned no regions, which
                                // counts as empty rather than an error.
                                showEmptyView();
                            }
                        } else {
                            // Reached when the body can't be parsed into ResultData or isSuccess
                            // is false.
                            showErrorPage();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorPage();
                        // A null error gives the generic data-failure toast.
                        if (null == volleyError) {
                            CommonUtils.showToast(R.string.data_fail);
                            return;
                        }
                        // No networkResponse means no HTTP reply arrived (for example a timeout or
                        // a failed connection), so the user is told there is no network.
                        if (volleyError.networkResponse == null) {
                            CommonUtils.showToast(R.string.not_network);
                            return;
                        }
                        CommonUtils.showToast(R.string.data_fail);
                        // A 401 starts a token refresh, but this request is not retried here; the
                        // list loads only on a later loadData.
                        if (volleyError.networkResponse.statusCode == 401) {
                            TokenRefresher.refreshToken(activityContext);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it sends the request, so the token is read at send
                // time, not when the request is built.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(stringRequest);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The province name and child list use the keys that SelectCityActivity reads in its
        // loadData.
        Intent intent = new Intent(activityContext, SelectCityActivity.class);
        //传递省的名字
        intent.putExtra("provinceName", regions.get(position).getRegionName());
        Bundle bundle = new Bundle();
        //传递城市
        bundle.putParcelableArrayList("children", (ArrayList<? extends Parcelable>) regions.get(position).getChildren());
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
