/*
 * Shows the member's referral QR code and lets it be shared or saved. On start, loadShareInfo
 * fetches the share link, title, description and icon with a bearer token. On success it
 * overwrites the default fields and draws the QR code from the link. The share button opens a
 * share board for four platforms, and picking one builds a web card from those fields. A long
 * press on the code saves the bitmap to the gallery, asking for storage permission first on
 * Android 6.0 and later. A failed fetch shows a dialog whose confirm button closes the page.
 */
package com.ralmerex.chotel.member;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.Promotion;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.QrCodeUtil;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.HashMap;
import java.util.Map;

/**
 * 推广有礼页面
 *
 */

public class PromotionActivity extends TitleBarActivity implements View.OnClickListener {

    private ImageView qrImageView;//推广码
    /**
     * Stays null until a successful fetch has run generateQrCode. The save paths check it before
     * use, and a non-null bitmap also means qrCodeHelper has been created.
     */
    private Bitmap qrBitmap;//二维码的bitmap
    private QrCodeUtil qrCodeHelper;//二维码工具类
    //友盟分享url、友盟分享图标
    private String shareUrl, shareIconUrl;
    /**
     * The share card uses these defaults until loadShareInfo replaces them. If the button is
     * pressed before the fetch succeeds, they are shared with a null link and icon.
     */
    private String shareTitle = "示例注册邀请!";//分享标题
    private String shareDesc = "有做注册，就有好礼相送~";//分享描述
    private Button shareButton;//分享按钮


    @Override
    protected void initParams() {
        setContentView(R.layout.aty_promotion);
    }

    @Override
    protected void initData() {
        backButton.setVisibility(View.VISIBLE);
        titleView.setText("邀请有礼");
        qrImageView = (ImageView) findViewById(R.id.ivQRcode);
        shareButton = (Button) findViewById(R.id.btnShare);
        // The fetch starts as soon as the views are bound, so the QR code appears only after the
        // asynchronous response arrives.
        loadShareInfo();
    }

    @Override
    protected void initListener() {
        shareButton.setOnClickListener(this);
        //long click and save to gallery
        qrImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Android 6.0 之后添加运行时权限申请
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // Request code 1 is the value onRequestPermissionsResult matches to run the
                    // save once the user answers.
                    PromotionActivity.this.requestPermissions(permissions, 1);
                } else {
                    CommonUtils.logMessage(">>>>33333");
                    //save to gallery
                    if (qrBitmap != null) {
                        qrCodeHelper.saveToGallery(PromotionActivity.this, qrBitmap);
                    } else {
                        CommonUtils.showToast("图片异常，保存失败！");
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    /**
     * 生成二维码
     */
    protected void generateQrCode() {
        //二维码生成/保存类
        qrCodeHelper = new QrCodeUtil();
        // The QR code encodes shareUrl, the same link the share card uses. The second argument is
        // passed to QrCodeUtil as is.
        qrBitmap = qrCodeHelper.createQrCode(shareUrl, 10);
        qrImageView.setImageBitmap(qrBitmap);
    }

    /**
     * 获取分享信息
     */
    private void loadShareInfo() {
        //文本类型接口方式
        ProgressHelper.showProgress(activity);
        // No method argument is given, so Volley sends this request as GET.
        StringRequest loadShareInfoRequest = new StringRequest("https://api.hotelapp.example/api/other/getshareurl", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ProgressHelper.dismissProgress();
                if (TextUtils.isEmpty(response)) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
                ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                if (resultData == null) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
                if (resultData.isSuccess()) {
                    CommonUtils.logMessage("response>>>" + response);
                    // Data is converted only after isSuccess. Every share field is then replaced
                    // by the server values, which may include nulls.
                    Promotion promotion = JsonParser.convert(resultData.getData(), Promotion.class);
                    shareUrl = promotion.getUrl();
                    shareTitle = promotion.getShareTitle();//分享标题
                    shareDesc = promotion.getShareDesc();//分享描述
                    shareIconUrl = promotion.getShareIcon();//分享图标
                    // The QR code is drawn last, so the bitmap always matches the shareUrl just
                    // stored.
                    generateQrCode();
                } else {
                    CommonUtils.showToast(resultData.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                // A 401 starts a token refresh, but the failure dialog is still shown, so the page
                // closes either way once the user confirms.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(activity);
                }
                ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity).build()
                        .setTitle(CommonUtils.getString(R.string.data_fail))
                        .setOnConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                // With the cancel button hidden, the only choice is confirm, which finishes the
                // activity.
                builder.hideCancelButton();
                builder.show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(loadShareInfoRequest);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnShare) {
            this.showShareBoard();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, because the long press asked for a single
                // permission. An empty array counts as refused.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户允许改权限，0表示允许，-1表示拒绝 PERMISSION_GRANTED = 0， PERMISSION_DENIED = -1
                    if (qrBitmap != null) {
                        qrCodeHelper.saveToGallery(PromotionActivity.this, qrBitmap);
                    } else {
                        CommonUtils.showToast("图片异常，保存失败！");
                    }
                } else {
                    CommonUtils.showToast("二维码保存失败，请在下次一次操作中允许该权限！");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 把返回结果交给友盟处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the share SDK can finish share flows that came back through
        // another activity.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 底部分享面板
     */
    private void showShareBoard() {
        //友盟自带的面板
        SHARE_MEDIA[] media = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE};
        // The board only lists the platforms. The actual share is sent from shareBoardListener
        // once the user picks one.
        new ShareAction(this)
                .setDisplayList(media)
                .setShareboardclickCallback(shareBoardListener)
                .open();
    }

    //复制到剪贴板
    private void copyToClipboard(String url) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("url", url);
        clipboard.setPrimaryClip(clip);
        CommonUtils.showToast("推广码已复制到剪贴板！");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * 回调成功或失败都应该进入这个接口
     */
    private UMShareListener umShareListener = new UMShareListener() {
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

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }
    };

    //监听器
    private ShareBoardlistener shareBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            // The share fields are read at click time, so the card carries the latest
            // loadShareInfo result, or the defaults if none has arrived.
            UMImage thumb = new UMImage(activity, shareIconUrl);
            UMWeb web = new UMWeb(shareUrl);
            web.setTitle(shareTitle);//标题
            web.setThumb(thumb);  //缩略图
            web.setDescription(shareDesc);//描述
            // The chosen platform is used directly. Results go to umShareListener, which toasts
            // success, failure or cancel, and its onStart does nothing.
            new ShareAction(PromotionActivity.this)
                    .setPlatform(share_media)
                    .setCallback(umShareListener)
                    .withMedia(web)
                    .share();
        }
    };
}
