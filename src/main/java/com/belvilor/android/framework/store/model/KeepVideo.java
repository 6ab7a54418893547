/*
 * Adds no members; multithread downloads of it finish in real_downloads.
 */
package com.belvilor.android.framework.store.model;

public class KeepVideo extends DownloadableVideo {
}
