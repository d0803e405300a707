/*
 * Lists the member's shipping addresses and lets the user pick one, which goes back to the caller
 * under "address" with result 1. loadData checks the network and calls loadAddressList, which
 * swipe refresh also runs. Adding (through the top button or the empty view) opens
 * AddressEditActivity with no flag, and edit opens it with -1 and the Address parcel. Both use
 * requestCode 1, and the editor answers a successful save, update or delete with result 1, so
 * onActivityResult reloads the list.
 */
package com.ralmerex.chotel.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.member.adapter.SelectAddressAdapter;
import com.ralmerex.chotel.model.Address;
import com.ralmerex.chotel.model.EditAddress;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressSelectActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, EditAddress {

    /**
     * Passed as "flag", so AddressEditActivity opens in edit mode and answers with a plain result.
     */
    private final int editFlag = -1;
    /**
     * Used for every editor launch; onActivityResult reloads only when both codes are 1.
     */
    private final int requestCode = 1;
    private final int resultCode = 1;
    private VpSwipeRefreshLayout refreshLayout;
    private SelectAddressAdapter adapter;
    /**
     * The last list parsed from a successful response; each successful reload replaces it.
     */
    private List<Address> addressList;

    @Override
    protected void initViews() {
        titleView.setText("选择收货地址");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(activityContext, AddressEditActivity.class), requestCode);
            }
        });
        saveButton.setText("新增");
        saveButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected View getContentView() {
        View errorView = CommonUtils.inflateLayout(R.layout.aty_recyclerview);
        bindContentViews(errorView);
        return errorView;
    }

    @Override
    protected void bindContentViews(View errorView) {
        refreshLayout = (VpSwipeRefreshLayout) errorView.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) errorView.findViewById(R.id.recyclerview);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activityContext, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(activityContext, R.drawable.custom_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Starts with no data; loadAddressList fills it with setNewData.
        adapter = new SelectAddressAdapter(activityContext, null, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // 点击条目即选中该地址并返回
        adapter.setOnItemClickListener(new OnItemClickListener<Address>() {
            @Override
            public void onItemClick(ViewHolder holder, Address address, int position) {
                // The literal 1 equals resultCode, and the chosen Address goes back under
                // "address".
                setResult(1, new Intent().putExtra("address", address));
                finish();
            }
        });
    }

    @Override
    protected void loadData() {
        // The progress page stays until a response or error replaces it. Without a network the
        // error page is shown and no request is made.
        showProgressPage();
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }
        loadAddressList();
    }

    /**
     * Fetches the list with a GET request carrying the bearer token; every outcome stops the
     * refresh spinner.
     */
    public void loadAddressList() {
        StringRequest addressRequest = new StringRequest("https://api.shop.example/api/member/getshippingaddresslist", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                CommonUtils.logMessage(">>>" + s);
                refreshLayout.setRefreshing(false);
                showContentPage();
                // A null or unsuccessful result shows the error page. A successful result with no
                // entries, such as an empty array, shows the empty view.
                ResultData resultData = JsonParser.fromJson(s, ResultData.class);
                if (resultData != null && resultData.isSuccess()) {
                    addressList = JsonParser.parseAddressList(resultData.getData());
                    if (addressList != null && addressList.size() > 0) {
                        adapter.setNewData(addressList);
                        CommonUtils.logMessage("返回：" + addressList.size());
                    } else {
                        showEmptyView();
                    }
                } else {
                    showErrorPage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                refreshLayout.setRefreshing(false);
                showErrorPage();
                // The toast depends on the error. No networkResponse is treated as no network, and
                // any HTTP response counts as a data failure; a 401 also starts a token refresh.
                if (volleyError == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else {
                    if (volleyError.networkResponse == null) {
                        CommonUtils.showToast(R.string.not_network);
                    } else {
                        CommonUtils.showToast(R.string.data_fail);
                        if (volleyError.networkResponse.statusCode == 401) { // token失效
                            TokenRefresher.refreshToken(activityContext);
                        }
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(addressRequest);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the editor launched here reports success. Other results, such as
        // RESULT_CANCELED after a back press, keep the current list.
        if (resultCode == this.resultCode && requestCode == this.requestCode) {
            loadAddressList();
        }
    }

    @Override
    public void edit(Address address) {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        Intent intent = new Intent(this, AddressEditActivity.class);
        intent.putExtra("flag", editFlag);
        Bundle bundle = new Bundle();
        bundle.putParcelable("address", address);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected View getEmptyView() {
        // The empty page text can be tapped and opens the editor for a new address, just like the
        // top button.
        View emptyView = CommonUtils.inflateLayout(R.layout.loadpage_empty);
        TextView tvEmpty = (TextView) emptyView.findViewById(R.id.tvEmpty);
        tvEmpty.setText("暂未添加收货地址，点击去添加~");
        tvEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(activityContext, AddressEditActivity.class), requestCode);
            }
        });
        return emptyView;
    }

    @Override
    public void delete(Address address) {

    }

    @Override
    public void onRefresh() {
        loadAddressList();
    }

    @Override
    public void setDefault(Address address) {

    }
}
