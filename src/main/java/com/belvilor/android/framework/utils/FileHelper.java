/*
 * Resolves download folders under the app's files directory and totals a video's finished segments
 * in one folder.
 */
package com.belvilor.android.framework.utils;

import com.belvilor.android.framework.Application;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 下载用的目录，都在应用的 files 目录下，用到时创建，路径以 / 结尾
 * */

public class FileHelper {

	private static String getDir(String name) {
		File dir = new File(Application.getInstance().getFilesDir(), name);
		// The result is ignored: an existing folder is fine, and the path comes back even if
		// creation fails.
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/** 单线程下载的分段 */
	public static String getDownloadingDir() {
		return getDir("downloading");
	}

	/** 多线程下载中的文件 */
	public static String getRealDownloadingDir() {
		return getDir("real_downloading");
	}

	/** 多线程下载完成的 KeepVideo */
	public static String getRealDownloadsDir() {
		return getDir("real_downloads");
	}

	/** 多线程下载完成的其他视频 */
	public static String getOfflineDir() {
		return getDir("offline");
	}

	/** dir 中已完成的分段 wid.N 的长度之和，不含 .downloading 文件 */
	public static long getVideoLength(String wid, String dir) {
		// For wid w5 it matches w5.0 and w5.12, but not w5.0.downloading or w50.1; a missing
		// folder gives 0.
		Pattern segment = Pattern.compile(Pattern.quote(wid) + "\\.\\d+");
		long length = 0;
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (segment.matcher(file.getName()).matches()) {
					length += file.length();
				}
			}
		}
		return length;
	}
}
