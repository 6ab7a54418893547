/*
 * A video keyed by wid, with a sequenceId and a live play-link list that callers fill.
 */
package com.belvilor.android.framework.store.model;

import java.util.ArrayList;
import java.util.List;

public class Video {
	public String wid;
	public long sequenceId;
	private final List<PlayUrl> urls = new ArrayList<PlayUrl>();

	/** 播放链接 */
	public List<PlayUrl> getUrls() {
		return urls;
	}
}
