package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

/**
 * What a TrackRequest found at a track's address.
 */
final class TrackResult {
	/**
	 * The raw Content-Type header, parameters included (e.g. "text/html; charset=utf-8"); it may
	 * be null.
	 */
	final String contentType;

	TrackResult(String contentType) {
		this.contentType = contentType;
	}
}
