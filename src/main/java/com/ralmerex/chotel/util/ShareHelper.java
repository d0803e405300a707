/*
 * Downloads a batch of images through ImageDownloader, then either reports them saved or hands
 * them to a share screen of an external app. The download callbacks arrive on a pool thread, so
 * they only post a Message. The handler then dismisses the progress dialog, shows a toast or
 * launches the share intent, and calls the ShareCallback. Set the callback and description before
 * calling shareImages, since the handler reads them when the download finishes.
 */
package com.ralmerex.chotel.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片分享工具类
 * 
 */
public class ShareHelper {
	private ShareCallback listener;
	private Context context;

	private String savePath;
	private File saveDir;

	private int shareType;
	private String description;
	/**
	 * Filled by onSuccessWithUris before the ready message is sent, and read by the handler when
	 * it processes that message.
	 */
	private ArrayList<Uri> imageUris = null;

	public void setCallback(ShareCallback listener) {
		this.listener = listener;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public interface ShareCallback {
		void onComplete();
	}

	public ShareHelper(Context context) {
		this.context = context;
	}

	/**
	 * type 0 only saves; -1 and -2 pick the two share screens; any other nonzero value downloads
	 * the images and collects URIs but launches nothing.
	 */
	public void shareImages(String[] imageUrls, int type) { // 分享或下载多张图片
		shareType = type;

		ProgressHelper.showProgressWithMessage(type != 0 ? "分享图片中~" : "下载图片中~", context);

		// 保存路径
		savePath = Environment.getExternalStorageDirectory() + "/DCIM/Chotel/";
		saveDir = new File(savePath);
		// 创建文件夹
		if(!saveDir.exists()) {
			saveDir.mkdirs();
		}

		// 启动下载器下载图片
		new ImageDownloader(context, savePath, imageUrls, type, new ImageDownloader.DownloadCallback() {

			@Override
			public void onSuccess() {
				Message msg = new Message();
				msg.what = MSG_SAVED;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure() {
				// 操作失败 消息
				Message msg = new Message();
				msg.what = failedCode;
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccessWithUris(ArrayList<Uri> uris) {
				imageUris = uris;
				// 操作成功 消息
				Message msg = new Message();
				msg.what = readyCode;
				handler.sendMessage(msg);
			}

		}).start();
	}

	public static final int MSG_SAVED = 1;
	
	/**
	 * Private duplicates of MSG_FAILED and MSG_READY with the same values; because they are
	 * compile-time constants, they can serve as case labels.
	 */
	private final int failedCode = -1;
	public static final int MSG_FAILED = -1;
	
	private final int readyCode = -2;
	public static final int MSG_READY = -2;

	/**
	 * Created during construction with no Looper argument, so it binds to the constructing
	 * thread's Looper; ShareHelper must be built on a thread that has one, such as the main
	 * thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SAVED:
				// 保存完成
				ProgressHelper.dismissProgress();
				CommonUtils.showToast("图片已保存至" + savePath + "文件夹");

				if (listener != null) {
					listener.onComplete();
				}

				break;

			case failedCode:
				// 失败
				ProgressHelper.dismissProgress();
				// Only the toast differs by mode; the ShareCallback is not called on failure.
				if (shareType == 0) {
					CommonUtils.showToast("图片下载失败！");
				} else {
					CommonUtils.showToast("图片下载失败，无法转发");
				}

				break;

			case readyCode:
				// 分享准备完成
				ProgressHelper.dismissProgress();

				if (shareType == -1) { // 分享到微信
					shareToWeChat(imageUris);
				} else if (shareType == -2) { // 分享到朋友圈
					shareToTimeline(imageUris);
				}

				if (listener != null) {
					listener.onComplete();
				}

				break;
			}

			super.handleMessage(msg);
		};
	};

	/**
	 * 分享到朋友圈
	 * 
	 * @param uris
	 *            Uri集
	 */
	public void shareToTimeline(ArrayList<Uri> uris) {
		Intent shareIntent = new Intent();
		// Targets a hard-coded package and activity, so startActivity throws
		// ActivityNotFoundException if that app is not installed.
		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareToTimeLineUI");
		shareIntent.setComponent(comp);
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("image/*");
		// Kdescription is an extra key read by the receiving app, and it is set only here, not in
		// shareToWeChat.
		shareIntent.putExtra("Kdescription", description);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		context.startActivity(shareIntent);
	}

	/**
	 * 分享到微信好友
	 * 
	 * @param uris
	 *            Uri集
	 */
	public void shareToWeChat(ArrayList<Uri> uris) {
		Intent shareIntent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.tools.ShareImgUI");
		shareIntent.setComponent(comp);
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("image/*");
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		context.startActivity(shareIntent);
	}

	/**
	 * 分享文字
	 */
	public void shareText() {
		Intent it = new Intent();
		it.setAction(Intent.ACTION_SEND);
		it.setType("image/*,text/plain");
		it.putExtra(Intent.EXTRA_TEXT, "This is my text to send.");
		context.startActivity(it);
	}
}
