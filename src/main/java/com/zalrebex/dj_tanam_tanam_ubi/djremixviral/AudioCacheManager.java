/*
 * Declares the calls that manage the audio cache: starting, cancelling and deleting downloads by
 * URI, switching to or merging in another cache file, and reading or setting an item's value,
 * state, downloaded flag and paths by key.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.app.PendingIntent;

/**
 * What a bound client calls on the audio cache.
 */
public interface AudioCacheManager {
	/**
	 * AudioCacheMap calls this only when an item's state really changes, with the item's key and
	 * its new state.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.State status);
	}

	void setStatusListener(StatusListener listener);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String uri);

	void cancelDownload(String uri);

	boolean delete(String uri);

	void changeCurrent(String filename);

	void loadAndMerge(String filename);

	void setItemValue(String key, int value);

	void setItemValue(String key, int value, CacheItem.State state);

	void setItemState(String key, CacheItem.State state);

	void setItemFlag(String key, boolean flag);

	CacheItem getItem(String key);

	boolean containsItem(String key);

	boolean isDownloaded(String key);

	String getPath(String key);

	String getTempPath(String key);

	String getCacheDirectory();
}
