/*
 * Downloads one byte range of a URL into a shared file. Each thread writes only its own range, at
 * that range's offset, through its own RandomAccessFile, so several threads over the same URL and
 * file don't overwrite each other. Other threads read progress through the volatile completedBytes
 * and finished fields, which only run writes. finished turns true once run ends, whether or not
 * the download succeeded.
 */
package com.ralmerex.chotel.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 分块下载线程：用Range请求下载文件的第blockNo块（从1开始），写入文件的对应位置
 */
public class DownloadThread extends Thread {
	private final URL url;
	private final File file;
	private final int blockSize;
	private final int blockNo;
	private final int threadCount;
	private final int totalSize;
	private volatile int completedBytes;
	private volatile boolean finished;

	public DownloadThread(URL url, File file, int blockSize, int blockNo, int threadCount, int totalSize) {
		this.url = url;
		this.file = file;
		this.blockSize = blockSize;
		this.blockNo = blockNo;
		this.threadCount = threadCount;
		this.totalSize = totalSize;
	}

	@Override
	public void run() {
		// blockNo counts from 1, so block 1 starts at 0. The long cast keeps a large block size
		// times the index from overflowing int.
		long start = (long) blockSize * (blockNo - 1);
		// 最后一块到文件末尾
		long end = blockNo == threadCount ? totalSize - 1 : Math.min(start + blockSize, totalSize) - 1;
		HttpURLConnection conn = null;
		RandomAccessFile raf = null;
		try {
			// Example with totalSize 10, threadCount 3 and blockSize 3: the blocks cover 0-2, 3-5
			// and 6-9, with the last one taking the remainder. A range past the end returns here
			// with no request made, and finally still marks the thread finished.
			if (start > end) {
				return;
			}
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			InputStream in = new BufferedInputStream(conn.getInputStream());
			// 服务器不支持Range时返回整个文件，跳到本块的开头
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && start > 0) {
				long skipped = 0;
				while (skipped < start) {
					// skip may move fewer bytes than asked, so the loop repeats until the block
					// start is reached or nothing more is skipped.
					long n = in.skip(start - skipped);
					if (n <= 0) break;
					skipped += n;
				}
			}
			raf = new RandomAccessFile(file, "rw");
			raf.seek(start);
			long remaining = end - start + 1;
			byte[] buffer = new byte[8192];
			int len;
			// Each read is capped at what is left of the range, so a reply longer than the range,
			// such as a whole file, never spills past the block end.
			while (remaining > 0 && (len = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
				raf.write(buffer, 0, len);
				remaining -= len;
				completedBytes += len;
			}
			in.close();
		} catch (Exception e) {
			CommonUtils.logMessage(getName() + " 下载失败: " + e);
		} finally {
			try {
				if (raf != null) raf.close();
			} catch (Exception ignored) {
			}
			if (conn != null) conn.disconnect();
			// 出错也标记结束，否则监视循环不会停止
			finished = true;
		}
	}

	/**
	 * 本线程已下载的字节数
	 */
	public int getCompletedBytes() {
		return completedBytes;
	}

	public boolean isFinished() {
		return finished;
	}
}
