/*
 * Static checks on lists, URL hosts and the device API level.
 */
package com.belvilor.android.framework.utils;

import android.net.Uri;
import android.os.Build;

import java.util.List;

public class CommonUtil {

	public static boolean isEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	public static String getUrlHost(String url) {
		// Gives an empty string for a null or empty url; getHost can still return null.
		return StringUtil.isNull(url) ? "" : Uri.parse(url).getHost();
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
