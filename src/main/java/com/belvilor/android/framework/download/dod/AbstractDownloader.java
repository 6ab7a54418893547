/*
 * Holds the shared state and progress reporting for video downloaders. Subclasses implement
 * download(), add the bytes they receive through append(), and call handleDownloadProgress with a
 * Timer that they cancel when they finish. Once a second the timer task notifies observers with
 * downloadSize against video.fileSize. It also works out a per-tick transfer in thousands of bytes
 * and now and then sends a "dspeed" analytics event. cancel() sets a volatile flag that both the
 * subclasses' loops and the timer task poll.
 */
package com.belvilor.android.framework.download.dod;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractDownloader {
    protected VideoResolu videoUrl;
    protected DownloadableVideo video;
    protected String downloadUrl;
    protected File downloadingFile;
    protected volatile long downloadSize = 0;
    protected volatile boolean isCanceled = false;
    private long mStartTime = 0;

    private int preDownLoadSize = 0;

    // 进度通知
    private int infoChange = 0;
    private int infoChangeSend = 0;

    public void cancel() {
        this.isCanceled = true;
    }

    public boolean isCanceled() {
        return this.isCanceled;
    }

    public abstract boolean download(String downUrl);

    /**
     * Synchronized because += on a volatile long is not atomic, and several task threads may
     * append at once.
     */
    protected synchronized void append(long size) {
        downloadSize += size;
    }

    /**
     * 处理进度通知和更新;
     */
    protected void handleDownloadProgress(Timer timer) {
        // Counters are reset so each scheduling starts a fresh throttle and speed sample.
        infoChange = 0;
        infoChangeSend = 0;
        preDownLoadSize = 0;
        mStartTime = System.currentTimeMillis();
        timer.schedule(new TimerTask() {
            public void run() {
				if (isCanceled) {
					// This cancels only the TimerTask; the owning Timer is cancelled by the
					// subclass.
					this.cancel();
					return;
				}

				infoChange++;

                LogUtil.d("----------------downloadSize: " + downloadSize);
				VideoDownloader.getInstance().notifyObservers(video, 1, downloadSize, video.fileSize);

                // Thousands of bytes, truncated to int.
                int currentDownLoadSize = (int) (downloadSize/1000);
                long currentTimeLong = (System.currentTimeMillis() - mStartTime)/1000;

                int speed = 0;
                // There is no previous sample on the first tick, or while under 1000 bytes, so
                // speed is 0.
                if (preDownLoadSize == 0) {
                    speed = 0;
                } else if ((currentDownLoadSize - preDownLoadSize) > 0) {
                    speed = currentDownLoadSize - preDownLoadSize;
                } else {
                    speed = preDownLoadSize - currentDownLoadSize;
                }
                // add speed log
                if (infoChangeSend < (infoChange/(video instanceof KeepVideo ? 10 : 30))) {
                    infoChangeSend += (video instanceof KeepVideo ? 1 : 3);
                    String h = videoUrl.playUrl == null ? "" : CommonUtil.getUrlHost(videoUrl.playUrl.url);
                    // mStartTime is reset every tick, so the divisor is usually 1 second; the zero
                    // guard avoids division by zero on a short interval.
                    Analytics.getInstance().event("dspeed", "wid:" + video.wid, "ft:" + videoUrl.resoluType, "seq:" + video.sequenceId, "speed:" + (speed / (currentTimeLong == 0 ? 1 : currentTimeLong)), "h:" + h);
                }
                preDownLoadSize = currentDownLoadSize;
                mStartTime = System.currentTimeMillis();
            }
        }, 1000, 1000);
    }
}
