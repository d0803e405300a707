/*
 * Lists the user's shipping addresses in a pull-to-refresh RecyclerView and supports adding,
 * editing, deleting and choosing a default. The list comes from a GET to the server. The class
 * implements EditAddress through delete, edit and setDefault, and each path checks the network
 * before acting. Add and edit open AddressEditActivity for a result, and a result code of 1
 * reloads the list. Every request sends the stored access token as a bearer header, and a 401
 * reply starts TokenRefresher. A deletion updates the in-memory list, while setting a default
 * reloads it from the server.
 */
package com.ralmerex.chotel.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.member.adapter.EditAddressAdapter;
import com.ralmerex.chotel.model.Address;
import com.ralmerex.chotel.model.EditAddress;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdminActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, EditAddress {

    private VpSwipeRefreshLayout refreshLayout;
    private EditAddressAdapter addressAdapter;
    /**
     * Replaced on each successful load. Deletion removes from it and the row click reads it by
     * position, so both depend on a load having succeeded first.
     */
    private List<Address> addressList;

    /**
     * Sent as the "flag" extra only on the edit paths; the add paths start the edit screen with no
     * extras.
     */
    private final int editFlag = -1;
    /**
     * Does the same as edit(), except that the address is taken from addressList at the clicked
     * position.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(!CommonUtils.isNetworkConnected()){
                CommonUtils.showToast(R.string.not_network);
                return;
            }

            Intent addAddressIntent = new Intent(AddressAdminActivity.this, AddressEditActivity.class);
            addAddressIntent.putExtra("flag", editFlag);
            Bundle bundle = new Bundle();
            bundle.putParcelable("address", addressList.get(position));
            addAddressIntent.putExtras(bundle);
            startActivityForResult(addAddressIntent, editRequestCode);
        }
    };

    /**
     * 添加request code
     */
    private final int addRequestCode = 1;//添加请求码
    /**
     * 编辑请求码
     */
    private final int editRequestCode = 1;

    @Override
    protected void initViews() {

        titleView.setText("收货地址管理");

        // Add opens the edit screen with no address and no flag.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, AddressEditActivity.class);
                startActivityForResult(intent, addRequestCode);
            }
        });

        //显示添加按钮
        saveButton.setText("新增");
        saveButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected View getContentView() {

        View rootView = CommonUtils.inflateLayout(R.layout.aty_recyclerview);
        // The views are bound right after inflation, so the refresh layout and adapter exist by
        // the time the root view is returned.
        bindContentViews(rootView);

        return rootView;
    }

    @Override
    protected void bindContentViews(View view) {

        refreshLayout = (VpSwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // The adapter starts with no rows; setNewData fills it after a successful load.
        addressAdapter = new EditAddressAdapter(activityContext, null, false);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(activityContext);
        // 设置recyclerview为垂直显示
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setAdapter(addressAdapter);
    }

    @Override
    protected void loadData() {
        // The progress page appears first. Without a network it is swapped for the error page and
        // no request is sent.
        showProgressPage();
        if(!CommonUtils.isNetworkConnected()){
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }
        loadAddressList();
    }
    public void loadAddressList() {
        // The reply is a ResultData envelope whose data string is parsed into the address list.
        StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET,
                "https://api.example/api/member/getshippingaddresslist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        CommonUtils.logMessage(">>>" + response);
                        // The spinner is stopped in both listeners, so a pull-to-refresh ends
                        // whether the request succeeds or fails.
                        refreshLayout.setRefreshing(false);

                        // The content page is shown before parsing and may then be replaced by the
                        // empty view or the error page.
                        showContentPage();
                        ResultData result = JsonParser.fromJson(response, ResultData.class);
                        if (result != null && result.isSuccess()) {
                            String data = result.getData();
                            addressList = JsonParser.parseAddressList(data);
                            // A null or empty parsed list shows the empty view instead of rows.
                            if(addressList != null && addressList.size() > 0){
                                addressAdapter.setNewData(addressList);
                                CommonUtils.logMessage(addressList.size() + "");
                            }else{
                                showEmptyView();
                            }
                        }else{
                            showErrorPage();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                showErrorPage();
                if (error == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else {
                    // Volley leaves networkResponse null when no HTTP reply arrived, such as on a
                    // timeout or no connection, so the not-network toast is shown. Any HTTP reply
                    // shows data-fail, and a 401 also starts a token refresh.
                    if (error.networkResponse == null) {
                        CommonUtils.showToast(R.string.not_network);
                    } else {
                        CommonUtils.showToast(R.string.data_fail);
                        if(error.networkResponse.statusCode == 401){
                            TokenRefresher.refreshToken(activityContext);
                        }
                    }
                }

            }
        }) {
            // Volley asks for headers when it sends, so the token is read at send time rather than
            // when the request object is built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        // Queued on the app-wide Volley queue; Volley delivers the listeners on the main thread,
        // which lets them touch views.
        MyApplication.getApp().addToRequestQueue(mStringRequest);
    }
    @Override
    public void delete(final Address address) {
        deleteAddress(address);
    }
    private void deleteAddress(final Address address){

        if (!CommonUtils.isNetworkConnected()){
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        ProgressHelper.showProgress(activityContext);
        // The id travels as a query parameter on a POST with no body; an id of 15 gives
        // ".../delshippingaddress?shipaddressId=15".
        String url = "https://api.example/api/member/delshippingaddress" + "?shipaddressId=" + address.getShipaddressId();
        Request request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ProgressHelper.dismissProgress();
                if(TextUtils.isEmpty(response)){
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }

                ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                if (resultData == null) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
                if (resultData.isSuccess()) {
                    // List.remove(Object) removes the first element equal to the argument by
                    // equals, so the given address must match an element of addressList.
                    addressList.remove(address);
                    // When the last address is removed the empty view shows, and the adapter still
                    // receives the emptied list.
                    if(addressList.size() == 0){
                        showEmptyView();
                    }
                    addressAdapter.setNewData(addressList);
                }
                // The server's message is shown whether it accepted or rejected the deletion.
                CommonUtils.showToast(resultData.getMessage());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                if(error!=null && error.networkResponse != null && error.networkResponse.statusCode == 401){
                    TokenRefresher.refreshToken(activityContext);
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(request);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1 triggers a reload; any other result code, such as a cancelled edit,
        // leaves the list as it is.
        if (1 == resultCode) {
            if (requestCode == editRequestCode) {
                loadAddressList();
            }
        }
    }

    @Override
    public void edit(final Address address) {
        if(!CommonUtils.isNetworkConnected()){
            CommonUtils.showToast(R.string.not_network);
            return;
        }

        Intent addAddressIntent = new Intent(AddressAdminActivity.this, AddressEditActivity.class);
        // The edit screen receives the flag and the address as a Parcelable under "address".
        addAddressIntent.putExtra("flag", editFlag);
        Bundle bundle = new Bundle();
        bundle.putParcelable("address", address);
        addAddressIntent.putExtras(bundle);
        startActivityForResult(addAddressIntent, editRequestCode);
    }

    @Override
    public void setDefault(Address address) {
            setDefaultAddress(address);
    }
    //用地址属性作为请求参数设置默认地址
    private void setDefaultAddress(final Address address) {
        if(!CommonUtils.isNetworkConnected()){
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        ProgressHelper.showProgress(activityContext);
        // Every field of the address is copied into the JSON body. isDefault is sent as the object
        // holds it, because this method does not change it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("shipaddressId", address.getShipaddressId());
            jsonObject.put("shipName", address.getShipName());
            jsonObject.put("regionId", address.getRegionId());
            jsonObject.put("address", address.getAddress());
            jsonObject.put("zipcode", address.getZipcode());
            jsonObject.put("mobile", address.getMobile());
            jsonObject.put("isDefault", address.getIsDefault());
            CommonUtils.logMessage(">>>"+jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.example/api/member/addshippingaddress", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CommonUtils.logMessage("jsonObject>>>"+response.toString());
                        ProgressHelper.dismissProgress();
                        if(TextUtils.isEmpty(response.toString())){
                            CommonUtils.showToast(R.string.data_fail);
                            return;
                        }

                        ResultData resultData = JsonParser.fromJson(response.toString(), ResultData.class);
                        // On success the list is reloaded rather than changed locally, so the
                        // default mark on every row comes from the server.
                        if (resultData.isSuccess()) {
                            loadAddressList();
                        }
                        CommonUtils.showToast(resultData.getMessage());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                if(error!=null && error.networkResponse != null && error.networkResponse.statusCode == 401){
                    TokenRefresher.refreshToken(activityContext);
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(request);
    }
    @Override
    protected View getEmptyView() {
        View loadedView = CommonUtils.inflateLayout(R.layout.loadpage_empty);
        TextView emptyTextView = (TextView)loadedView.findViewById(R.id.tvEmpty);
        // Tapping the empty-state text opens the add screen, just like the title button.
        emptyTextView.setText("暂未添加收货地址，点击去添加~");
        emptyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddressAdminActivity.this, AddressEditActivity.class);
                startActivityForResult(intent, addRequestCode);
            }
        });
        return loadedView;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads without loadData's progress page or network check; if the
        // request fails, its error listener stops the spinner and shows a toast.
        loadAddressList();
    }
}
