/*
 * Builds a single URL for links that need no script by appending a path suffix chosen from the
 * requested resolution to the play URL, then reports success or failure.
 */
package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.util.ArrayList;

public class ThirdCdnParser extends AbstractParser {

	@Override
	public void getVideoDownloadUrl(Video video, VideoResolu vr, boolean isPlay) {
		vr.resoluType = vr.playUrl.type;
		vr.urls = new ArrayList<String>(1);
		if(!StringUtil.isNull(vr.playUrl.url)){
			// For example, url ".../v" with resolu "high" gives ".../v/hd" and "super" gives
			// ".../v/fd"; NORMAL and any unknown value fall through to "/sd".
			if(VideoResolu.LOW.equals(vr.resolu)){
				vr.urls.add(vr.playUrl.url + "/normal");
			}else if(VideoResolu.HIGH.equals(vr.resolu)){
				vr.urls.add(vr.playUrl.url + "/hd");
			}else if(VideoResolu.SUPER.equals(vr.resolu)){
				vr.urls.add(vr.playUrl.url + "/fd");
			}else{
				vr.urls.add(vr.playUrl.url + "/sd");
			}
		}
		// An empty play URL leaves the list empty, which is reported as result 0.
		analyticsParse(video, vr.urls.size() == 0 ? 0 : 1, vr.resolu, isPlay, vr.resoluType, video.sequenceId, 0, CommonUtil.getUrlHost(vr.playUrl.url), vr.index);
	}
}
