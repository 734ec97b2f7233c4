package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

/**
 * Pairs with TrackInfo.read, which blocks and has to run off the main thread.
 */
interface TrackInfoCallback {
	/**
	 * Called on the main thread; info is null when nothing could be read.
	 */
	void onTrackInfo(TrackInfo info);
}
