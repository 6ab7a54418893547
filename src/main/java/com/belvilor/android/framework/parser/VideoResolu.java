/*
 * Holds one resolution request and its parse result: callers set wid, resolu and playUrl, and the
 * parsers fill resoluType and urls.
 */
package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.store.model.PlayUrl;

import java.io.Serializable;
import java.util.List;

public class VideoResolu implements Serializable{

	private static final long serialVersionUID = -1227939717518142102L;

	public static final String SUPER = "super";
	public static final String HIGH = "high";
	public static final String NORMAL = "normal";
	public static final String LOW = "low";

	/**
	 * Copied from playUrl.type by ThirdCdnParser, or set to 8 by VideoSiteParser.
	 */
	public int resoluType;
	public List<String> urls;
	public String ext;
	public long size;
	public String wid;
	/**分辨率： super，high，normal，low*/
	public String resolu;
	public PlayUrl playUrl;
	public boolean retryable;
	/**第几个链接**/
	public int index;

	public VideoResolu(String wid, String resolu){
		this.wid = wid;
		this.resolu = resolu;
	}

}
