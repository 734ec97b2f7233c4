package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

/**
 * The last step of a PlaylistManager, kept in its preferences.
 */
public enum PlaylistStatus {
	/**
	 * Kept by name under the STATUS preference, so renaming a constant changes what reads back.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
