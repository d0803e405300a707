/*
 * Shows a swipe-refreshable list of hotels for a city, topped by a banner carousel, a city picker
 * and a search entry. Loading runs loadData, then requestLocation and startLocation, then the
 * permission result, then a one-shot AMap fix in locationListener, then ensureLoadPage.
 * ensureLoadPage builds its query from the shared fields pageIndex, pageSize, searchCity,
 * longitude and latitude, and loadMode decides whether the rows replace the list or are appended.
 * Banners load on their own track, once while the header is built and again on every refresh. The
 * city picker and pull-to-refresh both change searchCity and call ensureLoadPage directly, without
 * a new location fix.
 */
package com.ralmerex.chotel.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.WebPreviewActivity;
import com.ralmerex.chotel.adapter.HotelAdapter;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.Hotel;
import com.ralmerex.chotel.bean.HotelBanner;
import com.ralmerex.chotel.bean.HotelData;
import com.ralmerex.chotel.bean.ImageBean;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.hotel.HotelListActivity;
import com.ralmerex.chotel.hotel.HotelRoomActivity;
import com.ralmerex.chotel.hotel.HotelSearchActivity;
import com.ralmerex.chotel.myview.MyImgScroll;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.product.GoodsInfoActivity;
import com.ralmerex.chotel.product.GoodsList2Activity;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ScreenInfo;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;

