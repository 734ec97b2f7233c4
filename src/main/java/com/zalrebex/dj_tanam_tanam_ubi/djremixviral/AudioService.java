package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

/**
 * Told by the PlaylistManagers of each playlist that they load or expand; it keeps the last one.
 */
public class AudioService {
	/**
	 * Volatile, so a playlist set on one thread is seen on the others.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
