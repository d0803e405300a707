/*
 * Hosts the app's four bottom tabs (hotel, category, cart, my) as fragments inside one content
 * area and switches between them from button taps, broadcasts or a login result. Every switch goes
 * through onClick, which maps a button to an index 0–3. The index is used for tabButtons,
 * fragmentMap and tabNames, so all three must keep the same order. The activity also registers the
 * device with JPush under an alias and tag, retrying after a timeout through messageHandler. It
 * listens for navigation broadcasts, starts the update download service once storage permission is
 * granted, and needs two back presses within two seconds to close every activity.
 */
package com.ralmerex.chotel;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.udesk.config.UdeskConfig;

import com.bumptech.glide.Glide;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.fragment.CategoryFragment;
import com.ralmerex.chotel.fragment.HotelFragment;
import com.ralmerex.chotel.fragment.ShopCartFragment;
import com.ralmerex.chotel.fragment.MyFragment;
import com.ralmerex.chotel.member.SetActivity;
import com.ralmerex.chotel.service.DownloadUpdateService;
import com.ralmerex.chotel.util.ActivityStack;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.util.VersionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TitleBarActivity implements View.OnClickListener,
VersionChecker.UpdateCallback{

	/**
	 * What the handler does on this message code: call JPush with the alias carried in msg.obj and
	 * the current tags set.
	 */
	private static final int MSG_SET_ALIAS = 1001;
	public static final String ACTION_MESSAGE_RECEIVED = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	private static final String STATE_FRAGMENT_SHOW = "STATE_FRAGMENT_SHOW";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_EXTRAS = "extras";
	public static final String EXTRA_TITLE = "title";
	/**
	 * Static, so the pending-exit flag lives on the class rather than the instance; the Timer in
	 * handleBackPress resets it from a background thread.
	 */
	private static Boolean exitPressed = false;
	private List<Button> tabButtons = new ArrayList<Button>();
	private Button hotelButton;
	private Button commodityButton;
	private Button cartButton;
	private Button myButton;
	private Button spareTabButton;
	private Button extraTabButton;
	private NavBroadcastReceiver navReceiver;
	/**
	 * Index of the tab whose fragment is on screen; it only changes in selectTab, after the
	 * fragment has been shown.
	 */
	private int currentTabIndex;
	private Set<String> tags;
	private final TagAliasCallback aliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int statusCode, String alias,
				Set<String> tags) {
			// Status 0 only logs; 6002, which the log treats as a timeout, re-queues the same
			// alias to messageHandler after 1000 * 60 = 60000 ms; any other code is logged and
			// dropped with no retry.
			switch (statusCode) {
			case 0:
				CommonUtils.logMessage("Set tag and alias success");
				break;
			case 6002:
				CommonUtils.logMessage("Failed to set alias and tags due to timeout. Try again after 60s.");
				messageHandler.sendMessageDelayed(
						messageHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
				break;
			default:
				CommonUtils.logMessage("Failed with errorCode = " + statusCode);
				break;
			}
		}

	};
	/**
	 * Created on the thread that builds the activity, so the delayed retry from aliasCallback runs
	 * the JPush call back on that thread.
	 */
	private final android.os.Handler messageHandler = new android.os.Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				CommonUtils.logMessage("Set alias in handler.");
				//存别名
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, tags, aliasCallback);
				break;
			default:
				CommonUtils.logMessage("Unhandled msg - " + msg.what);
			}
		}
	};

	@Override
	protected void initParams() {
		//极光推送
		registerActionReceiver();

		setContentView(R.layout.activity_main);
		if(savedState != null) {

			//检查更新
			VersionChecker versionChecker = new VersionChecker(activity);
			versionChecker.checkUpdate();
		}

		// The alias goes through the handler rather than straight to JPush, so the first attempt
		// and the 60-second retry follow the same path.
		setPushAlias();
	}

	/**
	 * 存别名：登录用户以其id为别名和标签，否则为"000"
	 */
	private void setPushAlias() {
		// A logged-in user registers with their id as both alias and single tag; everyone else
		// shares the alias and tag "000".
		if (!TextUtils.isEmpty(UserPrefs.getUserId())) {
			//存别名
			tags = new LinkedHashSet<String>();
			tags.add(UserPrefs.getUserId());
			messageHandler.sendMessage(messageHandler.obtainMessage(MSG_SET_ALIAS,UserPrefs.getUserId()));
			//用户身份进入UDesk
			String user_id = UserPrefs.getUserId();
			Map<String, String> map = new HashMap<String, String>();
			UdeskConfig.Builder builder = new UdeskConfig.Builder();
			builder.setDefualtUserInfo(map);
		}else{
			//存别名
			tags = new LinkedHashSet<String>();
			tags.add("000");
			messageHandler.sendMessage(messageHandler.obtainMessage(MSG_SET_ALIAS,"000"));
		}

	}

	@Override
	protected void initData() {
		//修改返回箭头默认为消失状态
		backButton.setVisibility(View.GONE);

		//设置
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				startActivity(new Intent(MainActivity.this, SetActivity.class));
			}
		});

		bindTabButtons();

		// selectedTab starts at 0, so on first display the hotel button is marked selected and the
		// title shows tabNames[0].
		selectedButton = tabButtons.get(selectedTab);
		selectedButton.setSelected(true);
		tabNames = CommonUtils.getStringArray(R.array.tab_names);//底部导航栏的文字
		titleView.setText(tabNames[selectedTab]);//设置顶栏标题

		fragmentManager = getSupportFragmentManager();
		// onSaveInstanceState keeps no fragments, so a restored screen makes its tabs again too
		initFragments();
	}


	@Override
	public void onClick(View v) {
		//当视图点击时，记录上个被点击的视图
		lastClickedView = v;

		// Any other view id leaves selectedTab unchanged, which the check below then treats as a
		// tap on the current tab.
		switch (v.getId()) {
			case R.id.btnHotel:
				selectedTab = 0;
				break;
			case R.id.btnCommodity:
				selectedTab = 1;
				break;
			case R.id.btnCart:
				selectedTab = 2;
				break;
			case R.id.btnStore:
				selectedTab = 3;
				break;
		}

		// 当点击的是当前页则直接返回
		if (currentTabIndex == selectedTab ) {
			return;
		}

		// The cart needs a login: LoginActivity starts with REQUEST_LOGIN, and the switch is
		// deferred to onActivityResult, which replays it with lastClickedView.
		if(selectedTab == 2 && !UserPrefs.isLoggedIn()){
			startActivityForResult(new Intent(this, LoginActivity.class),REQUEST_LOGIN);
		}else{
			selectTab(v);
		}

	}

	private View lastClickedView;
	private final int REQUEST_LOGIN = 2;//登录请求码
	private final int RESULT_LOGIN_OK = 1;//登录成功返回码
	private int selectedTab;
	private View selectedButton;//当前选中的按钮
	private String[] tabNames;//底部导航栏的文字数组

	/**
	 * 选中当前项
	 * @param target 当前按钮
	 */
	private void selectTab(View target) {
		// Only one tab button is in the selected state at a time: the previous one is cleared
		// before the new one is marked.
		selectedButton.setSelected(false);
		selectedButton = target;
		selectedButton.setSelected(true);

		titleView.setText(tabNames[selectedTab]);

		//选择我的项，顶栏的布局的显示和隐藏
		if(selectedTab == 3){
			titleLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.my_titlebar));
			saveButton.setText("设置");
			saveButton.setBackgroundColor(ContextCompat.getColor(this,R.color.my_titlebar));
			saveButton.setTextColor(ContextCompat.getColor(this,R.color.white));
			titleView.setTextColor(ContextCompat.getColor(this,R.color.white));
			saveButton.setVisibility(View.VISIBLE);
		}else{
			titleLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
			titleView.setTextColor(ContextCompat.getColor(this,R.color.txt_title));
			saveButton.setVisibility(View.GONE);
		}

		//隐藏之前的Tab，显示当前选中的Tab
		Fragment to = fragmentMap.get(selectedTab);
		showFragment(to);
		currentTabIndex = selectedTab;
	}

	private void bindTabButtons() {
		commodityButton = (Button) findViewById(R.id.btnCommodity);
		myButton = (Button) findViewById(R.id.btnStore);
		cartButton = (Button) findViewById(R.id.btnCart);
		hotelButton = (Button) findViewById(R.id.btnHotel);

		commodityButton.setOnClickListener(this);
		myButton.setOnClickListener(this);
		cartButton.setOnClickListener(this);
		hotelButton.setOnClickListener(this);

		// Added in index order 0 hotel, 1 commodity, 2 cart, 3 my, matching the ids in onClick and
		// the keys in initFragments.
		tabButtons.add(hotelButton);
		tabButtons.add(commodityButton);
		tabButtons.add(cartButton);
		tabButtons.add(myButton);
	}

	@Override
	protected void onDestroy() {
		CommonUtils.logMessage(">>>>>执行了关闭");

		UserPrefs.removeKey("update");

		// Pairs with registerReceiver in registerActionReceiver; both must stay in the same
		// lifecycle pair or unregistering will fail.
		unregisterReceiver(navReceiver);
		// Frees the image memory cache held by Glide when the main screen goes away.
		Glide.get(this).clearMemory();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				handleBackPress();
				break;
		}
		// The return value is false whatever key was pressed.
		return false;
	}

	/**
	 * 退出应用
	 */
	private void handleBackPress() {
		// First press shows the exit toast and opens a 2000 ms window; a second press inside it
		// finishes every activity on ActivityStack, and a press after the timer has reset the flag
		// starts over.
		if (!exitPressed) {
			exitPressed = true;
			CommonUtils.showToast(R.string.exit_app);
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					exitPressed = false;
				}
			}, 2000);
		} else {
			ActivityStack.getInstance().finishAll();
		}
	}

	/**
	 * 初始化JPush
	 */
	private void initPush() {
		JPushInterface.init(getApplicationContext());
	}

	public void registerActionReceiver() {
		//极光推送
		initPush();

		navReceiver = new NavBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		// The high priority only affects the order among receivers of ordered broadcasts for these
		// actions.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		//推送用途
		filter.addAction(ACTION_MESSAGE_RECEIVED);
		//底部导航栏右上角数字显示
		filter.addAction("czy.ACTION_MSG_COUNT");
		//设置用途
		filter.addAction("czy.ACTION_SET_JIGUANG_SDK");
		//回首页
		filter.addAction("czy.ACTION_BACK_HOME");
		//底部Tab跳转
		filter.addAction("czy.ACTION_BACK_CATERY");
		registerReceiver(navReceiver, filter);
	}

	// 接收回首页、切换Tab的广播
	public class NavBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			CommonUtils.logMessage(">>>>收到通知广播");
			// Navigation actions reuse onClick, so the same-tab check and the cart login check
			// apply to broadcasts as well; actions registered but not handled here are ignored.
			if (action.equals("czy.ACTION_BACK_HOME")) {

				onClick(hotelButton);

			}else if (action.equals("czy.ACTION_BACK_CATERY")) {
				onClick(commodityButton);

			}else if (action.equals("czy.ACTION_SET_JIGUANG_SDK")) {
				// Re-runs alias registration so JPush follows the current login state.
				setPushAlias();
			}

		}
	}

	@Override
	public void onUpdateConfirmed(String url, int version, String message) {

		//URL
		downloadUrl = url;
		// From API 23 writing external storage needs a runtime grant; below that, or when already
		// granted, the download service starts at once with the URL extra.
		if (Build.VERSION.SDK_INT >= 23) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				//Android中针对6.0新增了动态权限验证
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			} else {
				CommonUtils.logMessage(">>>启动服务");
				Intent intent = new Intent(this, DownloadUpdateService.class);
				intent.putExtra("url", url);
				startService(intent);
			}
		} else {
			CommonUtils.logMessage(">>>启动服务");
			Intent intent = new Intent(this, DownloadUpdateService.class);
			intent.putExtra("url", url);
			startService(intent);
		}

	}

	private String downloadUrl;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 1 is the one used by onUpdateConfirmed; an empty result array, as when
			// the dialog is cancelled, counts as denied.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					CommonUtils.logMessage(">>>启动服务");
					Intent intent = new Intent(this, DownloadUpdateService.class);
					intent.putExtra("url", downloadUrl);
					startService(intent);
				} else {
					CommonUtils.showToast("更新失败，请在设置中打开读写权限！");
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onNoUpdate() {

	}

	@Override
	public void onUpdateCancelled() {

	}



	private FragmentManager fragmentManager;
	/**
	 * Starts as an empty placeholder so the first hide() call has a target before any tab fragment
	 * has been shown.
	 */
	private Fragment currentFragment = new Fragment();

	private HotelFragment hotelFragment;
	private CategoryFragment commodityFragment;
	private ShopCartFragment shopCartFragment;
	private MyFragment myFragment;
	private Map<Integer, Fragment> fragmentMap = new HashMap<Integer, Fragment>();

	/**显示选项卡页面*/
	private void showFragment(Fragment to) {
		// The transaction is begun before the null check, so a null fragment leaves an uncommitted
		// transaction that is simply dropped.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 当fragment为空则直接返回
		if (to == null)
			return;
		// The first visit adds the fragment with its class name as tag; later visits only hide and
		// show, so each tab's fragment keeps its views and state between switches.
		if (!to.isAdded()) { //判断选中的Tab没有显示过，Add到布局函数
			transaction
					.hide(currentFragment)
					.add(R.id.content, to, to.getClass().getName());

		} else {
			transaction
					.hide(currentFragment)
					.show(to);

		}
		currentFragment = to;//当前选中的Fragment
		// commitAllowingStateLoss lets switches triggered by broadcasts or a login result go
		// through even after the activity state has been saved.
		transaction.commitAllowingStateLoss();
	}

	//初始化Fragment
	private void initFragments() {
		//类别Fragment
		commodityFragment = new CategoryFragment();
		hotelFragment = new HotelFragment();
		// The hotel fragment is given the activity's support FragmentManager; fragmentManager must
		// therefore be assigned before this method runs, as initData does.
		hotelFragment.setFragmentManager(fragmentManager);
		myFragment = new MyFragment();
		shopCartFragment = new ShopCartFragment();

		fragmentMap.put(0, hotelFragment);
		fragmentMap.put(1, commodityFragment);
		fragmentMap.put(2, shopCartFragment);
		fragmentMap.put(3, myFragment);

		//默认显示第一个Fragment
		showFragment(hotelFragment);
	}

	@Override
	public void onResume() {
		// JPush is told of resume before the base class and of pause before the base class, one
		// call for each lifecycle event.
		JPushInterface.onResume(this);
		super.onResume();
	}
	@Override
	public void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	// 不调用super，不保存页面状态
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * 登录返回
	 * @param requestCode 请求码
	 * @param resultCode  返回码
	 * @param data        返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_LOGIN and RESULT_LOGIN_OK are fields of this class, so LoginActivity must return
		// result code 1 for the tab switch to happen.
		super.onActivityResult(requestCode, resultCode, data);
		// 根据上面发送过去的请求码来区别
		switch (requestCode) {
			case REQUEST_LOGIN:
				if (RESULT_LOGIN_OK == resultCode) {
					//登录成功后切换到之前点击的Tab
					selectTab(lastClickedView);
				}
				break;
			default:
				break;
		}
	}
}