import czy.citypicker.CityPicker;
import czy.citypicker.listener.OnPickListener;
import czy.citypicker.model.City;
import czy.citypicker.model.HotCity;
import czy.citypicker.model.LocatedCity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotelFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener {
    private VpSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private HotelAdapter hotelAdapter;
    private List<Hotel> hotels;
    private TextView addressText;
    private Button addressButton;
    private TextView searchText;
    private RelativeLayout searchLayout;
    private Button searchButton;
    private MyImgScroll adBanner;
    private LinearLayout bannerDots;
    private List<View> adViews;
    private List<HotelBanner> banners;


    /**
     * Pages are 1-based; loadData and onRefresh reset to 1, and loadMore increments it.
     */
    private int pageIndex = 1;
    private int pageSize = 100;
    /**
     * The two modes are negative sentinels, while loadMode starts at 0. ensureLoadPage tests only
     * for loadMoreMode, so 0 and refreshMode both take the replace-the-list branch.
     */
    private final int refreshMode = -1;
    private final int loadMoreMode = -2;
    private int loadMode;
    private int lastPageIndex;
    private boolean firstLoad = true;
    private String searchKey;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Both coordinates stay 0.0 until a successful fix, so a request sent after a denied
     * permission carries lng=0.0 and lat=0.0.
     */
    private double longitude;
    private double latitude;
    private List<HotCity> cities;
    private FragmentManager fragmentManager;
    /**
     * searchCity is what the list request filters on. currentCity is the located city, shown as
     * the picker's located entry and restored by pull-to-refresh.
     */
    private String searchCity = "";
    private String currentCity = "福州";


    @Override
    protected View getContentView() {
        // Inflating and wiring the views also starts the banner request through initHeaderViews,
        // so banners are requested before loadData runs.
        View basePage = CommonUtils.inflateLayout(R.layout.fragment_hotel);
        initViews(basePage);
        initCities();
        return basePage;
    }

    private void initViews(View root) {
        refreshLayout = (VpSwipeRefreshLayout) root.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        initHeaderViews(root);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.custom_divider));
        recyclerView.addItemDecoration(itemDecoration);

        emptyView = LayoutInflater.from(context).inflate(R.layout.loadpage_empty, (ViewGroup) recyclerView.getParent(), false);
        // The adapter starts with no data; every page reaches it later through setNewData or
        // setLoadMoreData.
        hotelAdapter = new HotelAdapter(context, null, false);
        hotelAdapter.setLoadingView(R.layout.load_loading_layout);
        hotelAdapter.setLoadFailedView(R.layout.load_failed_layout);
        hotelAdapter.setLoadEndView(R.layout.load_end_layout);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        hotelAdapter.setOnItemClickListener(new OnItemClickListener<Hotel>() {
            @Override
            public void onItemClick(ViewHolder viewHolder, Hotel data, int position) {

                // Opens the room screen for the tapped hotel, passing only its hotelId.
                startActivity(new Intent(context, HotelRoomActivity.class)
                .putExtra("hotelId",data.getHotelId()));
            }
        });
        recyclerView.setAdapter(hotelAdapter);
    }

    private void initCities() {
        // These fixed cities fill the picker's hot-city section; the list is rebuilt each time the
        // content view is created.
        cities = new ArrayList<>();
        cities.add(new HotCity("北京", "北京", "101010100"));
        cities.add(new HotCity("上海", "上海", "101020100"));
        cities.add(new HotCity("广州", "广东", "101280101"));
        cities.add(new HotCity("深圳", "广东", "101280601"));
        cities.add(new HotCity("杭州", "浙江", "101210101"));
    }

    /**
     * Must be called before the address label is tapped, because the city picker is shown on this
     * manager and the field is otherwise null.
     */
    public void setFragmentManager(FragmentManager parentFragmentManager) {
        fragmentManager = parentFragmentManager;
    }

    /**
     * 初始化头部视图
     */
    private void initHeaderViews(View root) {
        addressText = (TextView) root.findViewById(R.id.tvAddress);
        addressButton = (Button) root.findViewById(R.id.btnAddress);
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLocation();
            }
        });
        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking a city only changes searchCity and reloads. The coordinates from the
                // last fix are still sent, and pageIndex and loadMode keep their current values.
                CityPicker.getInstance()
                        .setFragmentManager(fragmentManager)
                        .enableAnimation(true)
                .setLocatedCity(new LocatedCity(currentCity, "未知", "0"))
                .setHotCities(cities)
                .setOnPickListener(new OnPickListener() {
                    @Override
                    public void onPick(int position, City data) {
                        if (data != null) {
                            addressText.setText(data.getName());
                            searchCity = data.getName();
                            ensureLoadPage();
                        }
                    }

                    @Override
                    public void onLocate() {
                        // Locating from inside the picker does not start a new fix; it reports the
                        // last known currentCity as a success right away.
                        CityPicker.getInstance().locateComplete(new LocatedCity(currentCity, "未知", "0"), CityPicker.SUCCESS);
                    }
                })
                .show();
            }
        });
        searchText = (TextView) root.findViewById(R.id.tvSearch);
        searchLayout = (RelativeLayout) root.findViewById(R.id.rlSearchHotel);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search page answers in onActivityResult with this request code.
                startActivityForResult(new Intent(context, HotelSearchActivity.class), searchRequestCode);
            }
        });
        searchButton = (Button) root.findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // searchKey is passed only to the list activity. ensureLoadPage never sends it,
                // because its searchKey parameter carries searchCity.
                startActivity(new Intent(context, HotelListActivity.class).putExtra("strSearch",searchKey));
            }
        });
        // currentCity starts with a default value, so the label shows that city until a fix
        // replaces it.
        if (TextUtils.isEmpty(currentCity)) {
            addressText.setText("定位失败");
        } else {
            addressText.setText(currentCity);
        }
        adBanner = (MyImgScroll) root.findViewById(R.id.ad);
        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The banner keeps a 750:320 aspect ratio. For example, a 1080-pixel-wide screen gives
        // 1080 / 750 * 320 = 460.8, cast to 460 pixels.
        linearParams.height = (int) (new ScreenInfo(getActivity()).getWidth() / 750.0F * 320.0F);
        adBanner.setLayoutParams(linearParams);
        //自定义的单击事件
        MyImgScroll.OnSingleTouchListener imgListener = new MyImgScroll.OnSingleTouchListener() {
            @Override
            public void onSingleTouch(int position) {
                CommonUtils.logMessage(">>>跳转了");
                // Banners with an empty target do nothing. Type 0 opens the target as a web page,
                // type 1 reads it as a category id, and type 3 reads it as a goods id. Types 1 and
                // 3 parse the target as a decimal integer, and any other type is ignored.
                if (!TextUtils.isEmpty(banners.get(position).getTarget())) {
                    switch (banners.get(position).getTargetType()) {
                        case 0:
                            startActivity(new Intent(context, WebPreviewActivity.class).putExtra("urlStr", banners.get(position).getTarget()));
                            break;
                        case 1:
                            startActivity(new Intent(context, GoodsList2Activity.class).putExtra("pCateId", 0).
                                    putExtra("cate_id", Integer.valueOf(banners.get(position).getTarget())));
                            break;
                        case 3:
                            Intent intent = new Intent(context, GoodsInfoActivity.class);
                            intent.putExtra("goodsId", Integer.valueOf(banners.get(position).getTarget()));
                            startActivity(intent);
                            break;
                    }
                }
            }
        };
        adBanner.setOnSingleTouchListener(imgListener);
        bannerDots = (LinearLayout) root.findViewById(R.id.vb);
        loadBanners();   //轮播图加载
    }

    private void showBanners() {
        // On a reload the running carousel is stopped before its view list is cleared, so it never
        // scrolls over views that are being replaced.
        if (adViews == null) {
            adViews = new ArrayList<View>();
        } else {
            adBanner.stopScroll();
            adViews.clear();
        }
        ImageView imageView = null;
        ArrayList<ImageBean> imageList = new ArrayList<ImageBean>();
        // When there are no banners, the carousel is left stopped and empty, and no views are
        // handed to it.
        if (banners != null && banners.size() > 0) {
            for (int i = 0; i < banners.size(); i++) {
                imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                adViews.add(imageView);
                ImageBean imageBean = new ImageBean();
                imageBean.setSmallPic(banners.get(i).getImageFile());
                imageList.add(imageBean);
            }
            // With only one image there is nothing to page through, so the indicator dots are
            // hidden.
            if (imageList.size() <= 1)
                bannerDots.setVisibility(View.GONE);
            adBanner.start(getActivity(), adViews, 4000, bannerDots, R.layout.item_ad_bottom, R.id.ad_item_v, R.drawable.dot_focused, R.drawable.dot_normal, imageList);
        }
    }

    private void loadMore() {
        CommonUtils.logMessage(">>>加载更多");
        // Remembers the current page, switches to append mode and asks for the next page. For
        // example, page 1 becomes page 2 with the same pageSize and filters.
        lastPageIndex = pageIndex;
        loadMode = loadMoreMode;
        pageIndex++;
        ensureLoadPage();
    }

    @Override
    protected void loadData() {
        showLoading();
        // When offline, the error page is shown and no location request is made.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showError();
            return;
        }
        pageIndex = 1;
        // The list request is not sent here. It follows the location callback, or the permission
        // refusal, through ensureLoadPage.
        requestLocation();
    }

    public void ensureLoadPage() {
        // The city name is URL-encoded, and the coordinates are appended as Java double strings.
        // For example, page 1 before any fix gives
        // ?pageIndex=1&pageSize=100&searchKey=<city>&lng=0.0&lat=0.0.
        String query = "?pageIndex=" + pageIndex + "&pageSize=" + pageSize + "&searchKey=" + Uri.encode(searchCity)+"&lng=" +longitude+"&lat="+latitude;
        StringRequest request = new StringRequest("https://api.example/api/hotel/getlist" + query, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CommonUtils.logMessage(">>>" + response);
                // The spinner is stopped and content shown before parsing, so both happen even
                // when the result then reports failure and switches to the error page.
                refreshLayout.setRefreshing(false);
                showContent();
                ResultData result = JsonParser.fromJson(response, ResultData.class);
                if (result.isSuccess()) {
                    HotelData hotelDataList = JsonParser.fromJson(result.getData(), HotelData.class);
                    hotels = hotelDataList.getRows();
                    // In append mode a non-empty page is added to the list. A page shorter than
                    // pageSize marks the end; for example, 37 rows against a pageSize of 100 calls
                    // loadEnd and then openLoadMore.
                    if (loadMode == loadMoreMode) {
                        if (hotels != null && hotels.size() > 0) {
                            hotelAdapter.setLoadMoreData(hotels);
                        }
                        if (hotels.size() < pageSize) {
                            hotelAdapter.loadEnd();
                            hotelAdapter.openLoadMore();
                        }
                    } else {
                        // Replace mode resets the load-more state before swapping in the new rows,
                        // then applies the same short-page rule to decide whether the end has been
                        // reached.
                        if (hotels != null && hotels.size() > 0) {
                            hotelAdapter.resetLoadMore();
                            hotelAdapter.setNewData(hotels);
                            if (firstLoad) {
                                firstLoad = false;
                            }
                            if (hotels.size() < pageSize) {
                                hotelAdapter.loadEnd();
                                hotelAdapter.openLoadMore();
                            }
                        } else {
                            // An empty result still replaces the list, so hotels from the
                            // previously selected city are cleared before the toast.
                            hotelAdapter.setNewData(hotels);
                            CommonUtils.showToast("该地区无相关酒店！");
                        }
                    }
                } else {
                    showError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                showError();
                // Toasts separate three cases: no error object, no HTTP response (shown as no
                // network), and a server reply. A 401 reply triggers a token refresh but does not
                // retry this request.
                if (error == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else if (error.networkResponse == null) {
                    CommonUtils.showToast(R.string.not_network);
                } else {
                    CommonUtils.showToast(R.string.data_fail);
                    if (error.networkResponse.statusCode == 401) {
                        TokenRefresher.refreshToken(context);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getHeaders when it sends the request, so the token is read at send
                // time. A token refreshed after a 401 is therefore picked up by the next request.
                params.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return params;
            }
        };
        MyApplication.getApp().addToRequestQueue(request);
    }

    public void loadBanners() {
        StringRequest request = new StringRequest("https://api.example/api/hotel/getbanner", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CommonUtils.logMessage(">>>" + response);
                ResultData result = JsonParser.fromJson(response, ResultData.class);
                // A failed banner result leaves the current banners and carousel unchanged, and no
                // error page is shown, because the list owns that page.
                if (result.isSuccess()) {
                    banners = JsonParser.parseHotelBannerList(result.getData());
                    showBanners();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else if (error.networkResponse == null) {
                    CommonUtils.showToast(R.string.not_network);
                } else {
                    CommonUtils.showToast(R.string.data_fail);
                    if (error.networkResponse.statusCode == 401) {
                        TokenRefresher.refreshToken(context);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return params;
            }
        };
        // 将请求加入全局队列中
        MyApplication.getApp().addToRequestQueue(request);
    }

    @Override
    public void onRefresh() {
        // Offline, the spinner is stopped at once, and the page, the mode and the city are left
        // untouched.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        lastPageIndex = pageIndex;
        pageIndex = 1;
        loadMode = refreshMode;
        // A refresh discards any city chosen in the picker and returns to the located city. It
        // reuses the stored coordinates instead of asking for a new fix.
        searchCity = currentCity;
        if (!TextUtils.isEmpty(currentCity)) {
            addressText.setText(currentCity);
        }
        ensureLoadPage();
        loadBanners();
    }

    private void requestLocation() {
        startLocation();
    }

    /**
     * Both this code and permissionRequestCode equal 1. They cannot clash, because activity
     * results and permission results arrive through different callbacks.
     */
    private final int searchRequestCode = 1;
    private final int secondRequestCode = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 搜索页以结果码 1 返回搜索词
        if (1 == resultCode) {
            if (requestCode == searchRequestCode) {
                searchKey = data.getStringExtra("strSearch");
                if (!TextUtils.isEmpty(searchKey)) {
                    searchText.setText(searchKey);
                }
            }
        }
    }

    @TargetApi(23)
    private void startLocation() {
        // On API 23 and above, the permission is requested every time, even if it was granted
        // before; the location client is then started from onRequestPermissionsResult. Below 23,
        // the client starts here directly.
        if (Build.VERSION.SDK_INT >= 23) { //动态请求权限
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
        } else {
            CommonUtils.logMessage(">>>>开始定位");
            locationClient = new AMapLocationClient(context.getApplicationContext());
            locationClient.setLocationListener(locationListener);
            locationOption = new AMapLocationClientOption();
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // The client is set for a single fix, so each request produces one listener call, and
            // that call then triggers one list request.
            locationOption.setOnceLocation(true);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    private final int permissionRequestCode = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        CommonUtils.logMessage(">>>权限服务");
        if (requestCode == permissionRequestCode) {
            // An empty grantResults array, as when the request is interrupted, counts as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CommonUtils.logMessage(">>>>开始定位");
                locationClient = new AMapLocationClient(context.getApplicationContext());
                locationClient.setLocationListener(locationListener);
                locationOption = new AMapLocationClientOption();
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                locationOption.setOnceLocation(true);
                locationClient.setLocationOption(locationOption);
                locationClient.startLocation();
            } else {
                // When permission is refused, the list still loads, using the current searchCity,
                // which starts empty, and coordinates of 0.0.
                ensureLoadPage();
                CommonUtils.showToast(" 获取地址失败，请在设置中打开定位权限！");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null) {
                if (location.getErrorCode() == 0) {
                    CommonUtils.logMessage(">>>" + location.getLatitude());
                    CommonUtils.logMessage(">>>" + location.getLongitude());
                    CommonUtils.logMessage(">>>" + location.getCity());                             //城市信息
                    CommonUtils.logMessage(">>>" + location.getDistrict());                        //城区信息
                    CommonUtils.logMessage(">>>" + location.getStreet());                           //街道信息
                    CommonUtils.logMessage(">>>" + location.getStreetNum());
                    // currentCity is overwritten with the located city even if that value is
                    // empty, while the label keeps its old text in that case.
                    currentCity = location.getCity();
                    searchCity = currentCity;
                    if (!TextUtils.isEmpty(searchCity)) {
                        addressText.setText(searchCity);
                    }
                    // The coordinates are also saved in preferences as strings, and passed to the
                    // adapter longitude first, matching the order of setUserLocation's arguments.
                    UserPrefs.putString("latitude", "" + location.getLatitude());
                    UserPrefs.putString("longitude", "" + location.getLongitude());
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    hotelAdapter.setUserLocation(location.getLongitude(),location.getLatitude());
                } else { //显示错误信息
                    // A failed fix only logs its error code and message; currentCity, searchCity
                    // and the coordinates keep their previous values.
                    Log.e("AmapError", "location Error, ErrCode:" + location.getErrorCode() + ", errInfo:" + location.getErrorInfo());
                }
            }
            // The list request runs whether the fix succeeded, failed or came back null, so every
            // location attempt ends with the page loading.
            ensureLoadPage();
        }
    };
}
