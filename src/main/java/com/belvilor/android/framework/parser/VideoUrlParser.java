/*
 * Walks a video's play or download links in order, sending type 8 links to VideoSiteParser and
 * every other type to ThirdCdnParser. It stops at the first link that yields URLs and leaves the
 * result in the caller's VideoResolu. For playback it also reports step events, and it gives up
 * early with a failure event when offline or when the video has no links.
 */
package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;

/**
 * 视频播放地址解析和下载地址解析
 * */

public class VideoUrlParser {
	private ThirdCdnParser mThirdCdnParser;
	private VideoSiteParser mVideoSiteParser;

	public VideoUrlParser(){
		mThirdCdnParser = new ThirdCdnParser();
		mVideoSiteParser = new VideoSiteParser();
	}

	public void getVideoUrlForThirdCdn(Video video, VideoResolu vr, boolean isPlay){
		mThirdCdnParser.getVideoDownloadUrl(video, vr, isPlay);
	}

	public void getVideoUrlForSiteParser(Video video, VideoResolu vr, boolean isPlay){
		mVideoSiteParser.getVideoDownloadUrl(video, vr, isPlay);
	}

	public void parse(Video video, VideoResolu vr, boolean isPlay){
		if(isPlay){
			Analytics.getInstance().event("pstep", 
					"wid:" + video.wid, 
					"seq:" + video.sequenceId, 
					"step:0");
		}

		//无网络或者无播放链接或下载链接
		if(isPlay && (!NetworkUtil.isConnected(Application.getInstance()) || CommonUtil.isEmpty(video.getUrls()))){
			Analytics.getInstance().event("pfail", 
					"wid:" + video.wid, 
					"seq:" + video.sequenceId, 
					"failstep:0",
					"finfo:" + (CommonUtil.isEmpty(video.getUrls()) ? "url_error" : "none"));
			return;
		}

		if(isPlay){
			Analytics.getInstance().event("pstep", 
					"wid:" + video.wid, 
					"seq:" + video.sequenceId, 
					"step:1");
		}

		//遍历所有播放链接，根据链接类型进行解析
		for(int i = 0; i < video.getUrls().size(); i++){
			// index and playUrl are overwritten for each link, so after the loop they describe
			// either the link that succeeded or the last one tried.
			vr.index = i;
			vr.playUrl = video.getUrls().get(i);
			parseByType(video, vr, isPlay);
			if(!CommonUtil.isEmpty(vr.urls)){
				return;
			}
		}
	}

	public void parseDownloadUrl(DownloadableVideo video, VideoResolu vr){
		for(int i = 0; i < video.getDownloadPlayUrls().size(); i++){
			vr.index = i;
			vr.playUrl = video.getDownloadPlayUrls().get(i);
			parseByType(video, vr, false);
			if(!CommonUtil.isEmpty(vr.urls)){
				return;
			}
		}
	}

	public void parseByType(Video video, VideoResolu vr, boolean isPlay){
		if(vr == null || vr.playUrl == null){
			return;
		}
		// Cleared so that a result from an earlier link cannot be read as success for this one.
		vr.urls = null;
		//小于3.0版本只支持第三方CDN
		if(!CommonUtil.hasHoneycomb() ){
			if(vr.playUrl.type == 8){
				return;
			}
		}
		
		if(vr.playUrl.type == 8){//站外解析
			getVideoUrlForSiteParser(video, vr, isPlay);
		}else{//第三方CDN
			getVideoUrlForThirdCdn(video, vr, isPlay);
		}
	}
}
