package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Reads the tags of the track at the address, off the main thread; null when none is read.
	 */
	static TrackInfo read(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The (String, Map) overload is the one that takes network addresses; no extra headers
			// are sent.
			retriever.setDataSource(url, new HashMap<String, String>());
			TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
			// A track with no artist, album or genre reads as null, the same as a failure.
			return info.artist == null && info.album == null && info.genre == null ? null : info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// release() declares IOException; the result is already decided, so a failure here
				// is dropped.
				retriever.release();
			} catch (IOException ignore) {
			}
		}
	}
}
