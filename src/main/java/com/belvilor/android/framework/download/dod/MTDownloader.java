/*
 * Downloads a video in byte segments with MTDownloadTask threads into a ".downloading" file. Each
 * thread's offset is kept in MTDownloadSplitterDao under the URL, so a later call can resume.
 * download() first runs downloadPrepare, which reads the content length, restores or resets the
 * saved offsets, sums them into downloadSize and sizes the blocks. It then presizes the file and
 * starts tasks for unfinished segments. Next it polls them about once a second, saving their
 * progress, and on completion renames the file to its final place. An error sets status 0 and
 * interrupts the tasks.
 */
package com.belvilor.android.framework.download.dod;

import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.dao.DaoManager;
import com.belvilor.android.framework.store.dao.MTDownloadSplitterDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.store.model.MTDownloadSplitter;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/***
 * 多线程下载文件
 */
public class MTDownloader extends AbstractDownloader {
	private static final int THREAD_SIZE = 1;
	/**
	 * Stays null when preparation fails; download() uses that to stop early.
	 */
	private MTDownloadTask[] threads;
	private File downloadFile;//下载完成的目标文件；
	/**
	 * Bytes per thread, rounded up.
	 */
	private long block = 0;
	/**
	 * Maps a 1-based thread id to the bytes that thread has done; update() writes to it while
	 * download() reads from it.
	 */
	private Map<Integer, Long> data = new ConcurrentHashMap<Integer, Long>();

	public MTDownloader(DownloadableVideo video, VideoResolu videoUrl) {
		this.video = video;
		this.videoUrl = videoUrl;
		// KeepVideo goes to the downloads dir, everything else to the offline dir.
		this.downloadFile = new File((video instanceof KeepVideo ? FileHelper.getRealDownloadsDir() : FileHelper.getOfflineDir()) + video.wid + ".0");
		this.downloadingFile = new File(FileHelper.getRealDownloadingDir() + video.wid + ".0" + ".downloading");
	}

	/**
	 * Synchronized so the map write and the DAO write of the whole map happen as one step.
	 */
	private synchronized void update(int threadId, long pos) {
		data.put(threadId, pos);
		
		DaoManager.getDao(MTDownloadSplitterDao.class).update(downloadUrl, data);
	}

	private void downloadPrepare() {
		try {
			URL url = new URL(downloadUrl);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setConnectTimeout(10 * 1000);
			http.setRequestMethod("GET");
			http.setRequestProperty("Connection", "Keep-Alive");
			http.setUseCaches(false);
			http.connect();
			int responseCode = http.getResponseCode();
			LogUtil.d("---------response code: " + responseCode + " url: " + downloadUrl);
			if (responseCode >= 200 && responseCode < 300) {
				// getContentLength gives -1 when the length is unknown, which falls into the
				// too-small branch below.
				video.fileSize = http.getContentLength();
				http.disconnect();
				if (video.fileSize <= 100 * 1024) {
					//文件太小，直接退出;
					video.fileSize = 0;
					video.downloadStatus = 4;
					return;
				}

				//开始多线程分段下载;
				List<MTDownloadSplitter> mtds = DaoManager.getDao(MTDownloadSplitterDao.class).getData(downloadUrl);
				// Saved offsets only mean something if the partial file is still there; otherwise
				// both are discarded.
				if (CommonUtil.isEmpty(mtds) || !downloadingFile.exists()) {
					DaoManager.getDao(MTDownloadSplitterDao.class).delete(downloadUrl);
					if (downloadingFile.exists()) {
						downloadingFile.delete();
					}
				} else {
					for (MTDownloadSplitter mtd : mtds) {
						data.put(mtd.threadId, mtd.downloadLength);
					}
				}

				this.threads = new MTDownloadTask[THREAD_SIZE];
				// If the saved row count does not match the thread count, every segment restarts
				// from 0.
				if (data.size() != threads.length) {
					data.clear();
					for (int i = 0; i < threads.length; i++) {
						data.put(i + 1, 0L);
					}
				}

				for (int i = 0; i < threads.length; i++) {
					// The resumed total seeds downloadSize so progress reports start from it.
					downloadSize += data.get(i + 1);
				}

				LogUtil.d("-------has download size: " + downloadSize);
				// Ceiling division: fileSize 1,000,001 over 2 threads gives 500,001; with 1 thread
				// block equals fileSize.
				block = (video.fileSize % threads.length) == 0 ? video.fileSize / threads.length : video.fileSize / threads.length + 1;
			} else {
				this.video.downloadStatus = 4;
				http.disconnect();
			}
		} catch (IOException e) {
			LogUtil.e(e);
			// IOException leaves fileSize unchanged; download() stops anyway since threads stay unset.
			this.video.downloadStatus = 0;
		}
	}

