/*
 * Downloads one URL from a video's URL list as a single stream, naming the file by wid plus that
 * URL's index in videoUrl.urls. download() skips the work when a finished file over 102400 bytes
 * already exists. Otherwise it writes a ".downloading" file through doDownload, then renames it on
 * success or deletes it on failure. doDownload sends an HTTP GET and logs a fetch event for
 * KeepVideo. It estimates the total size and seeds downloadSize. It then copies the body in
 * 4096-byte chunks until the end of the stream or a cancel, while the inherited timer reports
 * progress.
 */
package com.belvilor.android.framework.download.dod;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

/***
 * 单线程下载文件
 */
public class STDownloader extends AbstractDownloader {

    public STDownloader(DownloadableVideo video, VideoResolu videoUrl) {
        this.video = video;
        this.videoUrl = videoUrl;
    }

    @Override
    public boolean download(String downUrl) {
        this.downloadUrl = downUrl;

        //判断文件是否已经下载
        File file = new File(FileHelper.getDownloadingDir() + video.wid + "." + videoUrl.urls.indexOf(downUrl));
        if (file.exists()) {
            // Files of 102400 bytes (100 KB) or less count as failed downloads and are deleted.
            if (file.length() > 102400L) {
                long size = FileHelper.getVideoLength(video.wid, FileHelper.getDownloadingDir());
                video.fileSize = size;
				// Reports the segment as complete, with the same value as done and total.
				VideoDownloader.getInstance().notifyObservers(video, 1, size, size);
                return true;
            } else {//下载失败；
                file.delete();
            }
        }

        downloadingFile = new File(FileHelper.getDownloadingDir() + video.wid + "." + videoUrl.urls.indexOf(downUrl) + ".downloading");
        // A leftover partial file is deleted, so this downloader never resumes.
        if (downloadingFile.exists()) {
            downloadingFile.delete();
        }
        LogUtil.i("------------StartDownload wid: " + video.wid + ", url: " + downloadUrl);
        if (doDownload(downloadingFile)) {
            if (downloadingFile.exists()) {
                downloadingFile.renameTo(file);
            }
            LogUtil.i("------------downloaded, wid: " + video.wid + " url: " + downloadUrl);
            return true;
        } else {
            LogUtil.d("------------download failed, wid: " + video.wid + " url: " + downloadUrl);
            if (downloadingFile.exists()) {
                downloadingFile.delete();
            }
            return false;
        }
    }

    private boolean doDownload(File file) {
        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean downloadSuccessed = true;
        Timer timer = new Timer();
        try {
            videoUrl.retryable = true;
            URL url = new URL(downloadUrl);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(10 * 1000);
            http.setRequestMethod("GET");
            http.setRequestProperty("Connection", "Keep-Alive");
            // The Referer header is added only for play URLs that contain that host string.
            if (videoUrl.playUrl != null && videoUrl.playUrl.url.contains("wasu.cn")) {
                http.setRequestProperty("Referer", "http://www.wasu.cn/");
            }
            http.setUseCaches(false);
            http.connect();
            int responseCode = http.getResponseCode();
            if (video instanceof KeepVideo) {
                Analytics.getInstance().event("dfetch", "wid:" + video.wid, "seq:" + video.sequenceId, "ctag:" + video.ctag, "ft:" + videoUrl.resoluType, "pd:d",
                        "ru:" + videoUrl.resolu, "index:" + videoUrl.index, "finfo:" + responseCode, "r:" + (responseCode >= 200 && responseCode < 300 ? "1" : "0"));
            }
            int nFile = http.getContentLength();
            // The length must be known and positive, and the response must be 2xx; otherwise
            // status becomes 4.
            if (nFile > 0 && responseCode >= 200 && responseCode < 300) {
                inputStream = new BufferedInputStream(http.getInputStream());
                videoUrl.retryable = false;
                // 按分段数估算总大小
                video.fileSize = (long) nFile * videoUrl.urls.size();
                byte[] buffer = new byte[4096];
                outputStream = new FileOutputStream(file);
                int offset = 0;
                // Adds the length FileHelper reports for this wid in the downloading dir, so
                // progress covers the earlier segments too.
                append(FileHelper.getVideoLength(video.wid, FileHelper.getDownloadingDir()));//下载用
                if (!isCanceled) {
                	handleDownloadProgress(timer);
                }
                // Cancel is checked after each read, so a chunk already read may be dropped.
                while ((offset = inputStream.read(buffer)) != -1 && !isCanceled) {
                    outputStream.write(buffer, 0, offset);
                    append(offset);
                }
            } else {
                video.downloadStatus = 4;
                http.disconnect();
                // The finally block still runs: it cancels the unscheduled timer, and both streams
                // are null.
                return false;
            }
        } catch (IOException e) {
            LogUtil.e(e);
            // Setting the flag also stops the timer task and makes the result false.
            isCanceled = true;
            downloadSuccessed = false;
            video.downloadStatus = 0;
        } finally {
        	timer.cancel();
        	timer.purge();
        	
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LogUtil.e(e);
                // A failed close also fails the download.
                downloadSuccessed = false;
            }
        }
        if (downloadSuccessed) {
            // The same 102400-byte floor as in download() catches truncated bodies.
            if (file.exists() && file.length() < 102400L) {
                downloadSuccessed = false;
                file.delete();
            }
        }
        // A cancel always wins over a completed copy.
        if (!downloadSuccessed || isCanceled) {
            downloadSuccessed = false;
        }
        return downloadSuccessed;
    }
}
