/*
 * Shows a web page whose address comes from the urlStr intent extra in a WebView with JavaScript
 * and DOM storage on and caching off, using the page title as the screen title. initData
 * configures the view and loads the address, closing the screen when it is empty. initListener
 * installs clients that keep navigation inside the WebView, turn tel: links into a confirm dialog
 * that places a call, drive the progress bar and let Back step through page history. The url field
 * holds the latest intercepted address and is shared with the permission callback, which places
 * the call once CALL_PHONE is granted.
 */
package com.ralmerex.chotel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.util.CommonUtils;

public class WebPreviewActivity extends TitleBarActivity {
    private WebView webView;
    /**
     * Starts as the intent extra and is overwritten by every intercepted navigation; both call
     * paths dial whatever it holds.
     */
    private String url;
    private ProgressBar progressBar;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_web_preview);
    }



    @Override
    protected void initData() {


        backButton.setVisibility(View.VISIBLE);
        // The title bar's save button reloads the current page; the null check covers a tap before
        // webView is looked up.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(webView!=null){
                    webView.reload();
                }
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        // Together with LOAD_NO_CACHE below, this makes each load fetch the page afresh.
        webView.clearCache(true);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        url = getIntent().getStringExtra("urlStr");

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存
        // 隐藏webview滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // A missing or empty address shows a toast and closes the screen before anything is
        // loaded.
        if(TextUtils.isEmpty(url)){
            CommonUtils.showToast(R.string.data_fail);
            finish();
            return;
        }

        webView.loadUrl(url);

    }

    @Override
    protected void initListener() {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CommonUtils.logMessage("url>>>>"+url);
                // Recorded before branching, so a later permission grant dials this link.
                WebPreviewActivity.this.url = url;
                // tel: links open a confirm dialog and return true so the WebView does not try to
                // load them.
                if(url.startsWith("tel:")){

                    new ConfirmDialogBuilder(activity).build()
                            .setTitle("温馨提示")
                            .setContent("是否拨打该联系人电话"+url.replace("tel:",""))
                            .setConfirmText("拨打")
                            .setOnConfirmListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // From Android M on, CALL_PHONE must be granted at runtime;
                                    // request code 4 matches the case in
                                    // onRequestPermissionsResult.
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                                        if( checkSelfPermission(Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
                                            String[] permissions = {Manifest.permission.CALL_PHONE};
                                            requestPermissions(permissions,4);
                                        }else {
                                            // Uses the field rather than the callback parameter,
                                            // which holds the same tel: link set just before the
                                            // dialog opened.
                                            Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse(WebPreviewActivity.this.url));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }else {
                                        Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse(WebPreviewActivity.this.url));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }

                                }
                            }).show();
                    return true;
                }
                // Every other link is loaded into this same WebView, keeping browsing inside the
                // screen.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // A page without a title clears the title bar instead of leaving the previous
                // page's title.
                String title = view.getTitle();
                if(title==null){
                    title = "";
                }
                titleView.setText(title);
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Made visible on each update and hidden at 100, so it reappears for every new
                // page load.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                CommonUtils.logMessage("newProgress>>>"+newProgress);
                if(newProgress==100){
                    progressBar.setVisibility(View.GONE);
                }
            }

        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 返回键优先回退网页历史
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                // Returning false leaves Back to the activity once there is no page history left.
                return false;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CommonUtils.logMessage(">>>权限回调");
        switch (requestCode){
            case 4:
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        // Checks the permission again before dialing and asks again if it is still
                        // not granted.
                        if( checkSelfPermission(Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
                            String[] permissions1 = {Manifest.permission.CALL_PHONE};
                            requestPermissions(permissions1,4);
                        }else {
                            Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse(url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }else { //系统版本低于M时，不需要动态申请权限
                        Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }else {
                    CommonUtils.showToast(R.string.not_call_phone);
                }

                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
