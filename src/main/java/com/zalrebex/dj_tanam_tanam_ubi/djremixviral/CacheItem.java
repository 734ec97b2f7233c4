package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

/**
 * One track in an AudioCacheMap: where its file is, a value kept for the caller, its download
 * state and whether the file has been downloaded.
 */
public class CacheItem {
	/**
	 * Stored by name in cache files; renaming or removing a constant makes old files fail to load.
	 */
	public enum State {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public int value;
	public State state = State.READY;
	public boolean downloaded;

	/**
	 * The item given for a key that a map does not hold.
	 */
	public static CacheItem empty() {
		// A new item on every call, so changing it never touches a map or another caller's item.
		return new CacheItem();
	}
}
