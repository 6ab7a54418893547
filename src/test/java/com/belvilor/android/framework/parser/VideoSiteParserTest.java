/*
 * Tests VideoUrlParser with a stored sniff script. parseWith saves a script that runs the given
 * statement on a result object and returns it as JSON. It then parses a type-8 link to the local
 * /page at the given resolution and returns the addresses found. The cases cover the script
 * reading a gzip page through getHtmlUrl with its own Referer, a multiple answer taking the hd720
 * list at HIGH, and a throwing script giving no address.
 */
package com.belvilor.android.framework.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvilor.android.framework.TestServer;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.PrefsUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoSiteParserTest {
	@Rule
	public final TestServer server = new TestServer(0);

	/** Stores a script whose sniff returns the answer built by the given expression. */
	private List<String> parseWith(String answer, String resolu) {
		// The object starts with every answer field blank except uri, so each test sets only the
		// fields it checks.
		PrefsUtil.saveCommonStringPrefs(SyncParserScriptTask.SYNC_PARSER, "function sniff(url, os) {"
				+ " var a = {title: '', header: '', uri: url, multiple: false, video_uri: '', video_uri_sd: '',"
				+ " video_uri_ed: '', video_uri_hd720: '', video_uri_hd1080: ''};"
				+ answer + " return JSON.stringify(a); }");
		Video video = new Video();
		video.getUrls().add(VideoUrlParserTest.playUrl(server.url("/page"), 8));
		VideoResolu vr = new VideoResolu("w4", resolu);
		new VideoUrlParser().parse(video, vr, true);
		return vr.urls;
	}

	@Test
	public void scriptReadsThePageThroughGetHtmlUrl() throws Exception {
		server.answer("/page", 200, TestServer.gzip("http://media.example/1.mp4"), "Content-Encoding", "gzip");

		List<String> urls = parseWith("a.video_uri = String(getHtmlUrl(url, {'Referer': 'http://site.example/'}));",
				VideoResolu.NORMAL);

		assertEquals(Arrays.asList("http://media.example/1.mp4"), urls);
		assertEquals("http://site.example/", server.requestHeaders.get(0).getFirst("Referer"));
		// The page comes gzip-compressed, so getHtmlUrl must both ask for gzip and unpack it.
		assertEquals("gzip, deflate", server.requestHeaders.get(0).getFirst("Accept-Encoding"));
	}

	@Test
	public void multipleAnswerGivesEachHdAddress() {
		// video_uri holds a different list, so the result shows that HIGH picks the hd720 list.
		List<String> urls = parseWith("a.multiple = true; a.video_uri = '[\"n\"]';"
				+ " a.video_uri_hd720 = JSON.stringify(['http://m.example/1', 'http://m.example/2']);",
				VideoResolu.HIGH);

		assertEquals(Arrays.asList("http://m.example/1", "http://m.example/2"), urls);
	}

	@Test
	public void scriptThatThrowsGivesNoAddress() {
		List<String> urls = parseWith("throw new Error('page changed');", VideoResolu.NORMAL);

		assertTrue(urls.isEmpty());
		assertTrue(VideoUrlParserTest.logged("r:0"));
	}
}
