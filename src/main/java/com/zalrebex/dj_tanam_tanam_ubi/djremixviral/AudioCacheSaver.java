/*
 * Runs each request in the foreground, finds the map that AudioCacheService has registered under
 * the given filename, and writes it with AudioCacheMap.writeFile. A map that is not registered and
 * a write that throws both end as ERROR. Only the filename is put on the result broadcast, not the
 * request's other extras.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's private file of that name.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService has to call startForeground.
	 */
	static void startForeground(Service service) {
		// The notification is built for the "audio_cache" channel. AudioCacheUpdater uses this
		// same helper.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called before any work, so the service is in the foreground even when no map is found.
		startForeground(this);
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.writeFile(this, filename);
				result = "SAVED";
			} catch (IOException ignore) {
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}
}
