/*
 * Holds one track's URL, title, description and type in final fields, which Playlist reads and
 * writes.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

/**
 * A track of a playlist.
 */
public class AudioItem {
	public final String url;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
