/*
 * Downloads a set of image URLs on a fixed pool with one thread per URL, writes each image into
 * DCIM/Chotel on external storage and asks the media scanner to index it. A shared finished
 * counter detects when the last task is done. The pool is then shut down, and the callback gets
 * onFailure if every URL failed, otherwise onSuccess in mode 0 or onSuccessWithUris with the saved
 * file URIs. Call start once after construction; the completion callbacks run on a pool thread.
 */
package com.ralmerex.chotel.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ImageDownloader {
	public static final int BUFFER_SIZE = 8 * 1024;
	private static String FILE_PREFIX = "CZY_IMG_";
	private ArrayList<Uri> savedUris;

	private ExecutorService threadPool;

	DownloadCallback listener;
	private String saveDir;
	private String[] urls;
	private int mode; // 0:存入本地，其他：转发

	private Context context;

	public ImageDownloader(Context context, String saveDir, String[] imageUrls, int shareType, DownloadCallback listener) {
		savedUris = new ArrayList<Uri>();
		this.saveDir = saveDir;
		urls = imageUrls;
		this.listener = listener;
		// One thread per URL; an empty array makes newFixedThreadPool throw
		// IllegalArgumentException, so callers need at least one URL.
		threadPool = Executors.newFixedThreadPool(urls.length);
		this.context = context;
		mode = shareType;
	}

	public void start() {
		// 保存路径
		File saveDirectory = new File(saveDir);
		// 创建文件夹
		if(!saveDirectory.exists()) {
			saveDirectory.mkdirs();
		}

		for(final String imageUrl : urls) {

			try {
				threadPool.execute(new Runnable() {
					public void run() {
						downloadImage(imageUrl);
					}
				});
			} catch(RejectedExecutionException rejectException) {
				rejectException.printStackTrace();
				CommonUtils.logMessage("thread pool rejected error");
				// A rejected submission reports onFailure immediately, and that URL is never
				// counted by onTaskFinished.
				listener.onFailure();
			} catch(Exception e) {
				e.printStackTrace();
				listener.onFailure();
			}
		}
	}

	/**
	 * Synchronized on the instance, so the pool threads download one at a time and fileIndex and
	 * failCount are changed by only one thread at a time.
	 */
	private synchronized void downloadImage(String url) {
		FileOutputStream fos = null;
		InputStream is = null;

		HttpURLConnection con = null;

		try {
			fileIndex++;

			// Takes everything from the last dot onward, so a URL without a dot throws here and is
			// counted as a failure; a .png URL is saved with a .jpg extension.
			String exName = url.substring(url.lastIndexOf("."));
			
			if (exName.equals(".png")) {
				exName = ".jpg";
			}
			
			if (exName.equals(".jpg")) {
				exName = ".jpg";
			}
			
			String fullPath = saveDir + "/" + FILE_PREFIX + fileIndex + exName;
			
			File appDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Chotel");  

	        if (!appDir.exists()) {  
	            appDir.mkdir();  
	        }  
			
			// Each file is named by the current millisecond plus the extension.
			String fileName = System.currentTimeMillis() + exName;
	        File file = new File(appDir, fileName);
			
			URL imageUrl = new URL(url);
			con = (HttpURLConnection) imageUrl.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(30000);
			 
		/* 表示通过get方式连接到服务器 响应200表示连接成功 */
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 获取服务器回送的流
				CommonUtils.logMessage(">>>>"+con.getContentLength());
				// A body of 1000 bytes or less, or one of unknown length (-1), is treated as a
				// missing image and counted as a failure.
				if (con.getContentLength() > 1000) {
					is = con.getInputStream();
					byte[] buffer = new byte[1024 * 4];
					int len = 0;
					fos = new FileOutputStream(file);
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fos.close();
					if (mode != 0) {
						savedUris.add(Uri.fromFile(file));
					}
					// 其次把文件插入到系统图库  
			          context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));  
				} else {
					failCount++;
					CommonUtils.logMessage("图片资源不存在,图片未保存！");
				}
			} else {
				failCount++;
				CommonUtils.logMessage("download " + url + " error");
			}
		} catch(Exception e) {
			failCount++;
			CommonUtils.logMessage("图片下载失败！");
			e.printStackTrace();
		} finally {
			// Runs for every outcome, so each URL that reached a thread counts once toward
			// finishedCount.
			onTaskFinished();

			if(con != null) {
				con.disconnect();
			}

			try {
				if(fos != null) {
					fos.close();
				}
			} catch(IOException e) {
				CommonUtils.logMessage("Error in downloadBitmap - " + e);
			}
		}
	}

	private static final String CACHE_PREFIX = "cache_";
	private int fileIndex;
	private int failCount;
	private int finishedCount = 0;
	private static Object lock = new Object();

	private static ExecutorService imageExecutor;
	private static ExecutorService ioExecutor;
	private static final ExecutorService placeholderExecutor = null;

	/**
	 * 创建缓存文件路径.
	 * 
	 * @param cacheDirDir
	 *            缓存文件目录.
	 * @param url
	 *            url地址字符串.
	 * @return 缓存文件路径，编码失败时返回null.
	 */
	public static String createFilePath(File cacheDirDir, String url) {
		try {
			// Strips '*' and URL-encodes the rest as UTF-8, so 'a/b' becomes cache_a%2Fb inside
			// the given directory.
			return cacheDirDir.getAbsolutePath() + File.separator
					+ CACHE_PREFIX + URLEncoder.encode(url.replace("*", ""), "UTF-8");
		} catch(UnsupportedEncodingException e) {
			CommonUtils.logMessage("createFilePath - " + e);
			return null;
		}
	}

	// 完成后的回调
	private void onTaskFinished() {
		// The lock is static, so onTaskFinished calls from all instances run one at a time. For
		// example, 3 URLs with 1 failure end in a success callback (with 2 URIs when mode is not
		// 0), while 3 failures end in onFailure.
		synchronized(lock) {
			finishedCount++;

			if(finishedCount == urls.length) {
				CommonUtils.logMessage("download finished total "
						+ finishedCount);
				CommonUtils.logMessage("download failed total " + failCount);

				threadPool.shutdownNow();

				if(failCount == urls.length) {
					listener.onFailure();
				} else {
					if (mode == 0) {
						listener.onSuccess();
					} else {
						listener.onSuccessWithUris(savedUris);
					}
				}
			}
		}
	}

	public void release() {

	}

	public interface DownloadCallback {
		public void onSuccess();

		public void onSuccessWithUris(ArrayList<Uri> uris);

		public void onFailure();
	}
}
