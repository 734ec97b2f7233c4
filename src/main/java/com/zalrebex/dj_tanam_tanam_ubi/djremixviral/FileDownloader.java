/*
 * Runs download requests one at a time on the IntentService worker. A request without an action
 * carries the source URI, the target path, a timestamp and options, and each outcome is broadcast
 * as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR along with the request's extras. Cancel
 * times are recorded on the main thread, and the worker checks them before it starts and after
 * every buffer it reads. The body goes to the .part path and is renamed onto the target only once
 * it is complete.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI a request into the item's temp path, then moves it to EXTRA_TO_PATH, and
 * reports each step to AudioCacheService through local broadcasts. CANCEL is acted on in
 * onStartCommand, so it reaches a running or a queued download.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.";
	private static final String EXTRA_ACCEPT_HEADER = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.ACCEPT_HEADER";
	/**
	 * When each URI was last cancelled; a cancel stops the downloads requested before it.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * Set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel intent is still passed to super and queued. onHandleIntent then drops it,
		// because it has an action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (uri != null) {
				// A cancel with no timestamp uses the current time, so it stops every request for
				// that URI stamped up to now.
				this.cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = this.cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// Example: with a cancel at 1000, a request stamped 900 or 1000 is cancelled and one
		// stamped 1100 goes ahead. A request with no timestamp counts as 0, so any recorded cancel
		// for its URI stops it.
		return cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
	}

	private void broadcast(Intent request, String name, Intent extras) {
		// The request's extras go in first, and the given extras are laid over them.
		Intent intent = new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
		if (extras != null) {
			intent.putExtras(extras);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Null intents and any intent with an action, cancels included, do no work here.
		if (request == null || request.getAction() != null) {
			return;
		}
		if (this.isCancelled(request)) {
			this.broadcast(request, "CANCELLED", null);
			return;
		}
		// EXTRA_TO_PATH has to be set: the File constructor throws on a null path.
		File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// An existing target without EXTRA_OVERWRITE counts as downloaded, and no connection is
		// made.
		if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			this.broadcast(request, "DOWNLOADED", null);
			return;
		}
		this.broadcast(request, "DOWNLOADING", null);
		File temp = new File(AudioCacheMap.tempPath(target.getPath()));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int status = connection.getResponseCode();
			// Any 4xx or 5xx response becomes an IOException, so it ends in the ERROR branch
			// below.
			if (status >= 400) {
				throw new IOException(status + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Parameters are cut off and the type is lowercased before the check. Example:
			// "Audio/MPEG; charset=x" is checked as "audio/mpeg", so list entries must be
			// lowercase types with no parameters.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// This is -1 when the server sends no length, and that value is passed on as the
			// total.
			long total = connection.getContentLengthLong();
			long loaded = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					// Checked after every read, so a cancel stops the download within one buffer
					// and the partial file is deleted.
					if (this.isCancelled(request)) {
						// The stream is closed before the delete. The finally block closes it
						// again, which FileOutputStream allows.
						out.close();
						temp.delete();
						this.broadcast(request, "CANCELLED", null);
						return;
					}
					out.write(buffer, 0, count);
					loaded += count;
					// One PROGRESS broadcast is sent for each read, each read holding up to 8192
					// bytes, with the running total so far.
					this.broadcast(request, "PROGRESS", new Intent().putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, loaded).putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
				}
			} finally {
				out.close();
				in.close();
			}
			// A failed rename goes to the ERROR branch, which deletes the temp file.
			if (!temp.renameTo(target)) {
				throw new IOException("Unable to move " + temp + " to " + target);
			}
			this.broadcast(request, "DOWNLOADED", null);
		} catch (IOException e) {
			// Any I/O failure removes the partial file. String.valueOf turns a null message into
			// "null".
			temp.delete();
			this.broadcast(request, "ERROR", new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
