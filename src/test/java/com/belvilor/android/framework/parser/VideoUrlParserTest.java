/*
 * Robolectric tests that run VideoUrlParser on hand-built DownloadableVideo objects and check both
 * the URLs it writes into a VideoResolu and the event lines it logs, which ShadowLog captures.
 * Inputs are built with playUrl, and log output is checked with logged.
 */
package com.belvilor.android.framework.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.PlayUrl;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VideoUrlParserTest {

	static PlayUrl playUrl(String url, int type) {
		PlayUrl playUrl = new PlayUrl();
		playUrl.url = url;
		playUrl.type = type;
		return playUrl;
	}

	/**
	 * Scans every message captured so far for a substring, so a check can match a log line by its
	 * prefix and ignore any later fields.
	 */
	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void cdnAddressGetsTheResolutionSuffix() {
		DownloadableVideo video = new DownloadableVideo();
		video.wid = "w1";
		// The null-URL entry comes first, so the expected index of 1 means the parser is expected
		// to pass over it and use the second address.
		video.getUrls().addAll(Arrays.asList(playUrl(null, 1), playUrl("http://cdn.example/v1", 1)));
		VideoResolu vr = new VideoResolu("w1", VideoResolu.HIGH);

		new VideoUrlParser().parse(video, vr, true);

		assertEquals(Arrays.asList("http://cdn.example/v1/hd"), vr.urls);
		assertEquals(1, vr.index);
		assertTrue(logged("event pstep [wid:w1, seq:0, step:1]"));
		assertTrue(logged("event pup [wid:w1, ft:1, ru:high, index:1, r:1, pd:p"));

		// Download addresses come from a separate list and use NORMAL resolution, so the expected
		// suffix here is sd rather than hd.
		video.getDownloadPlayUrls().add(playUrl("http://cdn.example/d1", 2));
		VideoResolu download = new VideoResolu("w1", VideoResolu.NORMAL);
		new VideoUrlParser().parseDownloadUrl(video, download);
		assertEquals(Arrays.asList("http://cdn.example/d1/sd"), download.urls);
	}

	@Test
	public void videoWithoutAddressesFails() {
		DownloadableVideo video = new DownloadableVideo();
		video.wid = "w2";
		VideoResolu vr = new VideoResolu("w2", VideoResolu.LOW);

		new VideoUrlParser().parse(video, vr, true);

		assertNull(vr.urls);
		assertTrue(logged("event pfail [wid:w2, seq:0, failstep:0, finfo:url_error]"));
	}
}
