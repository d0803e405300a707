/*
 * Downloads an update APK in the background, shows its progress in a notification, and installs it
 * only when its package name and signing certificates match the running app. A download starts
 * from onStartCommand with a "url" extra or from DownloadBinder.startDownload. showNotification
 * runs first, then downloadApk starts a DownloadTask thread that splits the file among three
 * DownloadThread workers. That thread polls the workers once a second and posts progress, failure
 * or cancel messages to the main-thread handler, which redraws the notification, installs the file
 * and stops the service. The volatile cancelled flag is shared by the binder, onDestroy, the
 * polling thread and the handler.
 */
package com.ralmerex.chotel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 版本更新
 */
public class DownloadUpdateService extends Service {
	private Context context = this;
	private String defaultTitle = "见央";
	private DownloadBinder binder = new DownloadBinder();

	/**
	 * Computed once at construction from the external storage root; downloadApk saves the APK here
	 * as jianyang.apk.
	 */
	public String downloadDir = Environment.getExternalStorageDirectory()+"/chotel/";

	private NotificationManager notificationManager;
	/**
	 * One id serves the progress updates, the cancel and the completion, so only one download
	 * notification exists at a time.
	 */
	private static final int NOTIFICATION_ID = 0;
	File apkFile;

	/**
	 * Written on the main thread from progress messages and read by getProgress; reset to 0 when a
	 * new download starts.
	 */
	private int downloadedSize;
	private NotificationCompat.Builder notificationBuilder;
	private Notification notification;
	
	/**
	 * Volatile because it is set from binder callers or onDestroy and read by the DownloadTask
	 * polling thread.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		CommonUtils.logMessage(".>>>>onCreate");
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it restarts the service after its process was
		// killed, so there is no URL to download.
		if (intent == null) {
			CommonUtils.showToast("更新失败");
			return 0;
		}
		// If the extra is missing, url is null, new URL throws in DownloadTask, and the -1 message
		// shows the failure toast and stops the service.
		String url = intent.getStringExtra("url");
		// The title is always defaultTitle; showNotification places it in the layout's fileName
		// view.
		binder.startDownload(defaultTitle, url);
		return super.onStartCommand(intent, flags, startId);
	}

	public class DownloadBinder extends Binder {
		public void startDownload(String fileName, String url) {
			// notificationBuilder is set in showNotification and cleared only when a download
			// fails, so a service instance runs one download at a time; calls meanwhile only
			// show the toast.
			if (notificationBuilder == null) {
				downloadedSize = 0;
				CommonUtils.logMessage(">>>创建通知");
				showNotification(fileName);
				downloadApk(url);
			}  else {
				CommonUtils.showToast("正在后台更新中，请稍后");
			}
		}
		
		/**
		 *	获取下载Size
		 */
		public int getProgress() {
			// Lags the workers by up to a second, since the handler updates it only when a
			// progress message arrives.
			return downloadedSize;
		}
		
		/**
		 *	取消下载
		 */
		public void cancelDownload(){
			cancelled = true;
		}
		
		/**
		 *	是否已经取消下载
		 */
		public boolean isCancelled(){
			return cancelled;
		}

		/**
		 * stopSelf leads to onDestroy, which calls this method again.
		 */
		public void stopDownload() {
			cancelled = true;
			binder.cancelDownload();
			// notification stays null until a download has started.
			if (notification != null)
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets the polling thread leave its loop within about a second and post 0, which removes
		// the notification.
		cancelled = true;
		if (notification != null)
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		binder.stopDownload();
	}

