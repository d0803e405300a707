/*
 * Shows one product's details and the actions on it. loadData checks the network and calls
 * requestGoodsInfo, which looks the product up by goodsId, or by barcode when no id was passed. A
 * successful reply is parsed into goods, and showGoodsInfo fills the text fields, the square image
 * carousel, the attribute grid and the detail image list. The goods, images and pictureUrls fields
 * filled by that reply are read later by the click handlers for sharing, the cart, favorites,
 * buying and downloading. onClick routes every button, requiring a network connection and, for
 * most actions, a login. A login is started with a request code, and onActivityResult resumes some
 * actions once the login reports resultCode 1.
 */
package com.ralmerex.chotel.product;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.LoginActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.bean.Attr;
import com.ralmerex.chotel.bean.ImageBean;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.member.CollectionActivity;
import com.ralmerex.chotel.model.Goods;
import com.ralmerex.chotel.myview.MyImgScroll;
import com.ralmerex.chotel.product.adapter.ImageBeanAdapter;
import com.ralmerex.chotel.product.adapter.TextItemAdapter;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.ScreenInfo;
import com.ralmerex.chotel.util.ShareHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * 商品详情
 *
 */
public class GoodsInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Product parsed from the server reply; it stays null until a lookup succeeds, and the share,
     * cart, favorites and buy-now paths dereference it.
     */
    private Goods goods;

    /**
     * Every image of the product, replaced by goods.getImglist() in showGoodsInfo; setupImages
     * splits it into bigPics and otherImages, and downloadImages reads it.
     */
    private List<ImageBean> images = new ArrayList<>();
    private List<View> adViews;
    private List<Attr> attrs;
    /**
     * Images whose cType is 0, which feed the carousel; setupImages clears and refills this list
     * on each call.
     */
    private ArrayList<ImageBean> bigPics = new ArrayList<>();
    /**
     * Images with any cType other than 0, collected by setupImages.
     */
    private ArrayList<ImageBean> otherImages = new ArrayList<>();
    private LinearLayout rootLayout;
    private MyImgScroll imageScroll;
    private LinearLayout dotsLayout;
    private TextView goodsNameView;
    private TextView goodsSnView;
    private TextView barcodeView;
    private TextView storeNumView;
    private TextView specView;
    private TextView salePriceView;
    private TextView mktPriceView;
    private Button addCartButton;
    private Button shopButton;
    private Button collectionButton;
    private Button downloadButton;
    private Button shareButton;
    private RecyclerView attrsRecyclerView;
    private RecyclerView detailRecyclerView;
    private TextItemAdapter attrAdapter;
    private ImageBeanAdapter detailAdapter;

    /**
     * A value of 0 means no id extra was given, which makes requestGoodsInfo use the barcode
     * endpoint instead.
     */
    private int goodsId;
    private String barcode;
    /**
     * Original-size URLs of the carousel images, index-aligned with bigPics so a tap at position n
     * opens the same picture; null until setupImages runs.
     */
    private String[] pictureUrls;

    /**
     * Request codes passed to startActivityForResult for the login screen. Being final int fields
     * with constant initializers, they count as Java constant expressions, which lets
     * onActivityResult use them as case labels.
     */
    private final int valueOne = 1;
    private final int loginForCart = 2;
    private final int loginForFavorites = 3;
    private final int loginForAddCart = 4;
    private final int loginForBuyNow = 5;
    private final int valueSix = 6;
    private final int valueSeven = 7;
    private final int loginForCollection = 8;
    private final int valueNine = 9;
    private final int loginForDownload = 10;
    private final int valueEleven = 11;
    private final int valueTwelve = 1;


    /**
     * 调用友盟回调监听
     */
    private UMShareListener shareListener = new UMShareListener(){

        // The share outcome is reported to the user only by these toasts; shareBoardListener
        // attaches this listener to every share it starts.
        @Override
        public void onResult(SHARE_MEDIA platform) {
            CommonUtils.showToast("分享成功");

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            CommonUtils.showToast("分享失败");

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            CommonUtils.showToast("分享取消");

        }

        // Left empty, so nothing is shown when a share begins.
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    };

    /**
     * Runs after the user picks a platform on the board opened by shareGoods. It builds a web card
     * from the product's WAP URL, with the product name as title and the default image as
     * thumbnail, and shares it to the chosen platform.
     */
    private ShareBoardlistener shareBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {

            UMImage img = new UMImage(GoodsInfoActivity.this.activityContext,goods.getImgDefault());
            UMWeb web = new UMWeb(goods.getWapItemUrl());
            web.setTitle(goods.getGoodsName());//标题
            web.setThumb(img);  //缩略图
            web.setDescription("这件商品真不错");//描述
            new ShareAction(GoodsInfoActivity.this).setPlatform(share_media).setCallback(shareListener).withMedia(web).share();

        }
    };

    @Override
    protected void initViews() {
        titleView.setText("商品详情");
        backButton.setVisibility(View.VISIBLE);
        cartButton.setVisibility(View.VISIBLE);
        // A missing goodsId extra yields 0, which selects the barcode lookup in requestGoodsInfo.
        goodsId = getIntent().getIntExtra("goodsId", 0);
        barcode = getIntent().getStringExtra("barcode");
    }

    @Override
    protected View getContentView() {
        // Binding right after inflating means every view field is set before any server reply can
        // reach showGoodsInfo.
        View rootView = CommonUtils.inflateLayout(this, R.layout.aty_goods_info);
        bindContentViews(rootView);
        return rootView;
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.loadpage_empty);
    }

    @Override
    protected void bindContentViews(View rootView) {
        goodsNameView = (TextView) rootView.findViewById(R.id.tvGoodsName);
        goodsSnView = (TextView) rootView.findViewById(R.id.tvGoodsSn);
        barcodeView = (TextView) rootView.findViewById(R.id.tvBarcode);
        storeNumView = (TextView) rootView.findViewById(R.id.tvStoreNum);
        specView = (TextView) rootView.findViewById(R.id.tvShowSpec);
        salePriceView = (TextView) rootView.findViewById(R.id.tvSalePrice);
        mktPriceView = (TextView) rootView.findViewById(R.id.tvMktprice);
        imageScroll = (MyImgScroll) rootView.findViewById(R.id.ad);
        dotsLayout = (LinearLayout) rootView.findViewById(R.id.vb);

        attrsRecyclerView = (RecyclerView)rootView.findViewById(R.id.attrsRecyclerview);
        // Two-column grid of "name：value" strings; the adapter starts with no data and receives
        // the list in showGoodsInfo.
        GridLayoutManager layoutManager = new GridLayoutManager(activityContext, 2);
        attrsRecyclerView.setLayoutManager(layoutManager);
        attrAdapter = new TextItemAdapter(activityContext, null, false);
        attrsRecyclerView.setAdapter(attrAdapter);

        detailRecyclerView = (RecyclerView) rootView.findViewById(R.id.detailRecyclerview);
        // The detail list sits inside the page's own scrolling layout. Nested scrolling is off and
        // the layout manager below refuses vertical scrolling, so vertical drags are not consumed
        // by this list.
        detailRecyclerView.setHasFixedSize(true);
        detailRecyclerView.setNestedScrollingEnabled(false);
        detailAdapter = new ImageBeanAdapter(activityContext, null, false);
        // Tapping a detail image opens the viewer with a one-element array holding only that
        // image's original URL, and with no position extra.
        detailAdapter.setOnItemClickListener(new OnItemClickListener<ImageBean>() {
            @Override
            public void onItemClick(ViewHolder viewHolder, ImageBean data, int position) {
                Intent intent = new Intent(activityContext, PictureViewActivity.class);
                String url = data.getOriginalPic();
                String[] strings = {url};
                intent.putExtra("pics", strings);
                startActivity(intent);
            }
        });
        LinearLayoutManager detailLayoutManager = new LinearLayoutManager(activityContext){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        detailLayoutManager.setOrientation(LinearLayoutManager.VERTICAL); //设置为垂直布局，这也是默认的
        detailRecyclerView.setLayoutManager(detailLayoutManager);
        detailRecyclerView.setAdapter(detailAdapter);

        collectionButton = (Button) rootView.findViewById(R.id.btnCollection);
        downloadButton = (Button) rootView.findViewById(R.id.btnDownLoad);
        shareButton = (Button) rootView.findViewById(R.id.btnShare);
        addCartButton = (Button) rootView.findViewById(R.id.btnAddCart);
        shopButton = (Button) rootView.findViewById(R.id.btnShop);
        setClickListeners();
    }

    /**
     * All buttons share one handler, onClick, which tells them apart by view id; cartButton is the
     * title-bar cart icon.
     */
    private void setClickListeners() {
        collectionButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        addCartButton.setOnClickListener(this);
        shopButton.setOnClickListener(this);
        cartButton.setOnClickListener(this);
    }

    /**
     * A null goods ends the screen with a failure toast. Otherwise the labelled text fields are
     * filled, the market price is struck through, and the carousel and attribute grid are built.
     */
    private void showGoodsInfo() {
        if (goods == null) {
            CommonUtils.showToast(R.string.data_fail);
            finish();
            return;
        }

        images = goods.getImglist();

        goodsNameView.setText(goods.getGoodsName());
        goodsSnView.setText("编码：" + goods.getGoodsSn());
        barcodeView.setText("条形码：" + goods.getBarcode());
        storeNumView.setText("库存：" + goods.getStoreNum());
        specView.setText("规格：" + goods.getShowSpec());
        salePriceView.setText(CommonUtils.formatPrice(goods.getSalePrice()));
        mktPriceView.setText("￥" + CommonUtils.formatPrice(goods.getMktprice()));

        //中划线
        mktPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        //去除锯齿
        mktPriceView.getPaint().setAntiAlias(true);

        // The carousel height is set to the screen width, giving a square area; a screen 1080 px
        // wide gives a carousel 1080 px tall.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.height = new ScreenInfo(this).getWidth();
        imageScroll.setLayoutParams(layoutParams);

        // A tap opens the picture viewer at the tapped index with all carousel URLs; taps are
        // ignored while pictureUrls is still null.
        imageScroll.setOnSingleTouchListener(new MyImgScroll.OnSingleTouchListener() {
            @Override
            public void onSingleTouch(int position) {
                if (null == pictureUrls)
                    return;
                Intent intent = new Intent(GoodsInfoActivity.this, PictureViewActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("pics", pictureUrls);
                startActivity(intent);
            }
        });

        // This must run after images is reassigned above, because setupImages splits that list.
        setupImages();

        //显示规格
        attrs = goods.getAttrs();
        // Each attribute becomes one "name：value" line. If the list is null or empty, the grid
        // adapter is left untouched.
        if(attrs!=null && attrs.size()>0){
            List<String> attrStrs = new ArrayList<>();
            for(int i=0; i<attrs.size(); i++){
                attrStrs.add(attrs.get(i).getAttrName() + "：" + attrs.get(i).getInputValue());
            }
            attrAdapter.setNewData(attrStrs);
        }
    }

    @Override
    protected void loadData() {
        // The progress page shows first; with no network the error page replaces it and no request
        // is sent.
        showProgressPage();
        //检查网络
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }
        requestGoodsInfo();
    }

    /**
     * 请求商品详情
     */
    private void requestGoodsInfo() {
        // A nonzero goodsId selects the id endpoint. Otherwise the barcode is passed through
        // Uri.encode, which percent-encodes characters such as spaces or '&' so the barcode stays
        // a single query value.
        String url = "";
        if (goodsId != 0) {
            //商品详情
            url = "https://api.shop.example/api/product/getitembygoodsid?goodsId=" + goodsId;
        } else {
            //条形码获取商品详情
            url = "https://api.shop.example/api/product/getitembybarcode?barcode=" + Uri.encode(barcode);
        }

        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The content page is shown before the body is checked. An empty body, or
                        // a successful result whose data parses to null, shows the empty view,
                        // toasts and closes the screen. A result that is not successful shows the
                        // error page. Only a parsed product reaches showGoodsInfo.
                        showContentPage();
                        if (!TextUtils.isEmpty(response)) {
                            CommonUtils.logMessage("返回结果：" + response);
                            //转成对象
                            ResultData result = JsonParser.fromJson(response, ResultData.class);
                            if (result.isSuccess()) {
                                goods = JsonParser.fromJson(result.getData(), Goods.class);

                                if (goods != null) {
                                    showGoodsInfo();
                                } else {
                                    showEmptyView();
                                    CommonUtils.showToast("查询不到该商品！");
                                    finish();
                                }

                            } else {
                                showErrorPage();
                            }
                        } else {
                            showEmptyView();
                            CommonUtils.showToast("查询不到该商品！");
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any failure shows the error page and a data_fail toast. A 401 status
                        // also triggers a token refresh, but this request is not sent again here.
                        showErrorPage();
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 401) {    //授权过期
                                //刷新token
                                TokenRefresher.refreshToken(activityContext);
                            }
                        }

                        CommonUtils.showToast(R.string.data_fail);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                        return headers;
                    }
                };

        // Add the request to the RequestQueue.
        MyApplication.getApp().addToRequestQueue(stringRequest);
    }


    /**
     * Splits images by cType: 0 goes to the carousel, anything else to otherImages. For cTypes [0,
     * 1, 0], bigPics holds 2 entries, pictureUrls holds 2 URLs and the dots stay visible. For [0],
     * the dots are hidden. For an empty list, the whole carousel is hidden.
     */
    private void setupImages() {
        adViews = new ArrayList();
        otherImages.clear();
        bigPics.clear();

        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getcType() == 0) {
                bigPics.add(images.get(i));
            } else {
                otherImages.add(images.get(i));
            }
        }

        pictureUrls = new String[bigPics.size()];
        for (int i = 0; i < bigPics.size(); i++) {
            pictureUrls[i] = bigPics.get(i).getOriginalPic();
        }

        // The detail list receives every image, including the ones routed to the carousel.
        detailAdapter.setData(images);

        for (int i = 0; i < bigPics.size(); i++) {
            // Overwrites each carousel image's small-picture field with its big-picture URL; these
            // ImageBean objects are the same ones held in images.
            bigPics.get(i).setSmallPic(bigPics.get(i).getBigPic());
            // One blank ImageView per carousel image, so adViews and bigPics have the same length
            // when passed to start.
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            adViews.add(view);
        }

        if (bigPics.size() == 0) {
            imageScroll.setVisibility(View.GONE);
        } else {
            // The carousel starts at index 0, using the dot drawables for the focused and normal
            // indicators in dotsLayout.
            imageScroll.start(this, adViews, 0, dotsLayout, R.layout.item_ad_bottom,
                    R.id.ad_item_v, R.drawable.dot_focused, R.drawable.dot_normal, bigPics);
        }

        // With one image or none there is nothing to page between, so the dot indicator is hidden.
        if (bigPics.size() <= 1) {
            dotsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The button is disabled and a progress dialog shown until one of the two callbacks runs,
     * which prevents repeated taps from queueing duplicate requests. The body asks for one unit of
     * this product.
     */
    private void addToCart() {
        addCartButton.setEnabled(false);
        ProgressHelper.showProgress(activityContext);
        JSONObject obj = new JSONObject();
        // A JSONException from put is only printed, and the request is still sent with whatever
        // fields were added.
        try {
            obj.put("goodsId", goods.getGoodsId());
            obj.put("nums", 1);
            CommonUtils.logMessage(">>>" + obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.shop.example/api/order/addshoppingcart",
                obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommonUtils.logMessage("jsonObject>>>" + response.toString());
                addCartButton.setEnabled(true);
                ProgressHelper.dismissProgress();
                if (TextUtils.isEmpty(response.toString())) {
                    CommonUtils.showToast(R.string.data_fail);
                } else {
                    ResultData result = JsonParser.fromJson(response.toString(), ResultData.class);
                    // Only a successful result sends the cart broadcast. The server's message is
                    // toasted in both cases.
                    if (result.isSuccess()) {
                        sendBroadcast(new Intent("chotel.ACTION_CART"));
                    }
                    CommonUtils.showToast(result.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Each error path re-enables the button and closes the dialog; a 401 also starts a
                // token refresh, without sending this request again.
                addCartButton.setEnabled(true);
                ProgressHelper.dismissProgress();
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {    //授权过期
                        //刷新token
                        TokenRefresher.refreshToken(activityContext);
                    }
                }
                CommonUtils.showToast(R.string.add_cart_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        MyApplication.getApp().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * This method repeats the network check because onActivityResult calls it directly after a
     * login, bypassing the check in onClick.
     */
    private void addToFavorites() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        collectionButton.setEnabled(false);
        ProgressHelper.showProgress(activityContext);
        JSONObject obj = new JSONObject();
        try {
            obj.put("goodsId", goods.getGoodsId());
            CommonUtils.logMessage(">>>" + obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.shop.example/api/order/addfavorites",
                obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommonUtils.logMessage("jsonObject>>>" + response.toString());
                collectionButton.setEnabled(true);
                ProgressHelper.dismissProgress();
                if (TextUtils.isEmpty(response.toString())) {
                    CommonUtils.showToast(R.string.data_fail);
                } else {
                    ResultData result = JsonParser.fromJson(response.toString(), ResultData.class);
                    // Unlike addToCart, no broadcast is sent; only the server's message is shown.
                    CommonUtils.showToast(result.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                collectionButton.setEnabled(true);
                ProgressHelper.dismissProgress();
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {    //授权过期
                        //刷新token
                        TokenRefresher.refreshToken(activityContext);
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        MyApplication.getApp().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Builds a one-item order at quantity 1, so totalamount equals one unit's sale price. products
     * is created as an ArrayList, which is why the cast for putParcelableArrayList succeeds.
     */
    private void buyNow() {
        List<Goods> products = new ArrayList<Goods>();
        goods.setNums(1);
        products.add(goods);
        Intent intent = new Intent(activityContext, OrderSubmitActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("totalamount", goods.getSalePrice());
        intent.putExtra("orderMode", 0);
        bundle.putParcelableArrayList("products", (ArrayList<? extends Parcelable>) products);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens a share board limited to the two platforms in displaylist; the share itself is built
     * in shareBoardListener.
     */
    private void shareGoods() {
        //设置分享回调监听
        //分享到朋友圈,这个shareboardItem有朋友圈分享
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE};
        new ShareAction(GoodsInfoActivity.this).setDisplayList(displaylist)
                .setShareboardclickCallback(shareBoardListener)
                .open();

    }

    /**
     * Collects the original URLs of every image, whatever its cType, and hands them to ShareHelper
     * starting at index 0. An empty or null list only shows a toast.
     */
    private void downloadImages() {
        if (images == null || images.size() == 0) {
            CommonUtils.showToast("没有可下载图片");
            return;
        }
        String[] urls = new String[images.size()];
        for (int i = 0; i < images.size(); i++) {
            urls[i] = images.get(i).getOriginalPic();
        }
        ShareHelper shareHelper = new ShareHelper(this);
        shareHelper.shareImages(urls, 0);
    }

    /**
     * Only resultCode 1 is treated as a finished login. It then resumes favorites, opens the cart,
     * or opens the collection screen; any other request code does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (1 == resultCode) {
            switch (requestCode) {
                case loginForFavorites:
                    addToFavorites();
                    break;
                case loginForCart:
                    startActivity(new Intent(activityContext, CartActivity.class));
                    break;
                case loginForCollection:
                    startActivity(new Intent(this, CollectionActivity.class));
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Every button, including share, is blocked when offline, before any login check.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }

        switch (v.getId()) {
            case R.id.ibCart:
                // When logged out, each guarded action opens the login screen with its own request
                // code and stops here.
                if (!UserPrefs.isLoggedIn()) {
                    startActivityForResult(new Intent(activityContext, LoginActivity.class), loginForCart);
                    return;
                }
                startActivity(new Intent(activityContext, CartActivity.class));
                break;
            case R.id.btnCollection:
                if (!UserPrefs.isLoggedIn()) {
                    startActivityForResult(new Intent(activityContext, LoginActivity.class), loginForFavorites);
                    return;
                }
                addToFavorites();
                break;
            case R.id.btnShare:
                shareGoods();
                break;
            case R.id.btnDownLoad:
                if (!UserPrefs.isLoggedIn()) {
                    startActivityForResult(new Intent(activityContext, LoginActivity.class), loginForDownload);
                    return;
                }
                // From API 23 the storage permission is granted at runtime. When it is missing, it
                // is requested with code 1 and this handler does not download, so a later tap
                // performs the download.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 检查该权限是否已经获取
                    int permissionState = checkSelfPermission(WRITE_EXTERNAL_STORAGE);
                    // 权限是否已经 授权 GRANTED---授权  DINIED---拒绝
                    if (permissionState != PackageManager.PERMISSION_GRANTED) {
                        // 如果没有授予该权限，就去提示用户请求
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        downloadImages();
                    }

                } else {
                    // Below API 23 the permission is granted at install, so the download starts
                    // directly.
                    downloadImages();
                }
                break;
            case R.id.btnAddCart:
                if (!UserPrefs.isLoggedIn()) {
                    startActivityForResult(new Intent(activityContext, LoginActivity.class), loginForAddCart);
                    return;
                }
                addToCart();
                break;
            case R.id.btnShop:
                if (!UserPrefs.isLoggedIn()) {
                    startActivityForResult(new Intent(activityContext, LoginActivity.class), loginForBuyNow);
                    return;
                }
                buyNow();
                break;
        }
    }
}
