/*
 * Activity that shows the signed-in member's profile (avatar, nickname, sex, birthday, mobile) and
 * sends edits back through MemberService. loadData checks the network, builds a MemberService with
 * memberListener and loads the member; the callback stores the Member and fills the views. Sex and
 * birthday changes are written into that same Member and sent with updateMemberInfo, while
 * nickname and mobile open separate edit screens. A new avatar comes from the camera (with a
 * runtime permission check on 6.0+) or the gallery, is shrunk to a JPEG of at most 10 KB, saved to
 * external storage, Base64-encoded and uploaded. A receiver registered in initViews reloads the
 * member whenever the "czy.ACTION_USER_INFO" broadcast arrives, and onDestroy unregisters it.
 */
package com.ralmerex.chotel.member;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.bean.IndexInfo;
import com.ralmerex.chotel.bean.Member;
import com.ralmerex.chotel.model.ItemClickListener;
import com.ralmerex.chotel.myview.SelectDialogBuilder;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.DateUtil;
import com.ralmerex.chotel.util.ImageUtil;
import com.ralmerex.chotel.util.MemberService;
import com.ralmerex.chotel.util.ScreenInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	private ImageView avatarView;
	private TextView nickNameView, sexView, birthdayView,mobileView;
	private RelativeLayout avatarLayout, realNameLayout, sexLayout,
			birthdayLayout,mobileLayout;
	/**
	 * Null until memberListener delivers a result; the click handlers and the date listener change
	 * this object in place and send it back whole.
	 */
	private Member member;
	/**
	 * Only created in loadData after the network check passes, so it stays null if the first load
	 * found no connection.
	 */
	private MemberService memberManager;

	/**
	 * Used both as the camera permission request code and as the camera activity result code.
	 */
	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_CROP = 2;
	public static final int REQUEST_GALLERY = 3;
	private List<String> sexOptions, photoOptions;
	/**
	 * Built on the first birthday click using the date known then; later clicks reuse it, so it
	 * shows whatever date was last picked in it.
	 */
	private DatePickerDialog birthdayDialog;
	/**
	 * Filled by compressAndSaveAvatar just before the avatar is uploaded.
	 */
	private String avatarFileType, avatarBase64;
	/**
	 * A file Uri below Android 7.0, otherwise a MediaStore content Uri; passed to the camera as
	 * the output target.
	 */
	private Uri cameraUri;
	/**
	 * Set by openCamera before the camera starts, so that onActivityResult can find the photo; a
	 * gallery pick overwrites it with the resolved path.
	 */
	private String imagePath;
	/**
	 * Defaults to 18 and drops to 14 in bindContentViews on screens with a scaled density below 3.
	 */
	private int fontSize = 18;

	@Override
	protected void initViews() {
		titleView.setText("个人信息");
		// Registered here and unregistered in onDestroy.
		registerUserInfoReceiver();
	}

	@Override
	protected View getContentView() {
		// The inflated layout is bound before being returned, so the view fields are set before
		// any data arrives.
		View errorView = CommonUtils.inflateLayout(R.layout.aty_user_info);
		bindContentViews(errorView);
		return errorView;
	}

	@Override
	protected void bindContentViews(View view) {
		ScreenInfo screenInfo = new ScreenInfo(this);
		float density = screenInfo.getScaledDensity();
		if (density < 3.0f) {// 低密度屏幕使用较小字号
			fontSize = 14;
		}
		avatarView = (ImageView) view.findViewById(R.id.ivAvatar);
		nickNameView = (TextView) view.findViewById(R.id.tvRealName);
		sexView = (TextView) view.findViewById(R.id.tvSex);
		birthdayView = (TextView) view.findViewById(R.id.tvBirthday);
		mobileView = (TextView) view.findViewById(R.id.tvMobile);
	
		avatarLayout = (RelativeLayout) view.findViewById(R.id.rlAvatar);
		avatarLayout.setOnClickListener(this);
		realNameLayout = (RelativeLayout) view.findViewById(R.id.rlRealName);
		realNameLayout.setOnClickListener(this);
		sexLayout = (RelativeLayout) view.findViewById(R.id.rlSex);
		sexLayout.setOnClickListener(this);
		birthdayLayout = (RelativeLayout) view.findViewById(R.id.rlBirthday);
		birthdayLayout.setOnClickListener(this);
		mobileLayout = (RelativeLayout) view.findViewById(R.id.rlMobile);
		mobileLayout.setOnClickListener(this);
		// Used later to resolve gallery Uris to file paths and to read and apply image rotation.
		imageUtil = new ImageUtil();
		
		// Order matters: the avatar dialog treats position 0 as camera and any other position as
		// gallery.
		photoOptions = new ArrayList<String>();
		photoOptions.add("拍照");
		photoOptions.add("相册");
	}

	private void showUserInfo() {
		// The displayed text of the chosen option is stored directly as the member's sex.
		sexOptions = new ArrayList<String>();
		sexOptions.add("保密");
		sexOptions.add("男");
		sexOptions.add("女");
		if (member != null) {
			nickNameView.setText(member.getNickName());
			sexView.setText(member.getSex());
			birthdayView.setText(member.getBirthday());
			// An empty mobile number leaves whatever text the layout already shows.
			if (!TextUtils.isEmpty(member.getMobile())) {
				mobileView.setText(member.getMobile());
			}
			if (!TextUtils.isEmpty(member.getAvatar())) {
				// The launcher icon is shown while the avatar loads and if it fails to load.
				Glide.with(activityContext).load(member.getAvatar()).placeholder(R.mipmap.ic_launcher)
						.error(R.mipmap.ic_launcher).dontAnimate().into(avatarView);
			}
		}
	}

	private MemberService.MemberCallback memberListener = new MemberService.MemberCallback() {

		@Override
		public void onMemberInfoLoaded(Member member) {
			// The content page is shown before the member is stored and the views are filled.
			showContentPage();
			UserInfoActivity.this.member = member;
			showUserInfo();
		}

		@Override
		public void onFailure() {
			showErrorPage();
		}

		@Override
		public void onIndexInfoLoaded(IndexInfo indexInfo) {

		}
	};

	@Override
	protected void loadData() {
		// Without a connection the progress page is replaced by the error page and no service is
		// created.
		showProgressPage();
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(com.ralmerex.chotel.R.string.not_network);
			showErrorPage();
			return;
		}
		memberManager = new MemberService(activityContext);
		memberManager.setCallback(memberListener);
		// The result arrives asynchronously in memberListener.
		memberManager.loadMemberInfo();
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rlAvatar:
			final SelectDialogBuilder builder = new SelectDialogBuilder(
					activityContext).build().setTitle("请选择操作");
			builder.setItems(photoOptions);
			builder.setOnItemClickListener(new ItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					builder.dismiss();
					if (position == 0) {
						takePhoto();
					} else {
						// The picked image comes back in onActivityResult under REQUEST_GALLERY.
						Intent wrapperIntent = new Intent(Intent.ACTION_PICK);
						wrapperIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(wrapperIntent, REQUEST_GALLERY);
					}
				}
			});
			builder.show();
			break;
		case R.id.rlBirthday:// 生日设置
			String date;
			// The birthday must split on "-" into year, month and day numbers; for example
			// "1990-5-7" opens the picker at 1990, month index 4 (May, since DatePickerDialog
			// counts months from 0) and day 7.
			if (TextUtils.isEmpty(member.getBirthday())) {
				date = DateUtil.getToday();
			} else {
				date = member.getBirthday();
			}
			String[] dates = date.split("-");
			if (birthdayDialog == null) {
				birthdayDialog = new DatePickerDialog(activityContext,
						dateSetListener, Integer.valueOf(dates[0]),
						Integer.valueOf(dates[1]) - 1,
						Integer.valueOf(dates[2]));
			}
			birthdayDialog.show();
			break;
		case R.id.rlRealName:// 昵称
			Intent realNameIntent = new Intent(activityContext,
					EditNameActivity.class);
			Bundle bundle = new Bundle();
			// The member is passed as a Parcelable extra under the key "member".
			bundle.putParcelable("member", member);
			realNameIntent.putExtras(bundle);
			startActivity(realNameIntent);
			break;
		case R.id.rlSex:// 性别
			final SelectDialogBuilder sexBuilder = new SelectDialogBuilder(
					activityContext).build().setTitle("选择性别");
			sexBuilder.setItems(sexOptions);
			sexBuilder.setOnItemClickListener(new ItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					sexBuilder.dismiss();
					// The label updates at once, before the server replies to the update.
					sexView.setText(sexOptions.get(position));
					member.setSex(sexOptions.get(position));
					memberManager.updateMemberInfo(member);
				}
			});
			sexBuilder.show();
			break;
			case R.id.rlMobile:// 手机
				Intent mobileIntent = new Intent(activityContext,
						EditMobileActity.class);
				Bundle mobileBundle = new Bundle();
				mobileBundle.putParcelable("member", member);
				mobileIntent.putExtras(mobileBundle);
				startActivity(mobileIntent);
				break;
			

		default:
			break;
		}
	}

	/**
	 * 选择日期事件监听
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {// month:0~11
			// monthOfYear is 0-based, so 2000, 0, 9 becomes "2000-1-9", with no zero padding; this
			// is the same format the birthday click splits apart again.
			birthdayView.setText(year + "-" + (monthOfYear + 1) + "-"
					+ dayOfMonth);
			member.setBirthday(year + "-" + (monthOfYear + 1) + "-"
					+ dayOfMonth);
			memberManager.updateMemberInfo(member);
		}
	};

	// 广播接收用户信息变更信息
	private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Reloads only if loadData already created the service.
			if (action.equals("czy.ACTION_USER_INFO") && memberManager != null) {
				memberManager.loadMemberInfo();
			}
		}

	};

	@Override
	protected View getEmptyView() {
		return CommonUtils.inflateLayout(R.layout.loadpage_empty);
	}

	/**
	 * 6.0+ 拍照权限判断
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void takePhoto() {
		// On 6.0+ a missing camera permission is requested and the method returns; openCamera then
		// runs from onRequestPermissionsResult if the user grants it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.CAMERA },
						REQUEST_CAMERA);
				return;
			}
			openCamera();
		} else {
			openCamera();
		}
	}

	private ImageUtil imageUtil;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CAMERA:// 拍照
				
				// The camera wrote to the EXTRA_OUTPUT file, so the path saved by openCamera is
				// used and the returned intent is not read.
				handleImagePath(imagePath);
				
				break;
			case REQUEST_GALLERY:// 相册
				Uri uri = data.getData();
				// The gallery returns a content Uri, which ImageUtil turns into a file path for
				// BitmapFactory.
				imagePath = imageUtil.getPathFromUri(activityContext, uri);
				CommonUtils.logMessage("path>>>>" + imagePath);
				handleImagePath(imagePath);
				break;

			default:
				break;
			}

		}
	}

	public void handleImagePath(String imagePath) {
		// Needs mounted external storage, because compressAndSaveAvatar writes into the
		// /Chotel/myimg/ folder made here; any exception from it is only printed.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Toast.makeText(UserInfoActivity.this, "抱歉，內存卡不能用！",
					Toast.LENGTH_LONG).show();
			return;
		}
		// 创建文件夹
		File directory = new File(Environment.getExternalStorageDirectory()
				+ "/Chotel/myimg/");
		if (!directory.exists()) {
			directory.mkdirs();
		}
		try {
			compressAndSaveAvatar(imagePath);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取图片文件并转为base64
	 */
	public static String encodeFileToBase64(String imageFile) {

		// Reads the whole file in one read into a buffer sized by available(), then encodes it
		// with NO_WRAP, so the Base64 has no line breaks.
		byte[] imageByte = null;
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(imageFile);
			imageByte = new byte[inputStream.available()];
			inputStream.read(imageByte);
			inputStream.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return Base64.encodeToString(imageByte, Base64.NO_WRAP);
	}

	public Bitmap scaleBitmap(Bitmap bitmap, int targetWidth) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One factor is applied to both axes to keep the aspect ratio; for example 400x300 with a
		// target of 200 gives 0.5 and a 200x150 result.
		float scalWidth = ((float) targetWidth) / width;
		float scalHeight = scalWidth;
		Matrix matrix = new Matrix();
		matrix.postScale(scalWidth, scalHeight);
		Bitmap scalBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		// createBitmap hands back the input itself when the scale is 1 (a photo that samples to 200 px)
		if (scalBitmap != bitmap) {
			// The source is recycled only when a new bitmap was made.
			bitmap.recycle();
		}
		return scalBitmap;
	}

	/**
	 * 将图片压缩存到本地转base64
	 */
	public void compressAndSaveAvatar(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		CommonUtils.logMessage("w>>>>" + w);
		float ww = 200f;// 目标宽度
		// 缩放比。只用宽度进行计算
		int size = 1;
		
		// A width of at most 200 gives a sample size of 2; a wider image gets the smallest power
		// of two at or above w/200. For example w=1000 gives 5, log2 about 2.32, rounded up to 3,
		// so 8, and decodes about 125 px wide.
		if (w <= ww) {// 宽度不超过目标宽度时按2采样
			size = 2;
		} else {// 取不小于宽度比例的2的幂作为采样率
			double i = (double) w / (double) ww;
			size = (int) Math.pow(2, Math.ceil(Math.log(i) / Math.log(2)));
			CommonUtils.logMessage("size>>>>" + size);
		}
		newOpts.inSampleSize = size;// 设置缩放比例
		CommonUtils.logMessage("srcPath>>>>" + srcPath);
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		if (bitmap == null || bitmap.isRecycled()) {
			CommonUtils.showToast("该图片无法设置为头像");
			return;
		}
		int quality = 100;
		// A narrow image was first decoded at half size; if that half-size copy makes a JPEG under
		// 10 KB at quality 100, it is decoded again at full size.
		if (w <= 200) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			if (baos.toByteArray().length < 10 * 1024) {// 如果已经小于10K则不缩放重新读入
				size = 1;
				newOpts.inSampleSize = size;
				bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
			}
		}
		if (w > 200) {// 如果图片宽度大于200才缩放
			// After sampling, a wide image is scaled to exactly 200 px wide; the 125 px decode
			// from the example is scaled up by 1.6.
			bitmap = scaleBitmap(bitmap, 200);
		}

		// The rotation is applied after scaling, so the 200 px width refers to the stored
		// orientation.
		int degree = imageUtil.readDegree(srcPath);// 获取图片旋转角度
		bitmap = imageUtil.rotateBitmap(degree, bitmap);// 旋转图片
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (bitmap == null || bitmap.isRecycled()) {
			CommonUtils.showToast("该图片无法设置为头像");
			return;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 将图片原始尺寸压到100%到baos中
		// 超过10K时逐步降低质量重新压缩
		while (baos.toByteArray().length > 10 * 1024) {
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			quality -= 5;
		}
		// The preview shows the compressed bitmap before the upload is sent.
		avatarView.setImageBitmap(bitmap);// 压缩图片到10K后设置图片为头像
		try {
			Long timestamp = new Date().getTime();
			// The millisecond timestamp in the name gives each saved avatar its own file.
			String fileName = Environment.getExternalStorageDirectory()
					+ "/Chotel/myimg/" + timestamp + ".jpg";
			baos.writeTo(new FileOutputStream(fileName));
			CommonUtils.logMessage("fileName>>>>" + encodeFileToBase64(fileName));
			// The Base64 of the saved file, not of the bitmap in memory, becomes the avatar that
			// is uploaded.
			avatarBase64 = encodeFileToBase64(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.showToast("该图片无法设置为头像");
			return;
		} finally {
			try {
				baos.flush();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		avatarFileType = "jpg";
		// The member's avatar field is replaced with the Base64 data and the file type "jpg", and
		// the whole member is sent.
		member.setAvatar("");
		member.setAvatar(avatarBase64);
		member.setAvatarFiletype(avatarFileType);
		memberManager.updateMemberInfo(member);
	}

	/**
	 * 调用系统相机获取头像
	 */
	private void openCamera() {
		// 跳转到系统照相机
		File directory = new File(Environment.getExternalStorageDirectory()
				+ "/Chotel/");
		// The photo goes straight into /Chotel/, not the myimg folder that compressed avatars use.
		if (!directory.exists()) {
			directory.mkdirs();
		}
		Long timestamp = new Date().getTime();
		imagePath = Environment.getExternalStorageDirectory() + "/Chotel/"
				+ timestamp + ".jpg";
		avatarFileType = "jpg";

		File file = new File(imagePath);
		if (!file.exists()) {
			try {
				// The empty file is created before the camera starts so that a file Uri can point
				// at an existing file.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			// Android 7.0以下直接使用文件Uri
			cameraUri = Uri.fromFile(file);

		} else {
			ContentValues contentValues = new ContentValues(1);
			contentValues.put(MediaStore.Images.Media.DATA, imagePath);
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
		}
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

		// The result is handled in onActivityResult under REQUEST_CAMERA.
		startActivityForResult(cameraIntent, REQUEST_CAMERA);
	}

	/**
	 * 6.0+ 拍照权限结果处理
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CAMERA:
			// An empty grant array counts as a denial and only shows a toast.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				CommonUtils.showToast("操作失败，请在设置中打开拍照权限！");
			}
			break;
		default:
			// Other request codes go to the base class unchanged.
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	/**
	 * 返回时注销广播
	 */
	@Override
	public void onDestroy() {
		CommonUtils.logMessage(">>>广播注销");
		if (userInfoReceiver != null) {
			// 接收器未注册时忽略异常
			try {
				unregisterReceiver(userInfoReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Clearing the field makes any later call skip the unregister.
			userInfoReceiver = null;
		}
		super.onDestroy();
	}

	public void registerUserInfoReceiver() {
		IntentFilter filter = new IntentFilter();
		// The same action string that userInfoReceiver checks before it reloads the member.
		filter.addAction("czy.ACTION_USER_INFO");
		registerReceiver(userInfoReceiver, filter);
	}

}