	/**
	 * Must run before downloadApk, because the handler's progress case dereferences
	 * notification.contentView.
	 */
	private void showNotification(String fileName) {
		CommonUtils.showToast("开始下载更新，请稍后");
		notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setContentTitle("开始下载").setTicker("开始下载").setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.store_appmgr_btn_icon_retry);
		// 构建通知对象
		notification = notificationBuilder.build();
		// Ongoing until the download ends; stopDownload and onDestroy switch it to auto-cancel.
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification_layout);

		contentView.setTextViewText(R.id.fileName, fileName);
		notification.contentView = contentView;

		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;

		// 特别注意：这个id对于每一个不同的下载任务应该是不同的，这样才能显示多个不同的下载任务。
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * 将文件分块交给多个线程下载，并每秒汇报一次已下载的大小
	 */
	class DownloadTask extends Thread {
		private String url;
		private int threadCount;
		private int blockSize;
		private String filePath;

		public DownloadTask(String url, int threadCount, String filePath) {
			this.url = url;
			this.threadCount = threadCount;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			com.ralmerex.chotel.util.DownloadThread[] threads = new com.ralmerex.chotel.util.DownloadThread[threadCount];

			try {
				URL fileUrl = new URL(url);
				URLConnection conn = fileUrl.openConnection();
				// getContentLength gives -1 when the server sends no length; without a size the
				// file cannot be split, so the update is refused.
				int fileSize = conn.getContentLength();

				if (fileSize <= 0) {
					CommonUtils.showToast("更新失败");
				} else {
					// Set before any worker starts or any progress message is sent, so the
					// handler's percentage always divides by the real size.
					totalSize = fileSize;
					// Rounds up so the blocks cover the whole file: 10 bytes over 3 threads gives
					// 10/3 = 3, remainder 1, so blockSize 4 and 3 × 4 = 12 ≥ 10.
					if (fileSize % threadCount == 0) {
						blockSize = fileSize / threadCount;
					} else {
						blockSize = fileSize / threadCount + 1;
					}
					CommonUtils.logMessage("fileSize:" + fileSize + "  blockSize:" + blockSize);

					File file = new File(filePath);
					// Workers get a 1-based block index and all write to the same File.
					for (int i = 0; i < threads.length; i++) {
						threads[i] = new com.ralmerex.chotel.util.DownloadThread(fileUrl, file, blockSize, (i + 1), threadCount,totalSize);
						threads[i].setName("Thread:" + i);
						threads[i].start();
					}

					boolean isFinished = false;
					// Shadows the service field; that field changes only through the handler.
					int downloadedSize = 0;
					// The last pass also posts a progress message, and when it carries the full
					// total the handler installs the APK.
					while (!isFinished && !cancelled) {
						isFinished = true;
						downloadedSize = 0;
						for (int i = 0; i < threads.length; i++) {
							downloadedSize += threads[i].getCompletedBytes();
							if (!threads[i].isFinished()) {
								isFinished = false;
							}
						}

						// what=3 is progress, -1 is failure and 0 a cancel. All are handled on
						// the main thread.
						Message message=new Message();
						message.what=3;
						message.getData().putLong("size", downloadedSize);
						handler.sendMessage(message);
						Thread.sleep(1000);
					}
					// A cancel takes the notification away; a block that failed leaves the
					// download short of its size, which is a failure.
					if (cancelled) {
						handler.sendEmptyMessage(0);
					} else if (downloadedSize != totalSize) {
						// For example, a worker that stopped early leaves the final sum below
						// totalSize.
						handler.sendMessage(handler.obtainMessage(-1));
					}
				}
			} catch (Exception e) {
				// Any exception, such as a null or malformed URL, an I/O error, or an interrupt
				// during sleep, is reported as a failure.
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(-1));
			}
		}
	}

	private void downloadApk(String url) {
		File downloadfile=new File(downloadDir);
		if (!downloadfile.exists()) {
			downloadfile.mkdir();
		}
		// The path is fixed, so each download targets the same file.
		apkPath=downloadDir+"jianyang.apk";

		CommonUtils.logMessage(">>>download file  path:"+apkPath);

		new DownloadTask(url, 3,apkPath).start();
	}

	/**
	 * Stays 0 until DownloadTask reads the content length.
	 */
	int totalSize=0;

	/**
	 * Created in a field initializer while the service is constructed on the main thread, so every
	 * message is handled there.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				CommonUtils.showToast("下载失败");
				notificationManager.cancel(NOTIFICATION_ID);
				// Clearing the builder lets a later startDownload begin a new download.
				notificationBuilder = null;
				stopSelf();
				break;
			case 0:
				notificationManager.cancel(NOTIFICATION_ID);
				break;
			case 3:
				// Progress messages that arrive after a cancel are dropped, so they cannot redraw
				// a notification that was removed.
				if (cancelled) break;
				long downloadedSize=msg.getData().getLong("size");
				DownloadUpdateService.this.downloadedSize=(int)downloadedSize;
				notification.contentView.setProgressBar(R.id.progress, totalSize, (int) downloadedSize,false);
				@SuppressWarnings("all")
				int rate = (int) (downloadedSize / (float) totalSize * 100);
				notification.contentView.setTextViewText(R.id.rate, rate + "%");
				if (downloadedSize == totalSize) {
					CommonUtils.showToast("下载完成");
					notification.flags = Notification.FLAG_AUTO_CANCEL; // 让该通知自动取消
					notification.defaults = Notification.DEFAULT_SOUND; // 设置为声音提示
					notification.contentView = null;
					Intent intent = new Intent(context, DownloadUpdateService.class);
					intent.putExtra("completed", "yes");
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notificationBuilder.setContentTitle("下载完成").setTicker("下载完成").setContentText("文件已下载完毕")
					.setContentIntent(contentIntent);
					// The notification is removed before the installer opens, and the service then
					// stops itself.
					notificationManager.cancel(NOTIFICATION_ID);
					installApk();
					stopSelf();// 停掉服务自身
				} else {
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
				break;
			default:
				break;
			}
		}
	};

	private String apkPath;

	private void installApk(){
		apkFile = new File(apkPath);
		// A file that fails the check is deleted and never offered to the installer.
		if (!isSignedLikeThisApp(apkFile)) {
			CommonUtils.showToast("更新失败");
			apkFile.delete();
			return;
		}
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Reads the APK's signatures without installing it and requires the same package name. The
	 * signatures are compared as sets, so order and duplicates do not matter, and any missing data
	 * counts as a mismatch.
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(own.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

  
}
