/*
 * Another DownloadableVideo subtype; only its type tells it apart.
 */
package com.belvilor.android.framework.store.model;

public class ZeromVideo extends DownloadableVideo {
}
