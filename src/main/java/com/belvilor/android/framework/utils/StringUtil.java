/*
 * Empty-string checks, and reading a whole stream into UTF-8 text.
 */
package com.belvilor.android.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil {

	public static boolean isNull(String str) {
		// Only null and length zero count; a blank string is not null here.
		return str == null || str.length() == 0;
	}

	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	/** 读完并关闭流，按 UTF-8 解码 */
	public static String getFromStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Decoding once at the end keeps multibyte characters that were split across reads
			// whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
