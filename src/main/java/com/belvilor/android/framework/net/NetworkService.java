/*
 * Makes Apache HTTP clients with 15-second connect and socket timeouts and runs GET requests whose
 * headers an HttpRequester sets. getSync uses a new client for each call and returns the text of a
 * 200 answer, unzipping it when Content-Encoding is gzip. It shuts that client's connection
 * manager down on every path.
 */
package com.belvilor.android.framework.net;

import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetworkService {
	private static final int TIMEOUT = 15 * 1000;
	private static NetworkService instance = new NetworkService();

	private NetworkService() {
	}

	public static NetworkService getInstance() {
		return instance;
	}

	/**
	 * Each call builds a new client; the caller owns it and shuts its connection manager down
	 * after use, as getSync does.
	 */
	public DefaultHttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/** GET url，请求头由 requester 设置 */
	public HttpResponse getResponse(DefaultHttpClient httpClient, String url, HttpRequester requester) throws Exception {
		HttpGet request = new HttpGet(url);
		requester.handlerHttpHeader(httpClient, request);
		return httpClient.execute(request);
	}

	/** 200 应答的内容，gzip 时解压；请求失败时为 null */
	public String getSync(String url, HttpRequester requester) {
		DefaultHttpClient httpClient = getHttpClient();
		try {
			HttpResponse httpResponse = getResponse(httpClient, url, requester);
			// Any other status, 206 or 304 included, gives null, the same as an exception.
			if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode()) {
				return null;
			}
			HttpEntity entity = httpResponse.getEntity();
			Header header = httpResponse.getFirstHeader("Content-Encoding");
			// The encoding match ignores case; other or missing encodings are read as they are by
			// EntityUtils.
			if (header != null && "gzip".equalsIgnoreCase(header.getValue())) {
				return StringUtil.getFromStream(new GZIPInputStream(entity.getContent()));
			}
			return EntityUtils.toString(entity);
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
