/*
 * Resolves links by running the cached script in Rhino. The script is evaluated after a prelude
 * that exposes log and getHtmlUrl from this class, then its sniff function (playback) or download
 * function is called with the page URL and "and". The JSON string it returns fills a ParseVideo,
 * from which one URL, or a JSON array of URLs, is picked by resolution. While no script is cached
 * yet, a sync is started and the parse reports failure.
 */
package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.net.NetworkService;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class VideoSiteParser extends AbstractParser {
	
	/**
	 * Prepended to every script: it loads this class through javaLoader by reflection and defines
	 * JavaScript wrappers, so script code can call log(msg) and getHtmlUrl(url, headers) as plain
	 * functions; the headers argument must convert to a java.util.Map.
	 */
	private static final String source = "var WParser = java.lang.Class.forName(\""+VideoSiteParser.class.getName()+"\", true, javaLoader);"
			+ "var methodLog = WParser.getMethod(\"log\", [java.lang.String]);"
			+ "var log = function(msg) {methodLog.invoke(null, msg);};"
			+ "var methodRead = WParser.getMethod(\"getHtmlUrl\", [java.lang.String,java.util.Map]);"
			+ "var getHtmlUrl = function(url,headers) {return methodRead.invoke(null,url,headers);};";

	@Override
	public void getVideoDownloadUrl(Video video,VideoResolu vr, boolean isPlay) {
		parse(video, vr, isPlay);
	}

	private void parse(Video video, VideoResolu vr, boolean isPlay){
		// Elapsed time is reported only on the path that reaches the script result; the early
		// failures report 0.
		long startTime = System.currentTimeMillis();
		vr.resoluType = 8;
		if(StringUtil.isNull(vr.playUrl.url)){
			analyticsParse(video, 0, vr.resolu, isPlay, vr.resoluType, video.sequenceId, 0, CommonUtil.getUrlHost(vr.playUrl.url), vr.index);
			return;
		}
		vr.urls = new ArrayList<String>();
		String script = PrefsUtil.getCommonStringPrefs(SyncParserScriptTask.SYNC_PARSER, "");
		// The first parse before the background sync finishes fails; a later parse after the
		// script arrives can succeed.
		if(StringUtil.isNull(script)){
			//异步同步解析脚本
			SyncParserScriptTask.getInstance().syncParser();
			analyticsParse(video, 0, vr.resolu, isPlay, vr.resoluType, video.sequenceId, 0, CommonUtil.getUrlHost(vr.playUrl.url), vr.index);
			return;
		}
		
		ParseVideo pv = runScript(script, isPlay ? "sniff" : "download", new Object[]{vr.playUrl.url,"and"});
		// runScript returns an empty ParseVideo on any error, so a failing script ends here as
		// result 0.
		if(StringUtil.isNull(pv.videoUri)){
			analyticsParse(video, 0, vr.resolu, isPlay, vr.resoluType, video.sequenceId, 0, CommonUtil.getUrlHost(vr.playUrl.url), vr.index);
			return;
		}
		// When the script sets multiple, the chosen URI field is read as a JSON array string of
		// URLs; if it does not parse, the error is logged and urls keeps whatever entries were
		// added before the failure.
		if(pv.multiple){
			try {
				JSONArray array = new JSONArray(getVideoUrlByResolu(pv, vr));
				for (int i = 0; i < array.length(); i++) {
					vr.urls.add(array.getString(i));
				}
			} catch (JSONException e) {
				LogUtil.e(e);
			}
		}else{
			vr.urls.add(getVideoUrlByResolu(pv, vr));
		}
		analyticsParse(video, CommonUtil.isEmpty(vr.urls) ? 0 : 1, vr.resolu, isPlay, vr.resoluType, video.sequenceId, System.currentTimeMillis() - startTime, CommonUtil.getUrlHost(vr.playUrl.url), vr.index);
	}

	/**根据分辨率决定使用哪个Uri*/
	private String getVideoUrlByResolu(ParseVideo pv, VideoResolu vr){
		// NORMAL uses the base URI; any other resolution prefers the 720 field, then the 1080
		// field, then the base URI, e.g. an empty hd720 with a set hd1080 gives hd1080.
		if(VideoResolu.NORMAL.equals(vr.resolu)){
			return pv.videoUri;
		}else{
			//设置使用高清
			return StringUtil.isNotNull(pv.videoUriHD720) ? pv.videoUriHD720 : (StringUtil.isNotNull(pv.videoUriHD1080) ? pv.videoUriHD1080 : pv.videoUri);
		}
	}

	/**
	 * Evaluates the prelude plus the script in a fresh scope for each call. getString throws when
	 * a key is missing, which leaves that field and every field after it null; the exception is
	 * logged and the partial ParseVideo is returned. multiple is optional and defaults to false.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ParseVideo runScript(String script, String method, Object[] objs){
		ParseVideo pv = new ParseVideo();
		Context ctx = Context.enter();
		// Interpreted mode; Rhino's compiled mode generates JVM bytecode, which Android cannot
		// load.
		ctx.setOptimizationLevel(-1);
		try {
			ScriptableObject scope =  ctx.initStandardObjects();
			// javaContext exposes this parser instance to the script, and javaLoader is the loader
			// the prelude uses to find this class.
			ScriptableObject.putProperty(scope, "javaContext", Context.javaToJS(this, scope));
			ScriptableObject.putProperty(scope, "javaLoader", Context.javaToJS(getClass().getClassLoader(), scope));
			ctx.evaluateString(scope, source + script, getClass().getSimpleName(), 1, null);
			Function fct = (Function)scope.get(method, scope);
			String result = (String) fct.call(ctx, scope, scope, objs);//执行method方法
			JSONObject object = new JSONObject(result);
			pv.title = object.getString("title");
			pv.header = object.getString("header");
			pv.videoSiteUri = object.getString("uri");

			pv.multiple = object.optBoolean("multiple");
			pv.videoUri = object.getString("video_uri");
			pv.videoUriSD = object.getString("video_uri_sd");//标清
			pv.videoUriED = object.getString("video_uri_ed");//流清
			pv.videoUriHD720 = object.getString("video_uri_hd720");//高清
			pv.videoUriHD1080 = object.getString("video_uri_hd1080");//超清
		} catch (Exception e) {
			LogUtil.e(e);
		} finally{
			// Pairs with Context.enter on this thread whether evaluation succeeded or threw.
			Context.exit();
		}
		return pv;
	}

	/**
	 * Plain carrier for the script's JSON result; fields that were not read stay null.
	 */
	class ParseVideo{
		public String title;
		public String header;
		public boolean multiple;
		public String videoUri;
		public String videoUriED;
		public String videoUriSD;
		public String videoUriHD720;
		public String videoUriHD1080;
		public String videoSiteUri;
	}

	//js log
	public static void log(String str) {
		LogUtil.d("----jsLog: "+str);
	}

	/**
	 * Called from scripts through the prelude: copies each given header into a new HttpRequester
	 * and returns the result of NetworkService's synchronous fetch for the URL.
	 */
	public static String getHtmlUrl(String url,Map<String,String> map){
		HttpRequester hr = new HttpRequester();
		if(map != null && !map.isEmpty()){
			Iterator<String> it = map.keySet().iterator();
			while(it.hasNext()){
				String k = it.next();
				hr.addRequestHeader(k,map.get(k));
			}
		}

		return NetworkService.getInstance().getSync(url, hr);
	}
}
