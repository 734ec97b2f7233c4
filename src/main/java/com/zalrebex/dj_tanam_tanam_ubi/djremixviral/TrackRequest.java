/*
 * Fetches a track address with one HTTP request on a new thread and tells a Listener on that same
 * thread: a TrackResult with the reply's content type, or an error and code followed by a null
 * result.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's address over HTTP off the main thread and reports what it found.
 */
final class TrackRequest implements Runnable {
	interface Listener {
		void onResult(TrackResult result);

		void onError(String message, int code);
	}

	private final String url;
	private final Listener listener;

	TrackRequest(String url, Listener listener) {
		this.url = url;
		this.listener = listener;
	}

	void start() {
		new Thread(this, "TrackRequest").start();
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(this.url).openConnection();
			int status = connection.getResponseCode();
			if (status >= 400) {
				// From status 400 up the code is -3 and the text starts with the status number;
				// onResult(null) follows it.
				this.listener.onError(status + " " + connection.getResponseMessage(), -3);
				this.listener.onResult(null);
				return;
			}
			this.listener.onResult(new TrackResult(connection.getContentType()));
		} catch (IOException e) {
			// I/O failures give code -1; valueOf turns a null message into text.
			this.listener.onError(String.valueOf(e.getMessage()), -1);
			this.listener.onResult(null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
