/*
 * Robolectric tests of MTDownloader against a local TestServer that serves 300 KB of fixed bytes
 * as video w6. The first checks that a finished KeepVideo is written whole to real_downloads and
 * its progress rows are gone. The second checks that a saved thread length plus a partial
 * .downloading file make the next run resume at that offset and finish in the offline folder. The
 * last two check that a 100 KB file or a 404 probe fails with status 4, and that observers see
 * progress while bytes still arrive.
 */
package com.belvilor.android.framework.download.dod;

import static com.belvilor.android.framework.TestServer.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belvilor.android.framework.TestServer;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.dao.DaoManager;
import com.belvilor.android.framework.store.dao.MTDownloadSplitterDao;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.KeepVideo;
import com.belvilor.android.framework.utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MTDownloaderTest {
	/**
	 * 300 KB is 307200 bytes, so its last index is 307199.
	 */
	private final byte[] body = bytes(300 * 1024);
	private final VideoResolu vr = new VideoResolu("w6", VideoResolu.NORMAL);
	private final MTDownloadSplitterDao dao = DaoManager.getDao(MTDownloadSplitterDao.class);
	@Rule
	public final TestServer server = new TestServer(0);

	private static <T extends DownloadableVideo> T video(T video) {
		video.wid = "w6";
		return video;
	}

	@Test
	public void wholeFileGoesToTheDownloadsFolder() throws Exception {
		server.serveFile("/v", body, 0);

		// A KeepVideo, unlike the plain DownloadableVideo in the next test, ends in
		// real_downloads.
		assertTrue(new MTDownloader(video(new KeepVideo()), vr).download(server.url("/v")));

		assertArrayEquals(body, Files.readAllBytes(new File(FileHelper.getRealDownloadsDir() + "w6.0").toPath()));
		assertTrue(dao.getData(server.url("/v")).isEmpty());
	}

	@Test
	public void secondDownloadGoesOnFromTheSavedLength() throws Exception {
		server.serveFile("/v", body, 0);
		// Thread 1 is marked as 100000 bytes done, and the partial file below holds exactly those
		// bytes.
		dao.save(server.url("/v"), Collections.singletonMap(1, 100000L), body.length);
		try (FileOutputStream out = new FileOutputStream(FileHelper.getRealDownloadingDir() + "w6.0.downloading")) {
			out.write(body, 0, 100000);
		}

		assertTrue(new MTDownloader(video(new DownloadableVideo()), vr).download(server.url("/v")));

		// The request at index 1 carries the Range from the saved length to the end.
		assertEquals("bytes=100000-307199", server.requestHeaders.get(1).getFirst("Range"));
		assertArrayEquals(body, Files.readAllBytes(new File(FileHelper.getOfflineDir() + "w6.0").toPath()));
	}

	@Test
	public void fileOf100KbOrAFailedProbeIsRefused() throws Exception {
		server.serveFile("/v", bytes(100 * 1024), 0);
		server.answer("/gone", 404, new byte[0]);
		DownloadableVideo video = video(new DownloadableVideo());

		assertFalse(new MTDownloader(video, vr).download(server.url("/v")));
		assertEquals(4, video.downloadStatus);
		// A size kept from an earlier download must not carry on past a failed probe.
		video.fileSize = body.length;
		video.downloadStatus = 1;
		assertFalse(new MTDownloader(video, vr).download(server.url("/gone")));
		assertEquals(4, video.downloadStatus);
	}

	@Test
	public void observerReceivesProgressWhileTheDownloadRuns() throws Exception {
		// A 100 ms pause per 16 KB chunk keeps the download running about two seconds, long enough
		// for reports to arrive mid-download.
		server.serveFile("/v", body, 100);
		DownloadableVideo video = video(new DownloadableVideo());
		List<Object[]> progress = new CopyOnWriteArrayList<Object[]>();
		VideoDownloader.Observer observer = (v, status, size, fileSize) -> progress.add(new Object[]{v, status, size, fileSize});
		VideoDownloader.getInstance().registerObserver(observer);

		assertTrue(new MTDownloader(video, vr).download(server.url("/v")));

		VideoDownloader.getInstance().unregisterObserver(observer);
		assertFalse(progress.isEmpty());
		Object[] first = progress.get(0);
		assertSame(video, first[0]);
		// The first report must carry status 1, with the full size as its total.
		assertEquals(Arrays.asList(1, (long) body.length), Arrays.asList(first[1], first[3]));
		// Its byte count is partial: above 0 and below 307200.
		assertTrue((Long) first[2] > 0 && (Long) first[2] < body.length);
	}
}
