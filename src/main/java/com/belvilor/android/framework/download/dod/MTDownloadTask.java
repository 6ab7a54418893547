/*
 * Downloads one block of a file with an HTTP Range request and writes it at the same offset of a
 * shared file, adding each chunk to its MTDownloader's count. Blocks are numbered from 1, and the
 * starting downLength lets a block resume. After run, isFinish is true only if the whole block
 * arrived; otherwise getDownLength holds an error code.
 */
package com.belvilor.android.framework.download.dod;

import com.belvilor.android.framework.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

/***
 * 多线程下载中的一个线程：下载自己的一段，写到文件的对应位置
 */
public class MTDownloadTask extends Thread {
	private final MTDownloader downloader;
	private final URL url;
	private final File saveFile;
	private final long block;
	private final int threadId;
	private final long fileSize;
	/** 已下载的长度；出错时 SocketException 为 -2，其他为 -1 */
	private volatile long downLength;
	private volatile boolean finish = false;

	public MTDownloadTask(MTDownloader downloader, URL url, File saveFile, long block, long downLength, int threadId, long fileSize) {
		this.downloader = downloader;
		this.url = url;
		this.saveFile = saveFile;
		this.block = block;
		this.downLength = downLength;
		this.threadId = threadId;
		this.fileSize = fileSize;
	}

	@Override
	public void run() {
		long blockStart = block * (threadId - 1);
		long startPos = blockStart + downLength;
		// Example: block 102400, threadId 3, fileSize 300000 and downLength 1000 give blockStart
		// 204800, startPos 205800 and endPos 299999, because the last block is cut at the end of
		// the file.
		long endPos = Math.min(block * threadId, fileSize) - 1;
		try {
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setConnectTimeout(10 * 1000);
			http.setReadTimeout(10 * 1000);
			http.setRequestMethod("GET");
			http.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
			InputStream inputStream = http.getInputStream();
			RandomAccessFile threadFile = new RandomAccessFile(saveFile, "rw");
			try {
				threadFile.seek(startPos);
				byte[] buffer = new byte[4096];
				int offset;
				// Interruption or cancel ends the loop early, and the check below then treats the
				// short block as a failure.
				while (!isInterrupted() && !downloader.isCanceled() && (offset = inputStream.read(buffer)) != -1) {
					threadFile.write(buffer, 0, offset);
					downLength += offset;
					downloader.append(offset);
				}
			} finally {
				threadFile.close();
				inputStream.close();
			}
			// 停止或连接断开时这一段还没下完，按出错处理，进度留给续传
			if (blockStart + downLength <= endPos) {
				throw new IOException("thread " + threadId + " stopped at " + downLength);
			}
			finish = true;
		} catch (SocketException e) {
			LogUtil.e(e);
			downLength = -2;
		} catch (Exception e) {
			LogUtil.e(e);
			downLength = -1;
		}
	}

	public boolean isFinish() {
		return finish;
	}

	public long getDownLength() {
		return downLength;
	}

	public int getThreadId() {
		return threadId;
	}
}
