/*
 * Collects form parameters, one optional file part and request headers, then applies them to an
 * Apache HttpClient request in handlerHttpHeader. Headers are added to any request. A POST gets a
 * multipart entity when a file body is set, with the parameters as extra text parts, and otherwise
 * a UTF-8 URL-encoded form entity. A GET gets an Accept-Encoding header. Setters and getters must
 * be called before handlerHttpHeader, which reads the fields only at the moment it runs.
 */
package com.belvilor.android.framework.net;

import android.support.v4.util.ArrayMap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class HttpRequester {

	/**
	 * Form fields, null until set or first read through getParams; a null or empty map means a
	 * form POST gets no entity at all.
	 */
	private ArrayMap<String, String> mParams;

	/**
	 * The key is the multipart part name and the value is the file to upload; while this is
	 * non-null a POST is sent as multipart instead of a URL-encoded form.
	 */
	private AbstractMap.SimpleEntry<String, File> mFileBody;

	private Map<String, String> mRequestHeaders;

	public void setFileBody(AbstractMap.SimpleEntry<String, File> fileBody) {
		this.mFileBody = fileBody;
	}

	public void setParams(ArrayMap<String, String> params) {
		mParams = params;
	}

	/**
	 * Creates the map on first call so callers can put entries into the returned map directly; a
	 * later setParams replaces it.
	 */
	public Map<String, String> getParams() {
		if (this.mParams == null) {
			mParams = new ArrayMap<String, String>();
		}
		return this.mParams;
	}

	/**
	 * Returns this so calls can be chained; putting the same key again overwrites the earlier
	 * value rather than sending the header twice.
	 */
	public HttpRequester addRequestHeader(String key, String value) {
		if (this.mRequestHeaders == null) {
			mRequestHeaders = new ArrayMap<String, String>();
		}
		this.mRequestHeaders.put(key, value);
		return this;
	}

	/**
	 * When no map exists yet, the caller's own map is kept as the header map, so later
	 * addRequestHeader calls also change that map; otherwise the entries are copied into the
	 * current map.
	 */
	public void setRequestHeaders(ArrayMap<String, String> headers) {
		if (this.mRequestHeaders == null) {
			mRequestHeaders = headers;
		} else {
			this.mRequestHeaders.putAll(headers);
		}
	}

	public Map<String, String> getRequestHeaders() {
		if (this.mRequestHeaders == null) {
			mRequestHeaders = new ArrayMap<String, String>();
		}
		return this.mRequestHeaders;
	}

	/**
	 * Every stored header is added first, then a body or encoding header is chosen by method;
	 * other methods such as PUT get headers only, and a null request is ignored.
	 */
	public final void handlerHttpHeader(DefaultHttpClient httpClient,HttpUriRequest requestUri) throws Exception{
		if (null == requestUri) return;
		if (this.mRequestHeaders != null
				&& !this.mRequestHeaders.isEmpty()) {
			Iterator<String> keyIt = this.mRequestHeaders.keySet().iterator();
			String key = null;
			while (keyIt.hasNext()) {
				key = keyIt.next();
				requestUri.addHeader(key,
						this.mRequestHeaders.get(key));
			}
		}

		//判斷get還是post
		if("POST".equals(requestUri.getMethod()) ){
			if(mFileBody != null){
				//文件上传
				addFileMultipartEntityToHttpPost((HttpPost)requestUri);
			}else{
				// With no file part, parameters go into a URL-encoded form.
				addFormEntityToHttpPost((HttpPost)requestUri);
			}
		}else if("GET".equals(requestUri.getMethod())){
			addEncodingForGet(requestUri);
		}
	}
	
	/**
	 * Only asks the server for a compressed body; nothing here decodes the response, so the reader
	 * must handle gzip itself.
	 */
	private void addEncodingForGet(HttpUriRequest requestUri) {
		requestUri.addHeader("Accept-Encoding", "gzip, deflate");
	}
	
	private void addFormEntityToHttpPost(HttpPost requestUri) throws UnsupportedEncodingException {
		if(mParams != null && !mParams.isEmpty()){
			List <NameValuePair> lstNVPs = new ArrayList <NameValuePair>();
			Iterator<Map.Entry<String,String>> iterator = mParams.entrySet().iterator();
			Map.Entry<String,String> next = null;
			while (iterator.hasNext()) {
				next = iterator.next();
				lstNVPs.add(new BasicNameValuePair(next.getKey(), next.getValue()));
			}

			// Names and values are encoded as UTF-8, e.g. the parameter q with value "a b" becomes
			// the body q=a+b.
			UrlEncodedFormEntity formEntity =  new UrlEncodedFormEntity(lstNVPs, HTTP.UTF_8);

			requestUri.setEntity(formEntity);

		}
	}
	
	private void addFileMultipartEntityToHttpPost(HttpPost requestUri) throws UnsupportedEncodingException {
		// The file part is added before any text part, then each parameter follows as a UTF-8 text
		// part.
		org.apache.http.entity.mime.MultipartEntity mpEntity = new org.apache.http.entity.mime.MultipartEntity();  
        ContentBody filePar = new FileBody(mFileBody.getValue());
        mpEntity.addPart(mFileBody.getKey(), filePar);
		if(mParams != null && !mParams.isEmpty()){
			Iterator<Map.Entry<String,String>> iterator = mParams.entrySet().iterator();
			Map.Entry<String,String> next = null;
			StringBody stringBody;
			while (iterator.hasNext()) {
				next = iterator.next();
				stringBody = new StringBody(next.getValue(),Charset.forName(HTTP.UTF_8));  
	            // The one-argument URLEncoder.encode uses the platform default charset, so a key
	            // "a b" becomes the part name "a+b".
	            mpEntity.addPart(URLEncoder.encode(next.getKey()), stringBody);
			}
		}
		requestUri.setEntity(mpEntity);
	}
}
