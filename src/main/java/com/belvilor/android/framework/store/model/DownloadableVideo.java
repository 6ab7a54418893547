package com.belvilor.android.framework.store.model;

import java.util.ArrayList;
import java.util.List;

public class DownloadableVideo extends Video {
	public long fileSize;
	public int downloadStatus;
	public String ctag;
	private List<PlayUrl> downloadPlayUrls;

	/** 下载链接 */
	public List<PlayUrl> getDownloadPlayUrls() {
		if (downloadPlayUrls == null) {
			downloadPlayUrls = new ArrayList<PlayUrl>();
		}
		return downloadPlayUrls;
	}
}
