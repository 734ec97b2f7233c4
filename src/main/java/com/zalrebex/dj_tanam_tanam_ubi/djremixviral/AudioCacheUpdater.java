/*
 * Runs each request in the foreground. For SET_DOWNLOADED it takes the cache map to update, marks
 * the key as downloaded at the given path, and writes the map to its file. The result broadcast
 * carries all of the request's extras.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: its registered map,
 * else the file, else a new map.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called before the action check, so an intent that is then ignored still puts the service
		// in the foreground.
		AudioCacheSaver.startForeground(this);
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.readFile(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error here: a new empty map with the default size
					// is made, and it is written out below.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// The state is set last, so a status listener told of DOWNLOADED already finds the
			// path and the flag in place.
			map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			map.setItemFlag(key, true);
			map.setItemState(key, CacheItem.State.DOWNLOADED);
			// A map read from the file or newly created is only written out here and is never
			// registered.
			map.writeFile(this, filename);
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
