/*
 * Base for parsers that fill a VideoResolu with playable or downloadable URLs, with a shared
 * helper that reports each parse outcome as an analytics event.
 */
package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;

public abstract class AbstractParser {

	/**
	 * Implementations write their result into vr, mainly vr.urls, instead of returning it.
	 */
	public abstract void getVideoDownloadUrl(Video video, VideoResolu vr, boolean isPlay);

	/**
	 * 视频解析统计
	 */
	protected void analyticsParse(Video video, int result, String resolu, boolean isPlay, int type, long sequenceId, long parseTime, String host, int index){
		// Download parses of a ZeromVideo are not reported; every playback parse is.
		if(isPlay || !(video instanceof ZeromVideo)){
			Analytics.getInstance().event("pup", 
					"wid:" + video.wid, 
					"ft:" + type, 
					"ru:" + resolu, 
					"index:" + index, 
					"r:" +  result/**0:解析失败 1:解析成功 */, 
					"pd:" +  ((isPlay) ? "p" : "d"), 
					"seq:" + sequenceId, 
					"tm:" + parseTime, 
					"h:" +  host);
		}
	}
}
