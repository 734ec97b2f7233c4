/*
 * Holds a playlist's nine text fields and its AudioItem tracks, along with two helpers that
 * produce one. PlaylistLoader either reads a saved file in two passes, open for the save time
 * alone and read for everything, or writes one with save. Its state goes from PENDING through
 * RUNNING to FINISHED or FAILED, and once CANCELLED it stays there. PlaylistExpander builds the
 * same data from parallel string arrays, checking for a cancel before each track, and toPlaylist
 * copies the result out.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is kept in an app's private file: the save time first, then the
 * playlist's fields, then the tracks.
 */
public class Playlist {
	public final String id;
	public final String name;
	public String title;
	public String subtitle;
	public String description;
	public String category;
	public String creator;
	public String annotation;
	public String image;
	/**
	 * The list reference is final, but its contents can change.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads a saved playlist (open, then read) or saves one.
	 */
	static class PlaylistLoader {
		enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Volatile so that a state set on another thread is seen by the loop in read.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the file was saved.
		 */
		long timestamp;
		private Playlist playlist;
		private String filename;

		PlaylistLoader() {
		}

		/**
		 * Used for saving. A loader made with the no-argument constructor has no playlist, and
		 * save would fail on it.
		 */
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return this.state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return this.state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return this.state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return this.state == LoaderState.FAILED;
		}

		/**
		 * Once CANCELLED, no later RUNNING, FINISHED or FAILED replaces it.
		 */
		private void update(LoaderState state) {
			if (this.state != LoaderState.CANCELLED) {
				this.state = state;
			}
		}

		/**
		 * Opens the file and reads only the save time.
		 */
		void open(Context context, String filename) throws IOException {
			// The filename is kept for read, so read only works after a call to open.
			this.update(LoaderState.RUNNING);
			this.filename = filename;
			try {
				DataInputStream in = new DataInputStream(context.openFileInput(filename));
				try {
					// Only the first eight bytes are read. A missing file throws
					// FileNotFoundException and marks the loader FAILED.
					this.timestamp = in.readLong();
				} finally {
					in.close();
				}
			} catch (IOException e) {
				this.update(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * Reads the rest of the opened file; null once the loader is cancelled.
		 */
		Playlist read(Context context) throws IOException {
			try {
				// The file is reopened from the start, and the save time is read again and
				// skipped.
				DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(this.filename)));
				try {
					in.readLong();
					// id and then name, the same order save writes them in.
					Playlist playlist = new Playlist(in.readUTF(), in.readUTF());
					playlist.title = in.readUTF();
					playlist.subtitle = in.readUTF();
					playlist.description = in.readUTF();
					playlist.category = in.readUTF();
					playlist.creator = in.readUTF();
					playlist.annotation = in.readUTF();
					playlist.image = in.readUTF();
					for (int count = in.readInt(); count > 0; count--) {
						// Checked before each track. A cancel returns null, leaves the state
						// CANCELLED, and the finally block still closes the stream.
						if (this.isCancelled()) {
							return null;
						}
						playlist.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
					}
					this.update(LoaderState.FINISHED);
					return playlist;
				} finally {
					in.close();
				}
			} catch (IOException e) {
				this.update(LoaderState.FAILED);
				throw e;
			}
		}

		void save(Context context, String filename) throws IOException {
			this.update(LoaderState.RUNNING);
			Playlist playlist = this.playlist;
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
				try {
					// The save time is the current time, and open later reads it back as
					// timestamp.
					out.writeLong(System.currentTimeMillis());
					// This order has to match the order of the readUTF calls in read.
					String[] fields = {playlist.id, playlist.name, playlist.title, playlist.subtitle, playlist.description, playlist.category, playlist.creator, playlist.annotation, playlist.image};
					for (String field : fields) {
						writeText(out, field);
					}
					out.writeInt(playlist.tracks.size());
					for (AudioItem track : playlist.tracks) {
						writeText(out, track.url);
						writeText(out, track.title);
						writeText(out, track.description);
						writeText(out, track.type);
					}
				} finally {
					out.close();
				}
				// FINISHED is set only after close, so a failure while flushing on close counts as
				// FAILED.
				this.update(LoaderState.FINISHED);
			} catch (IOException e) {
				this.update(LoaderState.FAILED);
				throw e;
			}
		}

		private static void writeText(DataOutputStream out, String text) throws IOException {
			// writeUTF throws on null, so a null is stored as "" and comes back from read as "". A
			// string over 65535 encoded bytes fails as UTFDataFormatException.
			out.writeUTF(text != null ? text : "");
		}
	}

	/**
	 * Builds a playlist from the built-in track arrays.
	 */
	static class PlaylistExpander {
		private final String id;
		private final String name;
		String title;
		String subtitle;
		String description;
		String category;
		String creator;
		String annotation;
		String image;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * It reuses the loader's enum but only ever sets PENDING, RUNNING, FINISHED and CANCELLED.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		boolean isPending() {
			return this.state == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return this.state == PlaylistLoader.LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return this.state == PlaylistLoader.LoaderState.CANCELLED;
		}

		void cancel() {
			this.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		/**
		 * Adds one track a file; the four arrays run in parallel.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// An expander cancelled before this call stays CANCELLED and adds nothing.
			if (!this.isCancelled()) {
				this.state = PlaylistLoader.LoaderState.RUNNING;
			}
			// Only files sets the count, and the other arrays are indexed by the same i. Example:
			// 3 files with 2 titles adds two tracks and then throws ArrayIndexOutOfBoundsException
			// at i = 2, while extra titles beyond 3 are ignored.
			for (int i = 0; i < files.length; i++) {
				if (this.isCancelled()) {
					// Tracks added before the cancel are kept, and the expander is returned either
					// way.
					return this;
				}
				// Each call appends, so calling expand twice gives both sets of tracks.
				this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!this.isCancelled()) {
				this.state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		Playlist toPlaylist() {
			Playlist playlist = new Playlist(this.id, this.name);
			playlist.title = this.title;
			playlist.subtitle = this.subtitle;
			playlist.description = this.description;
			playlist.category = this.category;
			playlist.creator = this.creator;
			playlist.annotation = this.annotation;
			playlist.image = this.image;
			// The tracks list is copied, but the AudioItem objects are shared with the expander.
			playlist.tracks.addAll(this.tracks);
			return playlist;
		}
	}
}