	@Override
	public boolean download(String downUrl) {
		downloadUrl = downUrl;

		// retryable stays true if preparation fails and is cleared only once tasks are about to
		// start.
		this.videoUrl.retryable = true;
		downloadPrepare();

		if (video.fileSize <= 0 || threads == null) {
		    LogUtil.d("--------download filesize 0: ");
			return false;
		}
		this.videoUrl.retryable = false;
		boolean downloadSuccessed = true;
		Timer timer = new Timer();
		try {
			// The file is sized to the full length before any task writes into it.
			RandomAccessFile saveFile = new RandomAccessFile(downloadingFile, "rw");
			try {
				saveFile.setLength(video.fileSize);
			} finally {
				saveFile.close();
			}
			URL url = new URL(downloadUrl);
			for (int i = 0; i < threads.length; i++) {
				long downLength = data.get(i + 1);
				// A task starts only for a segment that is not yet full.
				if (downLength < block && downloadSize < video.fileSize) {
					//该线程未完成下载时,继续下载
					threads[i] = new MTDownloadTask(this, url, downloadingFile, block, downLength, i + 1, video.fileSize);
					threads[i].start();
				} else {
					threads[i] = null;
				}
			}

			if (!isCanceled) {
			    handleDownloadProgress(timer);
			}

            // Rows are saved once here; update() rewrites them on later polls.
            List<MTDownloadSplitter> mtds = DaoManager.getDao(MTDownloadSplitterDao.class).getData(downloadUrl);
            if (CommonUtil.isEmpty(mtds)) {
                DaoManager.getDao(MTDownloadSplitterDao.class).save(downloadUrl, data, video.fileSize);
            }

			boolean notFinished = true;
			while (notFinished) {
				Thread.sleep(950);
				notFinished = false;
				for (MTDownloadTask thread : threads) {
					if (thread != null && !thread.isFinish()) {
						notFinished = true;
						// A task reports -1 or -2 through getDownLength as an error; it is turned
						// into an exception so it reaches the catch below.
						if (thread.getDownLength() == -1) {
							throw new IOException();
						}
						if (thread.getDownLength() == -2) {
							throw new SocketException();
						}
						update(thread.getThreadId(), thread.getDownLength());
					}
				}
			}

			if (downloadingFile.exists()) {
			    downloadingFile.renameTo(downloadFile);
			}
			// Saved offsets are dropped after a complete download, so a later call starts fresh.
			DaoManager.getDao(MTDownloadSplitterDao.class).delete(downloadUrl);
		} catch (IOException e) {
			// Setting the flag also stops the timer task at its next tick.
			isCanceled = true;
			downloadSuccessed = false;
			video.downloadStatus = 0;
			LogUtil.e(e);
			stopTasks();
		} catch (InterruptedException e) {
			isCanceled = true;
			downloadSuccessed = false;
			stopTasks();
		} finally {
		    timer.cancel();
		    timer.purge();
        }

        if (downloadSuccessed) {
            // A finished file under 102400 bytes counts as a failure and is removed.
            if (downloadFile.exists() && downloadFile.length() < 100 * 1024) {
                downloadSuccessed = false;
                downloadFile.delete();
                downloadingFile.delete();
            }
		}
		
		// A cancel during the download makes the result false even if every task finished.
		if (!downloadSuccessed || isCanceled) {
			downloadSuccessed = false;
		}
		return downloadSuccessed;
	}

	/**
	 * threads is non-null here, because download() returns before the try when it is null.
	 */
	private void stopTasks() {
		for (MTDownloadTask thread : threads) {
			if (thread != null) {
				thread.interrupt();
			}
		}
	}
}
