/*
 * Shows a form for creating or editing one shipping address and sends it to the member API.
 * initViews reads the int extra "flag". Values -1 or -2 select edit mode, where an Address parcel
 * prefills the form; any other value selects create mode. Region names and regionId live in
 * fields, seeded from the parcel or replaced later by onNewIntent, and showRegionLine renders
 * them. Save, update and delete each check the network, post with a bearer token, and on success
 * finish after reporting back through setResult or a broadcast chosen by flag.
 */
package com.ralmerex.chotel.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.ralmerex.chotel.model.Address;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增/编辑收货地址
 */
public class AddressEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both -1 and -2 mean edit mode. After a delete, -2 sends a broadcast, while every other value
     * sets a plain result.
     */
    private final int editFlag = -1;
    private final int editFromListFlag = -2;
    /**
     * After a successful new save, -3 sends the address broadcast, -5 returns the saved Address
     * parcel under "address", and -6 finishes without setting any result.
     */
    private final int broadcastFlag = -3;
    private final int resultFlag = -5;
    private final int silentFlag = -6;
    /**
     * Result code sent to callers on success. AddressSelectActivity reloads its list only when it
     * receives this value.
     */
    private final int resultCode = 1;
    /**
     * Mode from the launching intent, 0 when absent. A value of 0 acts as create mode and sets a
     * plain result on save.
     */
    private int flag;
    /**
     * regionId is sent to the server and stays 0 until a parcel or onNewIntent sets it. isDefault
     * is 1 or 0 and mirrors the checkbox.
     */
    private int regionId, isDefault;
    private String provinceName, cityName, regionName;
    /**
     * In edit mode this holds the parcel being edited. After a successful new save it is replaced
     * by an Address built from the form, so it can be returned to the caller.
     */
    private Address address;
    private TextView addressText;
    private RelativeLayout addressContainer;
    private EditText shipNameEdit, mobileEdit, addressEdit, zipEdit;
    private CheckBox defaultCheck;
    private Button deleteButton;

    @Override
    protected void initViews() {
        // flag is assigned only here, and bindContentViews and onClick both branch on it.
        flag = getIntent().getIntExtra("flag", 0);
        saveButton.setText("保存");
        if (flag == editFlag || flag == editFromListFlag) {
            titleView.setText("编辑收货地址");
        } else {
            titleView.setText("新增收货地址");
        }
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
    }

    @Override
    protected View getContentView() {
        View errorView = CommonUtils.inflateLayout(R.layout.aty_address_edit);
        // Views are bound right after inflation, so every field is ready before any click can
        // reach onClick.
        bindContentViews(errorView);
        return errorView;
    }

    @Override
    protected void bindContentViews(View errorView) {
        addressContainer = (RelativeLayout) errorView.findViewById(R.id.rlAddress);
        addressText = (TextView) errorView.findViewById(R.id.tvAddress);
        shipNameEdit = (EditText) errorView.findViewById(R.id.etRealName);
        mobileEdit = (EditText) errorView.findViewById(R.id.etMobile);
        addressEdit = (EditText) errorView.findViewById(R.id.etAddr);
        zipEdit = (EditText) errorView.findViewById(R.id.etZip);
        defaultCheck = (CheckBox) errorView.findViewById(R.id.cbDefault);
        deleteButton = (Button) errorView.findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);

        if (flag == editFlag || flag == editFromListFlag) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // In edit mode the Address parcel must be present. Its region names and id seed the
        // fields, so saving without picking a new region keeps the old one.
        if (flag == editFlag || flag == editFromListFlag) {
            address = getIntent().getExtras().getParcelable("address");
            isDefault = address.getIsDefault();
            regionId = address.getRegionId();
            // This runs before the listener below is attached, so it does not fire the listener;
            // isDefault was already copied from the parcel.
            if (isDefault == 1) {
                defaultCheck.setChecked(true);
            }
            shipNameEdit.setText(address.getShipName());
            mobileEdit.setText(address.getMobile());
            addressEdit.setText(address.getAddress());
            zipEdit.setText(address.getZipcode());
            // Non-empty names are joined with no separator: province "A", empty city and region
            // "C" give "AC".
            String addrStr = "";
            if (!TextUtils.isEmpty(address.getProvinceName())) {
                addrStr = address.getProvinceName();
                provinceName = address.getProvinceName();
            }
            if (!TextUtils.isEmpty(address.getCityName())) {
                cityName = address.getCityName();
                addrStr += cityName;
            }
            if (!TextUtils.isEmpty(address.getRegionName())) {
                regionName = address.getRegionName();
                addrStr += regionName;
            }
            addressText.setText(addrStr);
        }
        addressContainer.setOnClickListener(this);
        // Keeps isDefault in step with the checkbox; every later save or update sends this value.
        defaultCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    isDefault = 1;
                } else {
                    isDefault = 0;
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // The form needs no remote data, so the content page is shown at once.
        showContentPage();

    }

    /**
     * Rebuilds the region label from the three name fields, skipping null or empty ones, in the
     * same way bindContentViews builds it from the parcel.
     */
    private void showRegionLine() {
        String addressStr = "";
        if (!TextUtils.isEmpty(provinceName)) {
            addressStr = provinceName;
        }
        if (!TextUtils.isEmpty(cityName)) {
            addressStr += cityName;
        }
        if (!TextUtils.isEmpty(regionName)) {
            addressStr += regionName;
        }
        addressText.setText(addressStr);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                // Edit mode sends the existing record's id; any other flag creates a new record.
                if (flag == editFlag || flag == editFromListFlag) {
                    updateAddress();
                } else {
                    saveNewAddress();
                }
                break;
            case R.id.btnDelete:
                // The delete request runs only after the user confirms in the dialog.
                ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialogBuilder(activityContext).build();
                confirmDialogBuilder.setTitle("确定删除该地址？")
                        .setOnConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                deleteAddress();
                            }
                        })
                        .show();
                break;
            case R.id.rlAddress:
                // Region values are read only in onNewIntent, not in onActivityResult.
                startActivity(new Intent(activityContext, SelectRegionActivity.class));
                break;
        }
    }

    /**
     * Validates the form, builds the JSON body and posts it. On success it finishes and notifies
     * the caller according to flag; otherwise only the server message is shown.
     */
    private void saveNewAddress() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        if (TextUtils.isEmpty(shipNameEdit.getText())) {
            CommonUtils.showToast("收货人不能为空");
            return;
        }
        // Only the length is checked. Exactly 11 characters passes, so "1380013800" (10
        // characters) is rejected, and digits themselves are not checked.
        if (mobileEdit.getText().toString().length() != 11) {
            CommonUtils.showToast("请输入正确的手机号码");
            return;
        }
        if (TextUtils.isEmpty(addressEdit.getText())) {
            CommonUtils.showToast("详细地址不能为空");
            return;
        }

        // The local Address copies the form and region names so it can be returned under flag -5;
        // regionId goes only into the JSON body.
        address = new Address();
        address.setCityName(cityName);
        address.setShipName(shipNameEdit.getText().toString());
        address.setProvinceName(provinceName);
        address.setRegionName(regionName);
        address.setAddress(addressEdit.getText().toString());
        address.setMobile(mobileEdit.getText().toString());
        address.setIsDefault(isDefault);
        address.setZipcode(zipEdit.getText().toString());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("regionId", regionId);
            jsonObject.put("shipName", shipNameEdit.getText().toString());
            jsonObject.put("address", addressEdit.getText().toString());
            jsonObject.put("zipcode", zipEdit.getText().toString());
            jsonObject.put("mobile", mobileEdit.getText().toString());
            jsonObject.put("isDefault", isDefault);
            CommonUtils.logMessage(">>>" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The spinner is dismissed in both the response and the error listener.
        ProgressHelper.showProgress(activityContext);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.shop.example/api/member/addshippingaddress", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
                ProgressHelper.dismissProgress();
                if (TextUtils.isEmpty(jsonObject.toString())) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }

                ResultData resultData = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
                if (resultData.isSuccess()) {
                    // -3 broadcasts, -5 returns the new Address, -6 sets nothing, and any other
                    // flag sets a plain result; every one of these branches then finishes.
                    if (flag == broadcastFlag) {
                        sendBroadcast(new Intent("czy.ACTION_ADDRESS"));
                    } else if (flag == resultFlag) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("address", address);
                        intent.putExtras(bundle);
                        setResult(resultCode, intent);
                    } else if (flag != silentFlag) {
                        setResult(resultCode);
                    }
                    finish();
                }
                // The server message is shown on success and failure alike. On failure the
                // activity stays open so the form can be corrected.
                CommonUtils.showToast(resultData.getMessage());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressHelper.dismissProgress();
                // A 401 starts a token refresh, but this request is not retried, so the user must
                // save again.
                if (volleyError != null && volleyError.networkResponse != null) {
                    // token失效
                    if (volleyError.networkResponse.statusCode == 401) {
                        TokenRefresher.refreshToken(activityContext);
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same flow as saveNewAddress, with three differences: it also requires a non-empty region
     * line, it sends the parcel's shipaddressId as a string, and on success it always sets a plain
     * result before finishing.
     */
    private void updateAddress() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        if (TextUtils.isEmpty(shipNameEdit.getText())) {
            CommonUtils.showToast("收货人不能为空");
            return;
        }
        if (mobileEdit.getText().toString().length() != 11) {
            CommonUtils.showToast("请输入正确的手机号码");
            return;
        }
        if (TextUtils.isEmpty(addressText.getText())) {
            CommonUtils.showToast("地址不能为空");
            return;
        }
        if (TextUtils.isEmpty(addressEdit.getText())) {
            CommonUtils.showToast("详细地址不能为空");
            return;
        }
        // Unlike saveNewAddress, progress is shown before the body is built; both listeners
        // dismiss it.
        ProgressHelper.showProgress(activityContext);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("shipaddressId", address.getShipaddressId() + "");
            jsonObject.put("regionId", regionId);
            jsonObject.put("shipName", shipNameEdit.getText().toString());
            jsonObject.put("address", addressEdit.getText().toString());
            jsonObject.put("zipcode", zipEdit.getText().toString());
            jsonObject.put("mobile", mobileEdit.getText().toString());
            jsonObject.put("isDefault", isDefault);
            CommonUtils.logMessage(">>>" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.shop.example/api/member/addshippingaddress", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
                ProgressHelper.dismissProgress();
                if (TextUtils.isEmpty(jsonObject.toString())) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }

                ResultData resultData = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
                if (resultData.isSuccess()) {
                    setResult(resultCode);
                    finish();
                }
                CommonUtils.showToast(resultData.getMessage());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressHelper.dismissProgress();
                if (volleyError != null && volleyError.networkResponse != null) {
                    // token失效
                    if (volleyError.networkResponse.statusCode == 401) {
                        TokenRefresher.refreshToken(activityContext);
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Posts the shipaddressId as a query parameter with no body. On success it clears the stored
     * shipping address if that is the one deleted, then notifies the caller.
     */
    private void deleteAddress() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        ProgressHelper.showProgress(activityContext);
        String url = "https://api.shop.example/api/member/delshippingaddress";
        String param = "?shipaddressId=" + address.getShipaddressId();
        StringRequest deleteRequest = new StringRequest(Request.Method.POST, url + param, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                ProgressHelper.dismissProgress();
                if (TextUtils.isEmpty(s)) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }

                ResultData resultData = JsonParser.fromJson(s, ResultData.class);
                if (resultData == null) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
                if (resultData.isSuccess()) {
                    // The cached shipping address is cleared only when its id matches, so deleting
                    // a different address leaves the stored one in place.
                    if (null != UserPrefs.getShipAddress() && address.getShipaddressId() == UserPrefs.getShipAddress().getShipaddressId()) {
                        UserPrefs.clearShipAddress();
                    }
                    // Callers using -2 learn of the deletion by broadcast; all others get
                    // resultCode, which makes AddressSelectActivity reload.
                    if (flag != editFromListFlag) {
                        setResult(resultCode);
                    } else {
                        sendBroadcast(new Intent("czy.ACTION_ADDRESS"));
                    }
                    finish();
                }
                CommonUtils.showToast(resultData.getMessage());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressHelper.dismissProgress();
                if (volleyError != null && volleyError.networkResponse != null) {
                    // token失效
                    if (volleyError.networkResponse.statusCode == 401) {
                        TokenRefresher.refreshToken(activityContext);
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        // Unlike the save and update requests, this one is queued with a tag string.
        MyApplication.getApp().addToRequestQueue(deleteRequest, "AddressEditActivity");
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.loadpage_empty);
    }

    /**
     * getIntent is not replaced here, so flag and the address parcel stay as first launched.
     * Missing names become null and showRegionLine skips them; a missing regionId becomes 0.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        provinceName = intent.getStringExtra("provinceName");
        cityName = intent.getStringExtra("cityName");
        regionName = intent.getStringExtra("regionName");
        regionId = intent.getIntExtra("regionId", 0);
        CommonUtils.logMessage("provinceName>>>" + provinceName);
        showRegionLine();
    }
}
