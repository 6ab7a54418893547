/*
 * Stores per-thread download progress in one SQLite table keyed by URL and thread id. The helper
 * is built on first use from Application.getInstance(), so the app must be created first. save
 * inserts a row for each map entry and update rewrites download_length of existing rows. getData
 * returns them ordered by thread id, and delete drops every row of a URL.
 */
package com.belvilor.android.framework.store.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.store.model.MTDownloadSplitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 多线程下载的进度，每个线程一行，用于断点续传
 * */

public class MTDownloadSplitterDao {
	private static final String TABLE = "mt_download_splitter";

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, "framework.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The composite key allows only one row per thread of a URL.
			db.execSQL("CREATE TABLE " + TABLE + " (url TEXT NOT NULL, thread_id INTEGER NOT NULL, download_length INTEGER NOT NULL, file_size INTEGER NOT NULL, PRIMARY KEY (url, thread_id))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DbHelper helper;

	/**
	 * Synchronized so that two threads cannot each build a helper.
	 */
	private synchronized SQLiteDatabase open() {
		if (helper == null) {
			helper = new DbHelper(Application.getInstance());
		}
		return helper.getWritableDatabase();
	}

	public List<MTDownloadSplitter> getData(String url) {
		List<MTDownloadSplitter> list = new ArrayList<MTDownloadSplitter>();
		SQLiteDatabase db = open();
		Cursor cursor = db.query(TABLE, new String[]{"thread_id", "download_length"}, "url = ?", new String[]{url}, null, null, "thread_id");
		while (cursor.moveToNext()) {
			MTDownloadSplitter mtd = new MTDownloadSplitter();
			mtd.threadId = cursor.getInt(0);
			mtd.downloadLength = cursor.getLong(1);
			list.add(mtd);
		}
		cursor.close();
		return list;
	}

	public void save(String url, Map<Integer, Long> data, long fileSize) {
		SQLiteDatabase db = open();
		for (Map.Entry<Integer, Long> entry : data.entrySet()) {
			ContentValues values = new ContentValues();
			values.put("url", url);
			values.put("thread_id", entry.getKey());
			values.put("download_length", entry.getValue());
			values.put("file_size", fileSize);
			// insert returns -1 rather than throwing when the url and thread pair already exists,
			// so saving twice keeps the first length; existing rows have to go through update.
			db.insert(TABLE, null, values);
		}
	}

	public void update(String url, Map<Integer, Long> data) {
		SQLiteDatabase db = open();
		for (Map.Entry<Integer, Long> entry : data.entrySet()) {
			ContentValues values = new ContentValues();
			values.put("download_length", entry.getValue());
			// A thread id without a row is skipped, because update never inserts.
			db.update(TABLE, values, "url = ? AND thread_id = ?", new String[]{url, String.valueOf(entry.getKey())});
		}
	}

	public void delete(String url) {
		SQLiteDatabase db = open();
		db.delete(TABLE, "url = ?", new String[]{url});
	}
}
