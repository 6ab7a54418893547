/*
 * Tests STDownloader against a local TestServer for video w5. Each address of vr.urls ends as
 * segment file w5.N in the downloading folder, N being the address's index. A segment already on
 * disk is reported without any request, and a 404 or a 50 KB file fails and leaves neither a
 * segment nor its .downloading file.
 */
package com.belvilor.android.framework.download.dod;

import static com.belvilor.android.framework.TestServer.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvilor.android.framework.TestServer;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STDownloaderTest {
	@Rule
	public final TestServer server = new TestServer(0);
	private DownloadableVideo video = new DownloadableVideo();
	private VideoResolu vr = new VideoResolu("w5", VideoResolu.NORMAL);

	@Before
	public void start() {
		video.wid = "w5";
	}

	/**
	 * Segment names take the form wid.n, the form that FileHelper.getVideoLength sums.
	 */
	private File segment(int n) {
		return new File(FileHelper.getDownloadingDir() + "w5." + n);
	}

	@Test
	public void eachAddressIsWrittenAsItsSegment() throws Exception {
		byte[] first = bytes(150 * 1024);
		// Both sizes are above the 50 KB file that the last test expects to be refused.
		byte[] second = bytes(160 * 1024);
		server.serveFile("/1", first, 0);
		server.serveFile("/2", second, 0);
		vr.urls = Arrays.asList(server.url("/1"), server.url("/2"));

		assertTrue(new STDownloader(video, vr).download(vr.urls.get(0)));
		assertTrue(new STDownloader(video, vr).download(vr.urls.get(1)));

		assertArrayEquals(first, Files.readAllBytes(segment(0).toPath()));
		assertArrayEquals(second, Files.readAllBytes(segment(1).toPath()));
		// The temporary .downloading file must be gone once segment 1 is complete.
		assertFalse(new File(segment(1) + ".downloading").exists());
	}

	@Test
	public void segmentAlreadyThereIsReportedWithoutFetching() throws Exception {
		try (FileOutputStream out = new FileOutputStream(segment(0))) {
			// 120 KB, or 122880 bytes, is placed beforehand so that segment 0 counts as done.
			out.write(bytes(120 * 1024));
		}
		List<long[]> progress = new ArrayList<long[]>();
		VideoDownloader.Observer observer = (v, status, size, fileSize) -> progress.add(new long[]{status, size, fileSize});
		VideoDownloader.getInstance().registerObserver(observer);
		vr.urls = Arrays.asList(server.url("/1"));

		assertTrue(new STDownloader(video, vr).download(vr.urls.get(0)));

		VideoDownloader.getInstance().unregisterObserver(observer);
		assertTrue(server.requestHeaders.isEmpty());
		// Status 1, with downloaded and total both equal to the existing file's 122880 bytes.
		assertArrayEquals(new long[]{1, 120 * 1024, 120 * 1024}, progress.get(0));
	}

	@Test
	public void errorAnswerOrSmallFileFails() throws Exception {
		server.answer("/missing", 404, "not found".getBytes("UTF-8"));
		server.serveFile("/small", bytes(50 * 1024), 0);
		vr.urls = Arrays.asList(server.url("/missing"), server.url("/small"));

		assertFalse(new STDownloader(video, vr).download(vr.urls.get(0)));
		assertEquals(4, video.downloadStatus);
		video.downloadStatus = 1;
		assertFalse(new STDownloader(video, vr).download(vr.urls.get(1)));
		// The small file fails but leaves the status at the 1 set before the call, unlike the 404.
		assertEquals(1, video.downloadStatus);
		assertFalse(segment(1).exists());
		assertFalse(new File(segment(1) + ".downloading").exists());
	}
}
