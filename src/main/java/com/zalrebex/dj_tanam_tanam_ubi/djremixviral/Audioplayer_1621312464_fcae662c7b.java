/*
 * Shows the saved playlist's track titles and the details of a chosen track. onCreate subscribes
 * to the playlist manager's broadcasts and starts the intent built by createLoadIntent. A
 * PLAYLIST_NOT_LOADED result leads to expandPlaylist, and any other matching result leads to
 * showTracks with the manager's current playlist. A click runs one TrackRequest at a time under a
 * progress dialog. Its result arrives off the main thread in handleTrackResult, which moves the UI
 * work to runOnUiThread, and the info fields become dialog text through updateInfoText.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks, and shows a track's info when it is
 * chosen.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1621312464_fcae662c7b extends ListActivity {
	/**
	 * Used as the saved file's name, and as both the id and the name of a newly built playlist.
	 */
	static final String PLAYLIST_FILE = "playlist";
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * These six fields are the values that updateInfoText joins into infoText.
	 */
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoUrl = "";
	String infoText = "";
	/**
	 * Set when infoText should replace the message of a cached dialog. onPrepareDialog clears it
	 * after one use.
	 */
	boolean refreshInfoDialog;
	volatile String lastError;
	/**
	 * Volatile because it is set on the main thread and cleared through finishTrackInfoRequest on
	 * the request's thread. While it is non-null, clicks are ignored.
	 */
	private volatile TrackRequest trackRequest;
	private List<AudioItem> tracks = new ArrayList<>();
	private LocalBroadcastManager broadcastManager;
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions carry the manager's prefix, so only the ending is compared. PLAYLIST_LOADED
			// and PLAYLIST_EXPANDED both take the else branch.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				Audioplayer_1621312464_fcae662c7b.this.expandPlaylist();
			} else {
				Audioplayer_1621312464_fcae662c7b.this.showTracks(Audioplayer_1621312464_fcae662c7b_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String prefix = Audioplayer_1621312464_fcae662c7b_PlaylistManager.getPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		// The filter also requires CATEGORY_DEFAULT, the category the other services here add to
		// their own broadcasts.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		// The receiver is registered before the load starts, so the result broadcast cannot arrive
		// before there is anything listening for it.
		this.startService(Audioplayer_1621312464_fcae662c7b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered first, so a late broadcast cannot reach this activity after
		// it is destroyed.
		this.broadcastManager.unregisterReceiver(this.playlistReceiver);
		super.onDestroy();
	}

	/**
	 * No playlist is saved yet: a new one is built from the built-in track list, and saved.
	 */
	private void expandPlaylist() {
		// An empty playlist is made current before the expand request goes out.
		Audioplayer_1621312464_fcae662c7b_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, PLAYLIST_FILE));
		Intent intent = new Intent(Audioplayer_1621312464_fcae662c7b_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1621312464_fcae662c7b_PlaylistManager.class);
		// Resource ids of the string arrays, passed by id rather than by content.
		intent.putExtra(Audioplayer_1621312464_fcae662c7b_PlaylistManager.PARAM_FILES_RES_ID, R.array.track_files);
		intent.putExtra(Audioplayer_1621312464_fcae662c7b_PlaylistManager.PARAM_TITLES_RES_ID, R.array.track_titles);
		intent.putExtra(Audioplayer_1621312464_fcae662c7b_PlaylistManager.PARAM_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
		intent.putExtra(Audioplayer_1621312464_fcae662c7b_PlaylistManager.PARAM_TRACK_TYPES_RES_ID, R.array.track_types);
		intent.putExtra(Audioplayer_1621312464_fcae662c7b_PlaylistManager.PARAM_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audioplayer_1621312464_fcae662c7b_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, true);
		this.startService(intent);
	}

	private void showTracks(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		// The tracks are copied, so list positions keep matching this list even if the playlist
		// changes later.
		this.tracks = new ArrayList<>(playlist.tracks);
		List<String> titles = new ArrayList<>();
		for (AudioItem track : this.tracks) {
			titles.add(track.title);
		}
		this.setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	/**
	 * A chosen track's info is asked for, unless a request is still running.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		if (this.trackRequest != null) {
			return;
		}
		// The adapter was built from this.tracks in the same order, so the list position is also
		// the index here.
		AudioItem item = this.tracks.get(position);
		this.showDialog(DIALOG_GETTING_TRACK_INFO);
		this.trackRequest = new TrackRequest(item.url, new TrackLoadListener(this, item));
		this.trackRequest.start();
	}

	/**
	 * Called off the main thread with what the request found; null when it failed.
	 */
	static void handleTrackResult(final Audioplayer_1621312464_fcae662c7b activity, final AudioItem item, TrackResult result) {
		// A failed request clears trackRequest first, so a new click is possible by the time the
		// error shows.
		if (result == null) {
			finishTrackInfoRequest(activity);
			activity.runOnUiThread(new TrackInfoErrorRunnable(activity));
		} else if (result.contentType != null && result.contentType.startsWith("audio/")) {
			// TrackInfo.read runs on this thread, not the main one, and only the result is posted
			// to the UI.
			final TrackInfo info = TrackInfo.read(item.url);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new TrackInfoListener(activity, item).onTrackInfo(info);
				}
			});
		} else {
			activity.runOnUiThread(new ShowTrackDialogTask(activity, item));
		}
	}

	static void finishTrackInfoRequest(Audioplayer_1621312464_fcae662c7b activity) {
		activity.trackRequest = null;
	}

	/**
	 * The cached dialog is dropped, so the next showDialog rebuilds it through onCreateDialog with
	 * the current infoText.
	 */
	static void resetInfoDialog(Audioplayer_1621312464_fcae662c7b activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * The info dialog's text from the six fields, an empty one left out.
	 */
	static void updateInfoText(Audioplayer_1621312464_fcae662c7b activity) {
		// values and labels run in parallel. Each label is a format string that takes its value.
		String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoUrl};
		int[] labels = {R.string.info_title, R.string.info_artist, R.string.info_album, R.string.info_genre, R.string.info_comment, R.string.info_url};
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Null and empty values are skipped, and a newline goes only between entries. Example:
			// if only the title and URL are set, the text has two lines.
			if (values[i] != null && values[i].length() > 0) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(activity.getString(labels[i], values[i]));
			}
		}
		activity.infoText = text.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_TRACK_INFO) {
			// The Activity caches this dialog after the first show, so later text has to come
			// through onPrepareDialog or resetInfoDialog.
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(this.infoText).setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs before every show, but the message is only replaced when a refresh
		// was asked for.
		if (id == DIALOG_TRACK_INFO && this.refreshInfoDialog) {
			((AlertDialog) dialog).setMessage(this.infoText);
			this.refreshInfoDialog = false;
		}
	}
}
