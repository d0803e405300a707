/*
 * Runs the launch splash screen. A launch that only brings an existing task forward closes it;
 * otherwise it shows the layout, asks for storage permission and, when online, starts a version
 * check and loads the ad list side by side. VersionChecker reports back through the UpdateCallback
 * methods, and these either request an access token or enable the countdown. Ads appear as one
 * welcome image or as a gallery with dots, and a one-second timer counts down on the skip button
 * until MainActivity opens. A tap on an ad also opens that ad's target, and without ads
 * MainActivity opens after two seconds.
 */
package com.ralmerex.chotel;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidkun.com.versionupdatelibrary.entity.VersionUpdateConfig;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.adapter.AdvertisementAdapter;
import com.ralmerex.chotel.util.ActivityStack;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ImageLoader;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.util.VersionChecker;
import com.ralmerex.chotel.util.VersionChecker.UpdateCallback;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.LoginInfo;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.model.Advertisement;
import com.ralmerex.chotel.myview.PicGallery;
import com.ralmerex.chotel.product.GoodsInfoActivity;
import com.ralmerex.chotel.product.GoodsList2Activity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity implements UpdateCallback{

	/**
	 * Holds one dot view per ad, in gallery order; currentDot is the index of the highlighted one.
	 */
	private LinearLayout dotContainer;
	private PicGallery gallery;
	private AdvertisementAdapter galleryAdapter;
	private ImageView welcomeImage;
	private Button skipButton;
	private Context context;
	/**
	 * Filled by the ad list reply; the gallery click reads it by position, so it must line up with
	 * the adapter's list.
	 */
	private List<Advertisement> advertisements;
	private int currentDot;
	/**
	 * Seconds left, shown on the skip button: adCount * 3 for several ads (3 ads give 9) or 4 for
	 * a single ad.
	 */
	private int countdown;
	private int adCount;
	/**
	 * The countdown task only decreases countdown while this is true, so the splash holds its
	 * number until an update outcome or a token reply enables it.
	 */
	private boolean countdownEnabled;
	private boolean shouldContinue=true;
	/**
	 * Runs countdownTask; set to null once the countdown ends, which is why the click handlers
	 * test it before cancelling.
	 */
	private Timer timer = new Timer();
	/** Runs the delayed opening of MainActivity; onDestroy drops what it still holds. */
	private Handler handler = new Handler();
	/**
	 * Target and target type of the first ad, used when the single welcome image is tapped.
	 */
	private String adTarget;
	private int adTargetType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.logMessage(">>>oncreate...");
		context=this;
		ActivityStack.getInstance().push(this);
		start();
	}

	/**
	 * The update URL, version and force flag are kept here so the permission result for request
	 * code 2 can start the same download once access is granted; updateForce 0 means the update is
	 * optional.
	 */
	private String updateUrl;
	private String updateVersion;
	private int updateForce=0;

	protected void start() {
		// A launch that only brings the existing task to the front closes this duplicate instance
		if(((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0)){
			CommonUtils.logMessage("WelcomeActivity>>>finish");
			finish();
			shouldContinue=false;
			return ;
		}
		setContentView(R.layout.aty_welcome);
		initViews();
		requestStoragePermission();
		// Without a network the dialog is the only way on: no version check or ad load runs, so
		// nothing ever enables the countdown.
		if(!CommonUtils.isNetworkConnected()){
			showNetworkErrorDialog();
			return ;
		}
		new VersionChecker(context).checkUpdate();
		loadAdList();
	}

	/**
	 * The dialog cannot be cancelled, so one of its two buttons must be pressed; both finish the
	 * splash, and OK first opens the airplane mode settings screen.
	 */
	private void showNetworkErrorDialog() {
		View menuLayout = CommonUtils.inflateLayout(this, R.layout.subscri_prompt_dialog);
		TextView tvTitle=(TextView) menuLayout.findViewById(R.id.tvTitle);
		TextView tvContent=(TextView) menuLayout.findViewById(R.id.tvContent);
		tvTitle.setTextSize(16);
		tvTitle.setText("网络错误");
		tvContent.setTextSize(16);
		tvContent.setText(R.string.not_network);
		Button btnOk = (Button) menuLayout.findViewById(R.id.btnOk);
		btnOk.setText("去设置网络");
		Button btnCanl = (Button) menuLayout.findViewById(R.id.btnCanl);
		btnCanl.setText("退出");
		final Dialog dialog = new Dialog(context, R.style.SF_pressDialogCustom_1);
		dialog.setCancelable(false);
		dialog.show();
		// The width is set after show(), to 85% of the display: a 1080-pixel-wide display gives a
		// 918-pixel dialog.
		Display mDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams mParams = dialog.getWindow().getAttributes();
		mParams.width = (int) (mDisplay.getWidth() * 0.85);
		dialog.getWindow().setAttributes(mParams);
		dialog.getWindow().setContentView(menuLayout);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				Intent intent=new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				startActivity(intent);
				finish();
			}
		});

		menuLayout.findViewById(R.id.btnCanl).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Request code 1 is ignored by onRequestPermissionsResult, which only acts on code 2, so this
	 * request never changes the flow.
	 */
	@TargetApi(23)
	private void requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}	
	}

	protected void initViews() {
		welcomeImage=(ImageView) findViewById(R.id.ivWelcome);
		skipButton=(Button) findViewById(R.id.btnClose);
		// Hidden until the ad list reply has at least one ad.
		skipButton.setVisibility(View.GONE);
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling the timer stops the countdown task from opening MainActivity a second
				// time.
				if(timer!=null)
					timer.cancel();
				startActivity(new Intent(context,MainActivity.class));
				finish();
				overridePendingTransition(0,R.anim.base_slide_right_out);
			}
		});
		welcomeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(timer!=null)
					timer.cancel();
				startActivity(new Intent(context,MainActivity.class));
				finish();
				overridePendingTransition(0,R.anim.base_slide_right_out);
				// MainActivity is started first, so the target screen opens above it.
				if(TextUtils.isEmpty(adTarget)) return ;
				// Type 0 treats the target as a URL for the web preview, 1 as a category id for
				// the goods list with parent 0, and 3 as a goods id; for 1 and 3 the target must
				// parse as an integer. Other types open only MainActivity.
				switch (adTargetType) {
				case 0:
					startActivity(new Intent(context,WebPreviewActivity.class).putExtra("urlStr", adTarget));
					break;
				case 1:
					startActivity(new Intent(context,GoodsList2Activity.class).putExtra("pCateId", 0).putExtra("cate_id", Integer.valueOf(adTarget)));
					break;
				case 3:
					Intent intent=new Intent(context,GoodsInfoActivity.class);
					intent.putExtra("goodsId", Integer.valueOf(adTarget));
					startActivity(intent);
					break;
				}
			}
		});
	}

	/**
	 * Only called when the reply has more than one ad; adCount must already be set, because
	 * addDots inflates that many dots.
	 */
	private void initAdGallery() {
		dotContainer=(LinearLayout) findViewById(R.id.vb);
		gallery = (PicGallery) findViewById(R.id.pic_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		galleryAdapter=new AdvertisementAdapter(context);
		gallery.setAdapter(galleryAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// A null timer means the countdown has ended and MainActivity is already queued,
				// so the tap is ignored.
				if(timer==null) return;
				timer.cancel();
				startActivity(new Intent(context,MainActivity.class));
				finish();
				overridePendingTransition(0,R.anim.base_slide_right_out);
				if(TextUtils.isEmpty(advertisements.get(position).getTarget())) return ;
				switch (advertisements.get(position).getTargetType()) {
				case 0:
					startActivity(new Intent(context,WebPreviewActivity.class).putExtra("urlStr", advertisements.get(position).getTarget()));
					break;
				case 1:
					startActivity(new Intent(context,GoodsList2Activity.class).putExtra("pCateId", 0).putExtra("cate_id", Integer.valueOf(advertisements.get(position).getTarget())));
					break;
				case 3:
					CommonUtils.logMessage(">>>"+advertisements.get(position).getTarget());
					Intent intent=new Intent(context,GoodsInfoActivity.class);
					intent.putExtra("goodsId", Integer.valueOf(advertisements.get(position).getTarget()));
					startActivity(intent);
					break;
				}
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Moves the highlight from the old dot to the dot at the selected position, so dot
				// count and gallery position must match.
				dotContainer.getChildAt(currentDot).findViewById(R.id.ad_item_v).setBackgroundResource(R.drawable.dot_normal);
				dotContainer.getChildAt(position).findViewById(R.id.ad_item_v).setBackgroundResource(R.drawable.dot_focused);
				currentDot = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		galleryAdapter.setAdvertisements(advertisements);
		galleryAdapter.notifyDataSetChanged();
		dotContainer.setVisibility(View.VISIBLE);
		gallery.setVisibility(View.VISIBLE);
		addDots(dotContainer, R.layout.item_ad_bottom, R.id.ad_item_v, R.drawable.dot_focused, R.drawable.dot_normal);
	} 

	/**
	 * Appends adCount copies of the layout; a null container gets nothing.
	 */
	private void addDots(LinearLayout container, int layoutRes, int viewIdRes, int selectedRes, int unselectedRes) {
		if (null != container) {
			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i = 0; i < adCount; i++) {
				container.addView(inflater.inflate(layoutRes, null));
			}
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CommonUtils.logMessage(">>>权限服务");
		// Code 2 comes from onUpdateConfirmed. On grant, -1 is stored under "update", the download
		// starts, and an optional update goes on to the token or the countdown.
		if (requestCode == 2) {
            if ((grantResults.length > 0) && (grantResults[0]== PackageManager.PERMISSION_GRANTED)) {
				UserPrefs.putInt("update", -1);
                startUpdate(updateUrl,updateVersion);
				if(updateForce==0){
					if(TextUtils.isEmpty(UserPrefs.getAccessToken()))
						requestToken();
					else
						enableCountdown();
				}
            }else{
                CommonUtils.showToast("更新失败，请在设置中打开读写权限！");
				// Without the permission an optional update goes on as a cancelled one
				if(updateForce==0)
					onUpdateCancelled();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	public void onUpdateConfirmed(String url, int force,String versionName) {
		updateUrl=url;
		updateForce=force;
		updateVersion=versionName;
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}else{
				startUpdate(url,versionName);
				if(force==0){
					if(TextUtils.isEmpty(UserPrefs.getAccessToken()))
						requestToken();
					else
						enableCountdown();
				}
			}
		}else{
			startUpdate(url,versionName);
			if(force==0){
				if(TextUtils.isEmpty(UserPrefs.getAccessToken()))
					requestToken();
				else
					enableCountdown();
			}
		}
	}

	/**
	 * Sets up the version update library's shared config with this URL and version, plus a
	 * notification title and icons, then starts the download.
	 */
	private void startUpdate(String url,String versionName) {
		CommonUtils.logMessage(">>>启动服务");
		VersionUpdateConfig.getInstance().setContext(context)
				.setDownLoadURL(url)
				.setNewVersion(versionName)
				.setNotificationIconRes(R.drawable.app_icon)
				.setNotificationSmallIconRes(R.mipmap.ic_launcher_foreground)
				.setNotificationTitle("版本更新")
				.startDownLoad();
	}

	@Override
	public void onNoUpdate() {
		if(TextUtils.isEmpty(UserPrefs.getAccessToken()))
			requestToken();
		else
			enableCountdown();
	}

	@Override
	public void onUpdateCancelled() {
		if(TextUtils.isEmpty(UserPrefs.getAccessToken()))
			requestToken();
		else
			enableCountdown();
	}

	/**
	 * Ticks every second on the timer's thread and hands the work to the UI thread, since it
	 * changes views. For a single enabled ad it counts 3, 2, 1, 0; at 0 the label becomes plain
	 * "跳过" and MainActivity opens 500 ms later.
	 */
	TimerTask countdownTask=new TimerTask() {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(countdownEnabled){
						countdown--;
					}
					if(countdown<=0){
						skipButton.setText("跳过");
						timer.cancel();
						// With the timer nulled, later gallery taps are ignored and onDestroy
						// skips the cancel.
						timer=null;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								startActivity(new Intent(context,MainActivity.class));
								finish();
								overridePendingTransition(0, R.anim.base_slide_right_out);
							}
						}, 500);
					}else{
						skipButton.setText(countdown+"跳过");
					}
				}
			});
		}
	};

	/**
	 * Opens MainActivity after 2000 ms through the handler, which onDestroy clears.
	 */
	private void goToMainDelayed() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startActivity(new Intent(context,MainActivity.class));
				finish();
				overridePendingTransition(0, R.anim.base_slide_right_out);
			}
		}, 2000);
	}

	private void enableCountdown() {
		countdownEnabled=true;
	}

	/**
	 * The request is tagged with this activity, so cancelAll(this) in onDestroy drops a reply that
	 * has not arrived yet.
	 */
	private void loadAdList() {
		StringRequest request = new StringRequest("https://api.hotelshop.example/api/Index/AdList",
				new Response.Listener<String>() {
					public void onResponse(String response) {
						CommonUtils.logMessage(">>>成功...." + response);
						ResultData resultData=JsonParser.fromJson(response, ResultData.class);
						// A null result means the reply could not be parsed, which is handled like
						// a failed request.
						if (resultData==null) {
							goToMainDelayed();
							return ;
						}
						if(resultData.isSuccess()){
							advertisements=JsonParser.parseAdvertisementList(resultData.getData());
							if(advertisements==null||advertisements.size()<=0){
								goToMainDelayed();
							}else{
								// The first ad's image and target go to welcomeImage even when the
								// gallery is used.
								ImageLoader.loadImage(context,advertisements.get(0).getImageFile(),welcomeImage);
								adTarget=advertisements.get(0).getTarget();
								adTargetType=advertisements.get(0).getTargetType();
								skipButton.setVisibility(View.VISIBLE);
								adCount=advertisements.size();
								countdown=adCount * 3;
								// A single ad is shown as the welcome image, several in the gallery
								if(adCount==1){
									countdown=4;
									welcomeImage.setVisibility(View.VISIBLE);
								}else{
									initAdGallery();
								}
								skipButton.setText(countdown+"跳过");
								// The first tick comes after 1 s, then once per second. A
								// TimerTask can be scheduled only once, and this runs once for
								// each start().
								timer.schedule(countdownTask, 1000, 1000);
							}
						}else{
							goToMainDelayed();
						}
					}
				}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				goToMainDelayed();
			}
		});
		MyApplication.getInstance().addToRequestQueue(request, this);
	}

	/**
	 * POSTs client-credentials form fields, supplied through getParams, to the token endpoint. On
	 * success it stores both tokens, sets "isNew" to 1 and enables the countdown; any failure
	 * shows a toast and finishes the splash.
	 */
	private void requestToken() {
		StringRequest request = new StringRequest(Request.Method.POST, "https://api.hotelshop.example/token",
				new Response.Listener<String>() {
					public void onResponse(String response) {
						CommonUtils.logMessage(">>>成功....");
						LoginInfo loginInfo = JsonParser.fromJson(response, LoginInfo.class);
						if (loginInfo == null) {
							CommonUtils.logMessage(">>>null");
							CommonUtils.showToast(R.string.start_fail);
							finish();
							return;
						}
						if ("true".equals(loginInfo.getSuccess())) {
							UserPrefs.setAccessToken(loginInfo.getAccess_token());
							UserPrefs.setRefreshToken(loginInfo.getRefresh_token());
							UserPrefs.putInt("isNew", 1);
							enableCountdown();
						} else {
							if (!TextUtils.isEmpty(loginInfo.getMessage())) {
								CommonUtils.showToast(loginInfo.getMessage());
							} else {
								CommonUtils.showToast(R.string.start_fail);
							}
							finish();
							return;
						}
					}
				}, new Response.ErrorListener() {
			// The splash always finishes first; after that, a server body that is not empty goes
			// to showLoginError, and every other case shows start_fail.
			public void onErrorResponse(VolleyError error) {
				welcomeImage.setVisibility(View.GONE);
				finish();
				if (error==null) {
					CommonUtils.showToast(R.string.start_fail);
					return;
				}
				if (error.networkResponse==null) {
					CommonUtils.showToast(R.string.start_fail);
					return;
				}
				if (error.networkResponse.data==null) {
					CommonUtils.showToast(R.string.start_fail);
					return;
				}
				byte[] htmlBodyBytes = error.networkResponse.data;
				CommonUtils.logMessage("strMsg>>>"+error);
				// The body bytes are decoded with the platform's default charset.
				if (TextUtils.isEmpty(new String(htmlBodyBytes))) {
					CommonUtils.showToast(R.string.start_fail);
				}else {
					CommonUtils.logMessage("strMsg>>>"+new String(htmlBodyBytes));
	                JsonParser.showLoginError(new String(htmlBodyBytes));
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("grant_type", "client_credentials");
				params.put("client_id", "YOUR_CLIENT_ID");
				params.put("client_secret", "YOUR_CLIENT_SECRET");
				return params;
			}
		};
		MyApplication.getInstance().addToRequestQueue(request);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** A splash that is left opens nothing more: its countdown, delays and ad list reply stop. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer!=null)
			timer.cancel();
		handler.removeCallbacksAndMessages(null);
		MyApplication.getInstance().getRequestQueue().cancelAll(this);
	}
}
