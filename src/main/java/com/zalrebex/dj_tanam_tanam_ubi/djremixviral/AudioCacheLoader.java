package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by EXTRA_FILENAME into a new cache map registered under that
 * name. The request's extras, MERGE_AND_DELETE among them, are sent back as they came.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			// A map is registered only when the whole file was read; on any failure nothing is
			// registered.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFile(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// Sent whatever the outcome, with every extra of the request copied in, so a receiver can
		// match the reply to its request. The action ends in LOADED, FILE_NOT_FOUND or ERROR.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
