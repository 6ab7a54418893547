/*
 * Checks how HttpRequester fills a POST: params alone become a URL-encoded form body, and with a
 * file body added the request becomes multipart/form-data carrying the file and each param as
 * parts. Both requests go to one local endpoint and are read back, in order, from the server's
 * recorded bodies.
 */
package com.belvilor.android.framework.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.ArrayMap;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.AbstractMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
	@Rule
	public final TestServer server = new TestServer(0);

	private void post(HttpRequester requester) throws Exception {
		DefaultHttpClient client = NetworkService.getInstance().getHttpClient();
		HttpPost post = new HttpPost(server.url("/upload"));
		requester.handlerHttpHeader(client, post);
		client.execute(post);
		// Shutting down releases the client's connections; the reply body is never read.
		client.getConnectionManager().shutdown();
	}

	@Test
	public void postSendsParamsAsFormOrWithTheFileAsMultipart() throws Exception {
		server.answer("/upload", 200, new byte[0]);
		ArrayMap<String, String> params = new ArrayMap<String, String>();
		// The space shows each encoding: the form turns it into +, and multipart keeps it.
		params.put("wid", "w 1");
		HttpRequester form = new HttpRequester();
		form.setParams(params);
		File file = new File(Application.getInstance().getFilesDir(), "log.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("file content".getBytes("UTF-8"));
		}
		HttpRequester multipart = new HttpRequester();
		multipart.setParams(params);
		// The entry key becomes the part name, and the file's own name its filename.
		multipart.setFileBody(new AbstractMap.SimpleEntry<String, File>("log", file));

		post(form);
		post(multipart);

		assertEquals("wid=w+1", server.requestBodies.get(0));
		assertTrue(server.requestHeaders.get(1).getFirst("Content-Type").startsWith("multipart/form-data"));
		String body = server.requestBodies.get(1);
		assertTrue(body.contains("name=\"log\"; filename=\"" + file.getName() + "\""));
		assertTrue(body.contains("file content"));
		assertTrue(body.contains("name=\"wid\"\r\n"));
		assertTrue(body.contains("w 1"));
	}
}
