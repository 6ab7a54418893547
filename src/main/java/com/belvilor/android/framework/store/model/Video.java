package com.belvilor.android.framework.store.model;

import java.util.ArrayList;
import java.util.List;

public class Video {
	public String wid;
	public long sequenceId;
	private List<PlayUrl> urls;

	/** 播放链接 */
	public List<PlayUrl> getUrls() {
		if (urls == null) {
			urls = new ArrayList<PlayUrl>();
		}
		return urls;
	}
}
