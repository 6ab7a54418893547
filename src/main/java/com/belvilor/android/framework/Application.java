/*
 * Stores the running app statically on create, then starts the parser script sync.
 */
package com.belvilor.android.framework;

import com.belvilor.android.framework.parser.SyncParserScriptTask;

/**
 * 库的入口：宿主创建它，其余的类通过 getInstance() 取得 Context
 * */

public class Application extends android.app.Application {
	private static Application instance;

	public static Application getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance() returns null until this line runs, so it has to come before the sync.
		instance = this;
		SyncParserScriptTask.getInstance().syncParser();
	}
}
