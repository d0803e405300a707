/*
 * Shows the about screen with the local version name, a QR code bitmap, a share board and an
 * update check. initData creates the VersionChecker before anything reads the version name, then
 * sizes and fills the QR view. That bitmap is used in two places: the share board uses it as the
 * thumbnail, and onDestroy recycles it. An update click calls checkUpdate, and the class
 * implements VersionChecker.UpdateCallback. A confirmed update stores the URL and description in
 * fields, so the download can start at once or after the storage permission result arrives.
 */
package com.ralmerex.chotel.member;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidkun.com.versionupdatelibrary.entity.VersionUpdateConfig;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.QrCodeUtil;
import com.ralmerex.chotel.util.ScreenInfo;
import com.ralmerex.chotel.util.VersionChecker;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class AboutActivity extends TitleBarActivity implements View.OnClickListener, VersionChecker.UpdateCallback {
    private QrCodeUtil qrCodeCreator;
    private ImageView qrCodeView;//二维码控件
    /**
     * Kept in a field so the share listener can use it as a thumbnail and onDestroy can free it;
     * set to null once recycled.
     */
    private Bitmap qrBitmap;
    private RelativeLayout updateLayout;
    private RelativeLayout helpLayout;
    private VersionChecker updateChecker;
    private TextView versionText;
    private String versionName; //本地版本号名称
    /**
     * Kept between onUpdateConfirmed and onRequestPermissionsResult, because the permission dialog
     * answers asynchronously and startDownload needs both values then.
     */
    private String apkUrl;
    private String updateDesc;
    private final String emptyText = "";
    @Override
    protected void initParams() {
        setContentView(R.layout.aty_about);
    }
    @Override
    protected void initData() {
        updateChecker = new VersionChecker(activity);
        versionName = updateChecker.getLocalVersionName();

        backButton.setVisibility(View.VISIBLE);
        titleView.setText("");

        qrCodeView = (ImageView) findViewById(R.id.ivQRcode);
        //设置二维码的大小
        LinearLayout.LayoutParams qrcodeParams=new  LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Integer math multiplies before dividing, so if getWidth returns 1080 the view becomes
        // 1080*2/5 = 432 pixels wide, and the next line makes it square.
        qrcodeParams.width= new ScreenInfo(this).getWidth()*2/5;
        qrcodeParams.height= qrcodeParams.width;
        qrCodeView.setLayoutParams(qrcodeParams);
        updateLayout = (RelativeLayout) findViewById(R.id.rlUpdate);
        helpLayout = (RelativeLayout) findViewById(R.id.rlUsedHelp);

        versionText = (TextView) findViewById(R.id.tvVersion);
        // When the name is null or empty the label keeps the text from its layout.
        if (!TextUtils.isEmpty(versionName)) {
            versionText.setText("" + versionName);
        }
        loadQrCode();
    }

    @Override
    protected void initListener() {
        updateLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(this);
    }
    //加载二维码
    protected void loadQrCode(){
        qrCodeCreator= new QrCodeUtil();
        qrBitmap = qrCodeCreator.createQrCode(emptyText, 0);
        qrCodeView.setImageBitmap(qrBitmap);
    }
    @Override
    protected void onDestroy() {
        // recycle releases the pixel memory at once; the isRecycled check avoids recycling twice.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        super.onDestroy();

    }
    //按钮事件监听
    @Override
    public void onClick(View v) {
        // Only the share button and the update row have cases; any other clicked view does nothing
        // here.
        switch (v.getId()){
            case R.id.ibShare:
                showShareBoard();
                break;
            case R.id.rlUpdate:
                updateChecker.checkUpdate();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK needs the activity result to finish and report a share that went through
        // another app.
        UMShareAPI.get(this).onActivityResult(requestCode,resultCode,data);
    }

    private void showShareBoard(){
        // Limits the share board to these four targets.
        SHARE_MEDIA[] shareMedia=new SHARE_MEDIA[]{
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE
        };

        // Opening the board only shows the choices; the share itself is built and sent in
        // shareBoardListener once a target is tapped.
        new ShareAction(this).setDisplayList(shareMedia)
                .setShareboardclickCallback(shareBoardListener)
                .open();
    }

    //分享事件监听
    private UMShareListener shareListener = new UMShareListener() {
        // Reports the outcome of the share sent from shareBoardListener: onStart does nothing, and
        // success, error and cancel each show a toast.
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            CommonUtils.showToast("");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            CommonUtils.showToast("");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            CommonUtils.showToast("");
        }
    };
    /**
     * Builds a web share when a target is tapped. The QR bitmap is the thumbnail if it still
     * exists, otherwise the drawable icon. shareTitle and shareContent supply the text.
     */
    private ShareBoardlistener shareBoardListener=new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            UMImage image = null;
            if(qrBitmap != null){
                image = new UMImage(AboutActivity.this, qrBitmap);
            }else{
                image = new UMImage(AboutActivity.this, R.drawable.icon_geren);
            }
            UMWeb web = new UMWeb("");
            web.setTitle(shareTitle);//标题
            web.setThumb(image);  //缩略图
            web.setDescription(shareContent);//描述

            // Sends only to the tapped platform and routes the outcome to shareListener.
            new ShareAction(AboutActivity.this)
                    .setPlatform(share_media)
                    .setCallback(shareListener)
                    .withMedia(web)
                    .share();
        }
    };

    /**
     * These are declared after the listener but are still set during construction, before any
     * click can make the listener read them.
     */
    private String shareTitle = "示例客户端下载";
    private String shareContent = "示例商户";

    @Override
    public void onUpdateConfirmed(String apkUrl, int size, String updateDesc) {
        this.apkUrl = apkUrl;
        this.updateDesc = updateDesc;
        // Runtime permission checks exist only from API 23; on older versions the manifest grant
        // is enough, so the download starts directly.
        if (Build.VERSION.SDK_INT >= 23) {
            int checkPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is matched in onRequestPermissionsResult, which starts the
                // download using the fields stored above.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1
                );
            } else {
                startDownload(apkUrl, updateDesc);
            }
        } else {
            startDownload(apkUrl, updateDesc);
        }
    }

    @Override
    public void onUpdateCancelled() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array, as when the dialog is interrupted, is treated like a
                // denial and shows the retry hint.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload(apkUrl, updateDesc);
                } else {
                    CommonUtils.showToast("更新失败，请在下次一次操作中允许该权限！");
                }
                break;
            default:
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startDownload(String apkUrl, String updateDesc) {
        CommonUtils.logMessage("");
        // Configures the library's shared config with the URL, uses the description as the
        // new-version text, sets the notification icons, and starts the download.
        VersionUpdateConfig.getInstance()
                .setContext(activity)
                .setDownLoadURL(apkUrl)
                .setNewVersion(updateDesc)
                .setNotificationIconRes(R.drawable.app_icon)
                .setNotificationSmallIconRes(R.mipmap.ic_launcher_foreground)
                .setNotificationTitle("")
                .startDownLoad();

    }

    @Override
    public void onNoUpdate() {
        CommonUtils.showToast("当前版本已经是最新版本");
    }
}
