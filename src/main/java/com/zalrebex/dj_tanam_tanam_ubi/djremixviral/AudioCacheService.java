/*
 * Keeps a persistent map from audio URIs to cached files and runs the helper services that
 * download files, save and load that map, and record downloads into other map files. Requests come
 * in as intents through onStartCommand or as direct calls on the bound service. Each request hands
 * its work to FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and the
 * result comes back as a local broadcast to one of four inner receivers registered in onCreate.
 * Those receivers update the active AudioCacheMap, the pending-download set and the
 * foreground-notification count, then re-broadcast the outcome under this class's own action
 * names. The static cacheMaps registry passes map objects by filename between this service and the
 * helpers.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Names containing ".broadcast." are outgoing local broadcasts that listeners in this process
	 * receive. Names containing ".action." are requests that onStartCommand dispatches.
	 */
	public static final String ACTION_ALREADY_IN_CACHE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_DELETED = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.broadcast.DELETED";
	public static final String ACTION_DOWNLOADED = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DOWNLOADING = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_ERROR = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.broadcast.ERROR";
	static final String ACTION_SET_ITEM = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.action.DOWNLOAD";
	private static final String ACTION_SAVE_CACHE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_CANCELLED = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_LOADED = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.broadcast.LOADED";
	public static final String ACTION_SAVED = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.broadcast.SAVED";
	public static final String ACTION_STATUS_CHANGE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * The extras are shared with the helper services. FileDownloader broadcasts carry
	 * EXTRA_AUDIO_CACHE_FILENAME back, which lets FileDownloaderReceiver tell whether a result
	 * belongs to the active map file or to another one.
	 */
	public static final String EXTRA_FILE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.FILE";
	public static final String EXTRA_FILENAME = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_AUTOPLAY = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_KEY = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.KEY";
	public static final String EXTRA_PATH = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.PATH";
	public static final String EXTRA_STATUS = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.STATUS";
	public static final String EXTRA_FROM_URI = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.TOTAL_BYTES";
	/**
	 * Private because only loadAndMerge sets it. The loader echoes it in its broadcasts, and
	 * AudioCacheLoaderReceiver uses it to tell merge loads apart from plain loads.
	 */
	private static final String EXTRA_MERGE_AND_DELETE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ERROR_MESSAGE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.ERROR_MESSAGE";
	public static final String ACTION_START = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.action.START";
	public static final String EXTRA_TIMESTAMP = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.TIMESTAMP";
	public static final String ACTION_DELETE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.action.DELETE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.ONLY_IF_CHANGED";
	/**
	 * Static, so it outlives any single service instance. registerCacheMap creates it lazily as a
	 * ConcurrentHashMap, so it stays null until the first registration and every reader must allow
	 * for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Filename of the load in flight, or "" when there is none. startLoad skips a second request
	 * for this same name, and the loader receiver only reports a cancel, not-found or error for
	 * this name.
	 */
	private String loadingFilename;
	/**
	 * Filename of the save in flight, or "" when there is none. startSave skips a repeat for the
	 * same name, and AudioCacheSaverReceiver ignores results for any other name.
	 */
	private String pendingSaveFilename;
	/**
	 * Filename the active map belongs to. An empty value means the map has no file yet, and in
	 * that case changeCurrent carries its entries into the named map it switches to.
	 */
	private String currentFilename = "";
	/**
	 * Filename of a load waiting for the current save to end. The saver receiver starts that load
	 * once the save finishes, is cancelled or fails, and startLoad clears it when it loads the
	 * same name.
	 */
	private String queuedFilename = "";
	/**
	 * Optional second listener, called by internalStatusListener after the STATUS_CHANGE
	 * broadcast; pass null to setStatusListener to detach it.
	 */
	private AudioCacheManager.StatusListener externalStatusListener;
	/**
	 * Set in onCreate. Every outgoing broadcast and every receiver registration goes through this
	 * process-local manager.
	 */
	LocalBroadcastManager broadcaster;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	/**
	 * Built once and then reused, so content text and progress set by one build carry over to the
	 * next. download resets only the content text.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Count of downloads holding the foreground notification. It rises on every foreground start
	 * and falls on each finish, cancel or error, or when the download does not start, and it is
	 * clamped at 0 so a stray extra finish cannot push it negative.
	 */
	private int activeDownloads;
	/**
	 * URIs handed to FileDownloader that have not yet finished, cancelled or failed. The set is
	 * set back to null whenever its last entry is removed, which is why isPending checks for null
	 * first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * hasChangedSinceSave compares this field with lastSaveTime. It is stamped by every status
	 * change and by every completed load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Stamped when the saver confirms a save of pendingSaveFilename. Both timestamps start at 0,
	 * so nothing counts as unsaved until the first change.
	 */
	private long lastSaveTime;
	/**
	 * Delete listener attached to every map that becomes active. It turns the map's delete result
	 * into a DELETED broadcast, or into an error broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener cacheCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean deleted) {
			if (deleted) {
				AudioCacheService.this.broadcastDeleted(key, path);
				return;
			}
			AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
		}

	};
	/**
	 * Created before onCreate runs. onCreate replaces this map only when it is null or the shared
	 * EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheCallback);

	/**
	 * Installed as the map's statusListener. Stamping lastChangeTime first means the next
	 * saveIfChanged writes the map. It then broadcasts STATUS_CHANGE with the state's enum name
	 * and the key, and finally forwards the call to the external listener.
	 */
	private AudioCacheManager.StatusListener internalStatusListener = new AudioCacheManager.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.State status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcaster.sendBroadcast(intent);
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(key, status);
			}
		}
	};

	public void setStatusListener(AudioCacheManager.StatusListener listener) {
		this.externalStatusListener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance, giving the client the
		// AudioCacheManager methods.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		// The directory is a static field, so every map in the process shares the app-private
		// files/audio folder. download creates the folder with mkdirs before starting a download
		// into it.
		AudioCacheMap.directory = new File(this.getFilesDir(), "audio").getPath();
		// Must run before download or delete, both of which call NetworkUtils.isNetworkAvailable.
		NetworkUtils.init(this);
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 on. The id "audio_cache" must match the one used
		// in getNotificationBuilder; the channel is low importance, with no badge, lights or
		// vibration, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(defaultCacheSize(), this.cacheCallback);
		}

		// Without this listener the map's status changes would not reach lastChangeTime or the
		// STATUS_CHANGE broadcast.
		this.cache.statusListener = this.internalStatusListener;
		// Each receiver is registered at most once per instance. onDestroy unregisters each one
		// and sets it back to null.
		if (this.fileDownloaderReceiver == null) {
			// Listens for the five result actions of FileDownloader: downloaded, downloading,
			// progress, cancelled and error.
			IntentFilter filter = new IntentFilter("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.broadcaster.registerReceiver(this.fileDownloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcaster.registerReceiver(this.saverReceiver, filter);
				// Starting from "" rather than null keeps the equals checks in startSave and the
				// saver receiver well defined.
				this.pendingSaveFilename = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcaster.registerReceiver(this.loaderReceiver, filter);
				// Same as above, so startLoad and the loader receiver compare against "" rather
				// than null.
				this.loadingFilename = "";
			}
		}

		// Listens for AudioCacheUpdater results for downloads recorded into another map file.
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.broadcaster.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	/**
	 * getAction is read without a null check, so the intent must carry an action. ACTION_START
	 * does nothing beyond keeping the service started, and unknown actions are ignored.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (!action.equals(ACTION_START)) {
			if (action.equals(ACTION_SAVE_CACHE)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with no EXTRA_FILENAME and currentFilename "a", the save targets "a".
				// If both are empty, startSave receives the empty or null name and does nothing.
				if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
					filename = this.currentFilename;
				}

				boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				// With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless a status change is
				// newer than the last confirmed save.
				if (!onlyIfChanged || this.hasChangedSinceSave()) {
					this.saveCacheFile(filename);
				}
			} else if (action.equals(ACTION_LOAD_CACHE)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
					filename = this.currentFilename;
				}

				this.startLoad(filename);
			} else if (!action.equals(ACTION_SET_ITEM)) {
				if (action.equals(ACTION_DOWNLOAD)) {
					// EXTRA_FROM_URI is the cache key. The autoplay PendingIntent may be absent,
					// and download only forwards it when it is present.
					String key = intent.getStringExtra(EXTRA_FROM_URI);
					boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					this.download(key, overwrite, autoplay, autoplayIntent);
				} else if (action.equals(ACTION_DELETE)) {
					this.delete(intent.getStringExtra(EXTRA_FROM_URI));
				}
			}
		}

		// START_NOT_STICKY: each request is handed on before this returns, and the service is
		// not restarted with the intents it has already handed on; a null intent is not expected
		// here.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so helper results that arrive after this point are not
		// handled by this instance.
		if (this.fileDownloaderReceiver != null) {
			this.broadcaster.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.broadcaster.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.pendingSaveFilename = "";
		}

		if (this.loaderReceiver != null) {
			this.broadcaster.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if (this.updaterReceiver != null) {
			this.broadcaster.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// pendingSaveFilename was just reset to "", so the duplicate check in startSave cannot
		// block this final save. startSave also registers the map in cacheMaps before the
		// reference is dropped below.
		this.saveIfChanged();
		if (this.cache != null) {
			// The map can live on in the static registry, so its callbacks into this destroyed
			// service are detached.
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}

		this.cache = null;
		super.onDestroy();
	}

	/**
	 * Size passed to every new AudioCacheMap this class creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * A null map removes the filename's entry, and a null or empty filename is ignored. Example:
	 * registerCacheMap("a", m) then registerCacheMap("a", null) leaves "a" unregistered.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}

			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first registration, or for a name that was
	 * never registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	// Remembers that this cache file no longer needs to be merged
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			// Uses the prefs file "AudioCacheService" with the key "notfound_" plus the filename,
			// which loadAndMerge reads. Nothing in this class clears the flag, so a flagged name
			// is never merged again.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A save already pending for the same filename is not restarted. The map is registered under
	 * the filename before the saver starts, so the saver can find it by name. The saver is started
	 * through ContextCompat.startForegroundService.
	 */
	private void startSave(String filename, AudioCacheMap cache) {
		if (filename != null) {
			if (filename.length() > 0) {
				if (cache != null && !filename.equals(this.pendingSaveFilename)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					registerCacheMap(filename, cache);
					intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					this.pendingSaveFilename = filename;
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * loadingFilename is set before the loader starts, so a second call for the same name is
	 * skipped until a loader result resets it. Clearing a matching queuedFilename stops the saver
	 * receiver from loading it a second time.
	 */
	void startLoad(String filename) {
		if (filename != null) {
			if (filename.length() > 0) {
				if (!filename.equals(this.loadingFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					this.loadingFilename = filename;
					startService(intent);
					if (filename.equals(this.queuedFilename)) {
						this.queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * False for a null key and whenever the set is null, which it is while no download is pending.
	 */
	boolean isPending(String key) {
		return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
	}

	/**
	 * If no map is registered under the name, a fresh map becomes active, is registered and starts
	 * loading. If a map is registered, it takes this service's listeners; when hasAutosave is set
	 * it first absorbs the active map's entries through mergeFrom, then becomes the active map.
	 * The LOADED handler calls this again with hasAutosave true.
	 */
	private void setCurrentFilename(String filename, boolean hasAutosave) {
		AudioCacheMap cache = getCacheMap(filename);
		if (cache == null) {
			this.cache = new AudioCacheMap(defaultCacheSize(), this.cacheCallback);
			this.cache.statusListener = this.internalStatusListener;
			registerCacheMap(filename, this.cache);
			this.startLoad(filename);
		} else {
			cache.deleteListener = this.cacheCallback;
			cache.statusListener = this.internalStatusListener;
			if (hasAutosave && this.cache != null && cache != this.cache) {
				cache.mergeFrom(this.cache);
			}

			this.cache = cache;
		}

		this.currentFilename = filename;
	}

	/**
	 * filename must not be null, because length() is called on it; an empty name is ignored and
	 * the current name is a no-op. A named current map is re-registered and saved before the
	 * switch and is not merged. An unnamed map is merged into the target so its entries carry
	 * over.
	 */
	public void changeCurrent(String filename) {
		if (filename.length() > 0) {
			if (this.cache == null) {
				this.setCurrentFilename(filename, false);
			} else {
				if (filename.equals(this.currentFilename)) {
					return;
				}

				if (this.currentFilename != null && this.currentFilename.length() > 0) {
					registerCacheMap(this.currentFilename, this.cache);
					this.saveCacheFile(this.currentFilename);
					this.setCurrentFilename(filename, false);
				} else {
					this.setCurrentFilename(filename, true);
				}
			}
		}
	}

	/**
	 * Always saves the active map, whatever filename is given.
	 */
	private void saveCacheFile(String filename) {
		this.startSave(filename, this.cache);
	}

	/**
	 * Writes the map only when a status change or load is newer than the last confirmed save.
	 */
	private void saveIfChanged() {
		if (this.hasChangedSinceSave()) {
			this.startSave(this.currentFilename, this.cache);
		}

	}

	/**
	 * Skipped when the name has the not-found flag or is the current file. The load carries
	 * EXTRA_MERGE_AND_DELETE, and loadingFilename is not set, so several merge loads can run at
	 * once. AudioCacheLoaderReceiver does the merge.
	 */
	public void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean isNotFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					isNotFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			if (!isNotFound) {
				if (!filename.equals(this.currentFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
					this.startService(intent);
				}
			}
		}
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * The item key goes in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
	 */
	void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * EXTRA_FILE is "" here, meaning the error is not tied to one item.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		this.broadcaster.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * The downloaded, downloading, already-in-cache and deleted broadcasts share the same shape:
	 * the key in EXTRA_FROM_URI and the file path in EXTRA_TO_PATH.
	 */
	void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		this.broadcaster.sendBroadcast(intent);
	}

	void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		this.broadcaster.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		this.broadcaster.sendBroadcast(intent);
	}

	void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Every call increments activeDownloads; each increment needs a matching decrement, in a
	 * receiver or in stopForegroundNotification, for the notification to be removed.
	 */
	private void startForegroundNotification(Notification notification) {
		++this.activeDownloads;
		// Every call uses the same notification id, so a later download replaces the shown
		// notification instead of adding one.
		this.startForeground(R.id.audio_download_notification, notification);
	}

	private void stopForegroundNotification() {
		// Example: with a count of 2 the notification stays and the count becomes 1. From 1 it
		// drops to 0 and the notification is removed.
		if (--this.activeDownloads <= 0) {
			this.activeDownloads = 0;
			this.stopForeground(true);
		}
	}

	private boolean hasChangedSinceSave() {
		// Strictly greater, so equal timestamps count as already saved.
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * The set ignores duplicates, so the later DOWNLOADING broadcast re-adding the same URI
	 * changes nothing.
	 */
	private void addPendingDownload(String uri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}

		this.pendingDownloads.add(uri);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			// Ongoing, silent after the first alert, with the system download icon, no timestamp,
			// and the channel id created in onCreate.
			this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already cached, or queued; false with no
	 * cache, an empty URI, or no network. The foreground notification starts before those checks
	 * and is released again on the false paths and the already-cached path.
	 */
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returning before the notification starts keeps a repeated request from adding a second
		// count for the same URI.
		if (this.isPending(uri)) {
			return true;
		}
		Notification notification = this.getNotificationBuilder().setContentText("").build();
		this.startForegroundNotification(notification);
		if (this.cache != null && uri != null && uri.length() > 0) {
			// A cached entry counts only while its file still exists. If the file was removed, the
			// code falls through and downloads it again. overwrite skips this check entirely.
			if (!overwrite && this.cache.isDownloaded(uri)) {
				String path = this.cache.getPath(uri);
				if ((new File(path)).exists()) {
					this.cache.setItemState(uri, CacheItem.State.READY);
					this.broadcastAlreadyInCache(uri, path);
					this.stopForegroundNotification();
					return true;
				}
			}

			if (NetworkUtils.isNetworkAvailable()) {
				// The item is marked QUEUED and the download path is stored in the map before
				// FileDownloader starts. Later getPath calls and the receivers then see the same
				// path.
				this.cache.setItemState(uri, CacheItem.State.QUEUED);
				(new File(this.cache.getDirectory())).mkdirs();
				String path = this.cache.createDownloadPath(uri);
				this.cache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, this.cache.getPath(uri));
				intent.putExtra("com.studioapps.dj_tanam_tanam_ubi.djremixviral.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// FileDownloader echoes this filename in its broadcasts. If the user switches
				// files before the download finishes, the result is sent to AudioCacheUpdater for
				// the old file.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}

				// The downloader always receives overwrite false; the caller's flag only bypasses
				// the already-cached check above.
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> mimesToIgnore = new ArrayList<>();
				mimesToIgnore.add("text/html");
				// Passes text/html to FileDownloader under EXTRA_UNACCEPTABLE_MIME_TYPES.
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimesToIgnore);
				this.startService(intent);
				// The count was already raised above. The matching decrement comes from
				// FileDownloaderReceiver or AudioCacheUpdaterReceiver when the download ends.
				this.addPendingDownload(uri);
				return true;
			}
		}

		this.stopForegroundNotification();
		return false;
	}

	public boolean download(String uri) {
		return this.download(uri, false, false, null);
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING items. It does not touch the count or the pending set;
	 * FileDownloaderReceiver does that when the CANCELLED broadcast arrives.
	 */
	public void cancelDownload(String uri) {
		if (this.cache != null && uri != null && uri.length() > 0) {
			CacheItem.State state = this.cache.getState(uri);
			if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				Intent intent = new Intent("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
				intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
				this.startService(intent);
			}

		}
	}

	/**
	 * Returns false with no map, an empty URI, no network, or an item not marked downloaded.
	 * Otherwise it returns true before deletion finishes. A missing file is marked not downloaded
	 * and READY at once, with no broadcast. An existing file is deleted by FileDeleteTask, and its
	 * callback does the same marking and broadcasts.
	 */
	public boolean delete(final String uri) {
		if (this.cache != null && uri != null && uri.length() > 0) {
			if (!NetworkUtils.isNetworkAvailable()) {
				return false;
			} else if (!this.cache.isDownloaded(uri)) {
				return false;
			} else {
				final String path = this.cache.getPath(uri);
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							public void onDeleteResult(boolean success) {
								if (success) {
									cache.setItemFlag(uri, false);
									cache.setItemState(uri, CacheItem.State.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}

							}
						});
						task.execute(path);
					} else {
						this.cache.setItemFlag(uri, false);
						this.cache.setItemState(uri, CacheItem.State.READY);
					}
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded into another map file. SAVED always
	 * re-broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR all release a foreground slot, but only
	 * for a key that is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is ignored, so playback simply does
								// not start.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);
						// When the last download ends, the map is saved before the foreground
						// notification is dropped.
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Merge loads fold another file's map into the active one.
	 * Plain loads activate the loaded map only if its file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					boolean success = false;
					if (merge) {
						// Merge the loaded map into the current cache, then drop its file
						if (filename.length() > 0) {
							if (!filename.equals(currentFilename)) {
								// Works only if a map is registered under the loaded filename.
								// Without one, nothing is merged and no LOADED broadcast is sent.
								AudioCacheMap fromCache = AudioCacheService.getCacheMap(filename);
								if (fromCache != null) {
									fromCache.deleteListener = cacheCallback;
									fromCache.statusListener = internalStatusListener;
									if (cache != null && fromCache != cache) {
										// The loaded map absorbs the active map's entries,
										// replaces it, and is registered under currentFilename, so
										// the next save of the current file writes the merged
										// content.
										fromCache.mergeFrom(cache);
									}

									cache = fromCache;
									AudioCacheService.registerCacheMap(currentFilename, cache);
									// getFileStreamPath resolves the name inside the app's files
									// directory. The source file is deleted in the background, and
									// the delete result is ignored.
									File fromFile = AudioCacheService.this.getFileStreamPath(filename);
									final String fromPath = fromFile.getAbsolutePath();
									if (fromFile.exists()) {
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											public void onDeleteResult(boolean success) {
											}

										});
										task.execute(fromPath);
									}

									// The not-found flag stops loadAndMerge from requesting this
									// file again, and its registry entry is removed.
									AudioCacheService.markNotFound(AudioCacheService.this, filename);
									if (AudioCacheService.getCacheMap(filename) != null && cacheMaps != null) {
										cacheMaps.remove(filename);
									}

									success = true;
								}
							}
						}

						if (success) {
							// The stamp makes the next saveIfChanged write the merged map.
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else if (filename.equals(AudioCacheService.this.currentFilename)) {
						AudioCacheService.this.setCurrentFilename(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only a cancel for the load in flight is reported, and that frees startLoad for
				// this name again.
				if (filename != null && filename.equals(loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing merge source is only flagged, with no broadcast. A missing plain load
				// is reported as a generic error.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					AudioCacheService.this.broadcastError();
					loadingFilename = "";
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge loads produce no broadcast.
				if (!merge && filename != null && filename.equals(loadingFilename)) {
					AudioCacheService.this.broadcastError();
					loadingFilename = "";
				}
			}

		}
	}

	/**
	 * Results are handled only for pendingSaveFilename. SAVED stamps lastSaveTime and broadcasts
	 * SAVED. In all three outcomes the pending save is cleared first, so the queued load starts
	 * only after the save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingSaveFilename)) {
					// hasChangedSinceSave compares status-change times against this completion
					// time.
					lastSaveTime = System.currentTimeMillis();
					AudioCacheService.this.broadcaster.sendBroadcast((new Intent()).setAction(AudioCacheService.ACTION_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
					pendingSaveFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						AudioCacheService.this.startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingSaveFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					pendingSaveFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						AudioCacheService.this.startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingSaveFilename)) {
					AudioCacheService.this.broadcastError();
					pendingSaveFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						AudioCacheService.this.startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}

		}
	}

	/**
	 * Handles FileDownloader results. A result is handled when it belongs to the current map file
	 * or its URI is already in the active map; other results are dropped, except that a DOWNLOADED
	 * for another file is passed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Becomes 1 when this result must release one foreground slot, that is, when it
			// belongs to the current file or the URI is pending.
			int activeIncrement = 0;
			String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean currentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
			String uri;
			if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					// A start reported for another file is ignored unless the active map also
					// holds the URI.
					if (!currentFile && !cache.containsItem(uri)) {
						return;
					}

					String path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setItemState(uri, CacheItem.State.DOWNLOADING);
					// Adding the URI here also covers downloads this instance did not start, so
					// their later result releases a slot.
					addPendingDownload(uri);
					AudioCacheService.this.broadcastDownloading(uri, path);
				}
			}

			if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (currentFile || cache.containsItem(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setItemFlag(uri, true);
						cache.setItemState(uri, CacheItem.State.DOWNLOADED);
						if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}

						// Checked before the URI is removed from pendingDownloads below; removing
						// it first would make isPending false and skip the decrement.
						if (currentFile || AudioCacheService.this.isPending(uri)) {
							activeIncrement = 1;
						}

						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(uri, path);
						if (activeIncrement != 0) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded there by AudioCacheUpdater
					if (!currentFile) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Needs a non-empty filename, URI and path. All downloader extras,
						// including the autoplay flag and intent, are copied, then the filename,
						// key and path are set explicitly.
						if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
							Intent updaterIntent = new Intent("com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
							updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, uri);
							updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
							// The updater's SAVED, CANCELLED or ERROR result comes back to
							// AudioCacheUpdaterReceiver with the URI in EXTRA_KEY.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}

					}
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
				uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (!currentFile && !cache.containsItem(uri)) {
						return;
					}

					// Both counts default to 0 when the extra is missing.
					long loaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
					long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					String file = "";
					if (path != null) {
						// Only the last path segment is shown; for example, "/a/b/song.mp3" displays
						// "song.mp3".
						int position = path.lastIndexOf('/');
						if (position < 0) {
							position = path.lastIndexOf('\\');
						}

						if (position >= 0) {
							file = path.substring(position + 1);
						} else {
							file = path;
						}
					}

					// The shared builder is reused and posted under the id given to
					// startForeground, so the foreground notification itself shows the file name
					// and progress. The byte counts are cast to int for setProgress.
					NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder().setContentText(file).setProgress((int) total, (int) loaded, false);
					Notification notification = builder.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
				uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && (currentFile || cache.containsItem(uri))) {
					// As with DOWNLOADED, the slot check runs before the pending entry is removed.
					cache.setItemState(uri, CacheItem.State.CANCELLED);
					if (currentFile || AudioCacheService.this.isPending(uri)) {
						activeIncrement = 1;
					}

					if (activeIncrement != 0 && pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					if (activeIncrement != 0) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.studioapps.dj_tanam_tanam_ubi.djremixviral.FileDownloader.broadcast.ERROR".equals(action)) {
				uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && (currentFile || cache.containsItem(uri))) {
					// A non-empty message is sent in EXTRA_FILE of an ERROR broadcast. Without a
					// message, a generic ERROR with an empty EXTRA_FILE is sent.
					cache.setItemState(uri, CacheItem.State.ERROR);
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(AudioCacheService.ACTION_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(AudioCacheService.EXTRA_FILE, message);
						AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
					} else {
						AudioCacheService.this.broadcastError();
					}

					// Evaluated before the pending entry is removed, for the same reason as in the
					// DOWNLOADED branch.
					if (currentFile || AudioCacheService.this.isPending(uri)) {
						activeIncrement = 1;
					}

					if (activeIncrement != 0 && pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					if (activeIncrement != 0) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}
	}

	/**
	 * The accessors below forward to the active map. When there is none, as after onDestroy, the
	 * setters do nothing and the getters return CacheItem.empty(), false or "".
	 */
	public void setItemValue(String key, int value) {
		if (this.cache != null) {
			this.cache.setItemValue(key, value);
		}

	}

	public void setItemValue(String key, int value, CacheItem.State state) {
		if (this.cache != null) {
			this.cache.setItemValue(key, value, state);
		}

	}

	public void setItemState(String key, CacheItem.State state) {
		if (this.cache != null) {
			this.cache.setItemState(key, state);
		}

	}

	public void setItemFlag(String key, boolean flag) {
		if (this.cache != null) {
			this.cache.setItemFlag(key, flag);
		}

	}

	public CacheItem getItem(String key) {
		return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
	}

	public boolean containsItem(String key) {
		return this.cache != null ? this.cache.containsItem(key) : false;
	}

	public boolean isDownloaded(String key) {
		return this.cache != null ? this.cache.isDownloaded(key) : false;
	}

	public String getPath(String key) {
		return this.cache != null ? this.cache.getPath(key) : "";
	}

	public String getTempPath(String key) {
		return this.cache != null ? this.cache.getTempPath(key) : "";
	}

	public String getCacheDirectory() {
		return this.cache != null ? this.cache.getDirectory() : "";
	}
}
