/*
 * Tests the parser script sync against a TestServer on port 80, which the class note maps to the
 * script host. A gzip answer marked X-server waqu, with ETag and Last-Modified, is stored unzipped
 * in common prefs, and its validators come back as If-None-Match and If-Modified-Since on the next
 * sync. An answer with another X-server value is not stored, and parsing a type-8 play link with
 * no stored script gives no address but starts the sync.
 */
package com.belvilor.android.framework.parser;

import static com.belvilor.android.framework.TestServer.gzip;
import static com.belvilor.android.framework.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvilor.android.framework.TestServer;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.PrefsUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The script's address, www.scripts.example, is this machine through the test hosts file. */
@RunWith(RobolectricTestRunner.class)
public class SyncParserScriptTaskTest {
	private static final String SCRIPT = "function sniff(url, os) { return null; }";
	@Rule
	public final TestServer server = new TestServer(80);

	@Test
	public void syncKeepsTheScriptAndSendsItsVersionNextTime() throws Exception {
		server.answer("/static/script1.js", 200, gzip(SCRIPT), "Content-Encoding", "gzip", "X-server", "waqu",
				"ETag", "v7", "Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");

		SyncParserScriptTask.getInstance().syncParser();

		// syncParser returns before the work ends, so the test polls for the sync_parser_lm key.
		assertTrue(waitFor(() -> PrefsUtil.containsCommonKey("sync_parser_lm")));
		assertEquals(SCRIPT, PrefsUtil.getCommonStringPrefs(SyncParserScriptTask.SYNC_PARSER, null));
		// Counting requests first lets the second sync's request be found by its index.
		int before = server.requestHeaders.size();
		SyncParserScriptTask.getInstance().syncParser();
		assertTrue(waitFor(() -> server.requestHeaders.size() > before));
		assertEquals("v7", server.requestHeaders.get(before).getFirst("If-None-Match"));
		assertEquals("Tue, 01 Dec 2026 10:00:00 GMT", server.requestHeaders.get(before).getFirst("If-Modified-Since"));
	}

	@Test
	public void answerNotFromTheScriptServerIsNotKept() throws Exception {
		server.answer("/static/script1.js", 200, SCRIPT.getBytes("UTF-8"), "X-server", "other");

		SyncParserScriptTask.getInstance().syncParser();

		assertTrue(waitFor(() -> !server.requestHeaders.isEmpty()));
		// With nothing stored there is no key to wait for, so a fixed pause gives the background
		// sync time to finish.
		Thread.sleep(500);
		assertFalse(PrefsUtil.containsCommonKey(SyncParserScriptTask.SYNC_PARSER));
	}

	@Test
	public void siteAddressWithNoScriptStartsTheSync() throws Exception {
		server.answer("/static/script1.js", 200, SCRIPT.getBytes("UTF-8"), "X-server", "waqu");
		Video video = new Video();
		video.getUrls().add(VideoUrlParserTest.playUrl("http://site.example/v/1", 8));
		VideoResolu vr = new VideoResolu("w3", VideoResolu.NORMAL);

		new VideoUrlParser().parse(video, vr, true);

		assertTrue(vr.urls.isEmpty());
		assertTrue(waitFor(() -> PrefsUtil.containsCommonKey(SyncParserScriptTask.SYNC_PARSER)));
	}
}
