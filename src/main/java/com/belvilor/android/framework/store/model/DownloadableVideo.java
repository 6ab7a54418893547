/*
 * Adds download state to Video: size, status code, ctag and a download link list kept apart from
 * the play links.
 */
package com.belvilor.android.framework.store.model;

import java.util.ArrayList;
import java.util.List;

public class DownloadableVideo extends Video {
	public long fileSize;
	public int downloadStatus;
	public String ctag;
	private final List<PlayUrl> downloadPlayUrls = new ArrayList<PlayUrl>();

	/** 下载链接 */
	public List<PlayUrl> getDownloadPlayUrls() {
		return downloadPlayUrls;
	}
}
