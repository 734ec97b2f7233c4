/*
 * Keeps cache items in an access-ordered LinkedHashMap that drops its least recently used entry as
 * soon as the count passes the size given to the constructor. Setters create a missing item, while
 * getters hand back a fresh empty item and never add one. Every public method that touches the map
 * holds this object's lock, so the eviction callback and the status listener both run under it.
 * readFile and writeFile move the whole map to and from an app-private file in one fixed binary
 * layout, and mergeFrom copies another map's entries in.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks by key (the track's URI), at most size of them, the least recently used
 * pushed out first, its downloaded file deleted with it.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/**
	 * With size 0, each put makes size() 1, which is more than 0, so the entry just added is
	 * pushed out at once and this map never holds an item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * The app's folder for audio files, handed over by AudioCacheService.onCreate.
	 */
	static String directory = "";
	/**
	 * Both listeners are volatile so another thread can set them, and each use copies the field
	 * into a local before the null check.
	 */
	volatile DeleteListener deleteListener;
	volatile AudioCacheManager.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument turns on access order: get and put move a key to the end, so the
		// eldest entry is the least recently read or written one, while containsKey leaves the
		// order alone.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Example: with size 3, the put that adds a fourth key makes size() 4, and 4 is
				// more than 3, so the eldest entry goes.
				if (this.size() <= size) {
					return false;
				}
				// Runs inside the put, so the file deletion and the DeleteListener call happen
				// while the caller still holds the map's lock.
				AudioCacheMap.this.pushedOut(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void pushedOut(String key, CacheItem item) {
		// An item that is not downloaded, or that has an empty path, is dropped silently, with no
		// file touched and no listener call.
		if (item.downloaded && item.path.length() > 0) {
			boolean deleted = new File(item.path).delete();
			DeleteListener listener = this.deleteListener;
			if (listener != null) {
				listener.onFileDeleted(key, item.path, deleted);
			}
		}
	}

	/**
	 * Every caller holds the lock. A first write to a key puts a new READY item, and that put can
	 * push out another entry.
	 */
	private CacheItem item(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	public synchronized void setItemState(String key, CacheItem.State state) {
		CacheItem item = this.item(key);
		// Setting an item to the state it already has does not notify the listener.
		if (item.state != state) {
			item.state = state;
			AudioCacheManager.StatusListener listener = this.statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	}

	public synchronized void setItemValue(String key, int value) {
		this.item(key).value = value;
	}

	/**
	 * The lock is reentrant, so the value and the state change together and no other synchronized
	 * call can run between them.
	 */
	public synchronized void setItemValue(String key, int value, CacheItem.State state) {
		this.setItemValue(key, value);
		this.setItemState(key, state);
	}

	public synchronized void setItemFlag(String key, boolean flag) {
		this.item(key).downloaded = flag;
	}

	public synchronized void setPath(String key, String path) {
		this.item(key).path = path;
	}

	/**
	 * A missing key gives a new empty item that is not stored, so changes to it never reach the
	 * map. A held key gives the stored object itself and counts as a use for eviction.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean containsItem(String key) {
		return this.items.containsKey(key);
	}

	/**
	 * These three take the lock only inside getItem and read the field after it is released.
	 */
	public boolean isDownloaded(String key) {
		return this.getItem(key).downloaded;
	}

	public String getPath(String key) {
		return this.getItem(key).path;
	}

	public CacheItem.State getState(String key) {
		return this.getItem(key).state;
	}

	/**
	 * Where the item's download is written until it is complete.
	 */
	public String getTempPath(String key) {
		String path = this.getPath(key);
		// An empty path gives "" rather than ".part". Example: "/music/a.mp3" gives
		// "/music/a.mp3.part".
		return path.length() > 0 ? tempPath(path) : "";
	}

	static String tempPath(String path) {
		return path + ".part";
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * A path in the audio folder named after the URI's last segment, taken by no file and no other
	 * item.
	 */
	public synchronized String createDownloadPath(String uri) {
		// Example: a URI ending in /music/song.mp3 gives "song.mp3". A URI with no path segment
		// falls back to "audio".
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		File file = new File(directory, name);
		// The counter prefixes the base name afresh each time, so the names tried are song.mp3,
		// 1_song.mp3, 2_song.mp3 and so on. A path held by this same URI's item does not count as
		// taken, but a file on disk always does.
		for (int i = 1; file.exists() || this.isPathTaken(uri, file.getPath()); i++) {
			file = new File(directory, i + "_" + name);
		}
		return file.getPath();
	}

	/**
	 * Runs under createDownloadPath's lock, and iterating entrySet does not change the access
	 * order.
	 */
	private boolean isPathTaken(String uri, String path) {
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			if (!entry.getKey().equals(uri) && entry.getValue().path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes in the other map's items; the other's item wins where both hold a key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// The other map is copied under its own lock, and the copy is then put under this map's
		// lock, so the two locks are never held together. The CacheItem objects themselves are
		// shared between the maps, not cloned.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// putAll goes through put, so this map's size limit still applies and can push out
			// entries, deleting their files.
			this.items.putAll(copy);
		}
	}

	/**
	 * Layout: an int count, then for each item its key, path, int value, boolean downloaded flag
	 * and state name. The new map has the default size and no DeleteListener. A file holding more
	 * items than that size pushes out the earliest entries as they are read, and any of them
	 * marked downloaded has its file deleted.
	 */
	static AudioCacheMap readFile(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.value = in.readInt();
				item.downloaded = in.readBoolean();
				// valueOf throws IllegalArgumentException for a name the enum does not have. It is
				// rewrapped below, so callers only have to handle IOException. A file that ends
				// too early fails as EOFException, which is also an IOException.
				item.state = CacheItem.State.valueOf(in.readUTF());
				map.items.put(key, item);
			}
			return map;
		} catch (IllegalArgumentException e) {
			throw new IOException("Unknown state in " + filename, e);
		} finally {
			in.close();
		}
	}

	/**
	 * Entries are written in access order, least recent first. readFile puts them back in that
	 * same order, so the eviction order survives a save and reload.
	 */
	synchronized void writeFile(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(this.items.size());
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeInt(item.value);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.state.name());
			}
		} finally {
			out.close();
		}
	}
}
