/*
 * Passes each download progress report to every registered observer through one shared instance,
 * calling them in the order they registered.
 */
package com.belvilor.android.framework.download;

import com.belvilor.android.framework.store.model.DownloadableVideo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把下载进度交给注册的观察者
 * */

public class VideoDownloader {
	private static VideoDownloader instance = new VideoDownloader();

	/**
	 * The list is copy-on-write, so observers can register or unregister, even inside onProgress,
	 * while a notify loop runs over its snapshot; an observer added twice is called twice.
	 */
	private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

	public interface Observer {
		void onProgress(DownloadableVideo video, int status, long downloadSize, long fileSize);
	}

	public static VideoDownloader getInstance() {
		return instance;
	}

	public void registerObserver(Observer observer) {
		observers.add(observer);
	}

	public void unregisterObserver(Observer observer) {
		observers.remove(observer);
	}

	public void notifyObservers(DownloadableVideo video, int status, long downloadSize, long fileSize) {
		for (Observer observer : observers) {
			observer.onProgress(video, status, downloadSize, fileSize);
		}
	}
}
