/*
 * One progress row as getData reads it: thread id and bytes done.
 */
package com.belvilor.android.framework.store.model;

/** 多线程下载中一个线程的进度 */
public class MTDownloadSplitter {
	public int threadId;
	public long downloadLength;
}
