/*
 * Fetches the parsing script on a background thread and caches it in common preferences under
 * SYNC_PARSER, where VideoSiteParser reads it. Each request sends the stored ETag and
 * Last-Modified date as conditional headers. Only a 200 response carrying the expected X-server
 * value replaces the script and the saved validators, so a 304 or any other status leaves the
 * cache as it was. Failures are logged and the client's connection manager is shut down after
 * every attempt.
 */
package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.net.NetworkService;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.util.EntityUtils;

/**
 * 同步解析脚本任务
 * */

public class SyncParserScriptTask {
	public static final String SYNC_PARSER = "sync_parser_sd";//pref
	/**
	 * Eager singleton with no instance state, so each syncParser call starts its own independent
	 * thread.
	 */
	private static SyncParserScriptTask instance = new SyncParserScriptTask();
	
	private SyncParserScriptTask(){
		
	}
	
	public static SyncParserScriptTask getInstance(){
		return instance;
	}
	
	private void handleETag(Header header){
		if(header != null){
			PrefsUtil.saveCommonStringPrefs("sync_parser_etag", header.getValue());
		}
	}
	
	/**
	 * Null when no ETag has been saved yet.
	 */
	private String getETag(){
		return PrefsUtil.getCommonStringPrefs("sync_parser_etag", null);
	}
	
	private void handleLastModified(Header header){
		if(header != null){
			try {
				PrefsUtil.saveCommonLongPrefs("sync_parser_lm", DateUtils.parseDate(header.getValue()).getTime());
			} catch (DateParseException e) {
				LogUtil.e(e);
			}
		}
	}
	
	/**
	 * The saved time is in milliseconds and is formatted back into an HTTP date string; it is only
	 * sent while a cached script exists, so a cleared script forces a full download even if an old
	 * date remains.
	 */
	private String getLastModified(){
		long lm = PrefsUtil.getCommonLongPrefs("sync_parser_lm", 0);
		if(lm != 0 && PrefsUtil.containsCommonKey(SYNC_PARSER)){
			return DateUtils.formatDate(new Date(lm));
		}
		return null;
	}
	
	/**
	 * An empty body is not stored, so the previously cached script is kept.
	 */
	private void handleParser(String parser){
		if(!StringUtil.isNull(parser)){
			PrefsUtil.saveCommonStringPrefs(SYNC_PARSER, parser);
		}
	}

	/**
	 * Returns at once when offline; otherwise the download runs on a new thread, so the caller
	 * does not wait and only later parses see the new script.
	 */
	public void syncParser() {
		if(!NetworkUtil.isConnected(Application.getInstance())){
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpRequester httpRequester = new HttpRequester();
				httpRequester.addRequestHeader("If-None-Match", getETag());
				httpRequester.addRequestHeader("If-Modified-Since", getLastModified());
				DefaultHttpClient httpClient = NetworkService.getInstance().getHttpClient();
				try {
					HttpResponse httpResponse = NetworkService.getInstance().getResponse(httpClient, "http://www.scripts.example/static/script1.js",httpRequester);

					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if(HttpStatus.SC_OK == statusCode){
						HttpEntity entity = httpResponse.getEntity();
						String result = null;
						Header header = httpResponse.getFirstHeader("Content-Encoding");
						// A gzip-encoded body is decompressed here by hand; any other encoding is
						// read as text by EntityUtils.
						if (header != null && "gzip".equalsIgnoreCase(header.getValue())) {
							InputStream in = new GZIPInputStream(entity.getContent());
							result =  StringUtil.getFromStream(in);
						} else {
							result = EntityUtils.toString(entity);
						}
						
						Header valueHeader = httpResponse.getFirstHeader("X-server");
						// The ETag and date are saved together with the script, so the next
						// conditional request describes exactly the copy that is cached.
						if(valueHeader.getValue().equals("waqu")){//处理script内容
							handleParser(result);
							handleETag(httpResponse.getFirstHeader("ETag"));
							handleLastModified(httpResponse.getFirstHeader("Last-Modified"));
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}finally{
					// Runs whether the request succeeded or failed, closing the client's
					// connections.
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		}).start();
		
	}
}
