/*
 * Runs the same playlist checks against two PlaylistManager classes that differ in action and
 * extra prefixes and in the name of their status method. Each test builds intents with the row's
 * prefixes and runs them through a Robolectric IntentService controller, reaches the classes'
 * static helpers by reflection, and reads the outcome from the recorded broadcasts, their STATUS
 * extra, the kept status and AudioService.playlist.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.actions;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.record;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Both PlaylistManagers, each under its own names, run through onHandleIntent as Android runs it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row: class simple name, action and broadcast prefix, extra prefix, and status
		// method name; the first is shown as the test name.
		return asList(new Object[][] {
				{"Audioplayer_1621312464_fcae662c7b_PlaylistManager", "com.samplestudio.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312464_fcae662c7b.PlaylistManager.", "com.samplestudio.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.", "readStatus"},
				{"Audioplayer_1621312460_806c7281ee_PlaylistManager", "com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.", "com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.", "getStatus"}});
	}

	private final Application application = RuntimeEnvironment.getApplication();
	private final String prefix;
	private final String extra;
	private final String statusMethod;
	private Class<? extends IntentService> manager;
	private List<Intent> broadcasts;

	public PlaylistManagerTest(String name, String prefix, String extra, String statusMethod) throws Exception {
		// Loads the class from this test's package; asSubclass fails unless it extends
		// IntentService.
		this.manager = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(IntentService.class);
		this.prefix = prefix;
		this.extra = extra;
		this.statusMethod = statusMethod;
	}

	@Before
	public void setUp() {
		// Records broadcasts of the five listed actions in arrival order, so tests compare their
		// action suffixes.
		this.broadcasts = record(this.prefix + "broadcast.PLAYLIST_LOADED", this.prefix + "broadcast.PLAYLIST_NOT_LOADED", this.prefix + "broadcast.PLAYLIST_EXPANDED", this.prefix + "broadcast.PLAYLIST_SAVED", this.prefix + "broadcast.ERROR");
	}

	/**
	 * Invokes the first declared method of that name as a static method, whatever its visibility;
	 * overloads are not told apart.
	 */
	private Object call(String method, Object... args) throws Exception {
		for (Method candidate : this.manager.getDeclaredMethods()) {
			if (candidate.getName().equals(method)) {
				candidate.setAccessible(true);
				return candidate.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private Intent intent(String action, String filename) {
		// Explicit intent to the manager class with the file name in the FILENAME extra; a null
		// name is passed as is.
		return new Intent(this.prefix + "action." + action, null, this.application, this.manager).putExtra(this.extra + "FILENAME", filename);
	}

	private void handle(Intent intent) {
		// Creates a fresh service for each intent and handles that one intent.
		Robolectric.buildIntentService(this.manager, intent).create().handleIntent();
	}

	/**
	 * One service is started with the first intent, then handles the second.
	 */
	private void handleAfter(Intent first, Intent second) throws Exception {
		// onStartCommand delivers the first intent, a cancel, to the live service; onHandleIntent
		// is then called directly with the second, so the cancel is already in when the load or
		// expand runs.
		IntentService service = Robolectric.buildIntentService(this.manager, first).create().get();
		service.onStartCommand(first, 0, 1);
		Method handler = this.manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handler.setAccessible(true);
		handler.invoke(service, second);
		TestSupport.idle();
	}

	private Intent expandIntent() {
		// Builds the tracks from the track_files, titles, descriptions and types arrays, and asks
		// for a save to expanded afterwards.
		return this.intent("EXPAND", "expanded").putExtra(this.extra + "FILES_RES_ID", R.array.track_files).putExtra(this.extra + "TITLES_RES_ID", R.array.track_titles).putExtra(this.extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(this.extra + "TRACK_TYPES_RES_ID", R.array.track_types).putExtra(this.extra + "SAVE_AFTER_EXPANDING", true);
	}

	private String lastStatus() {
		return this.broadcasts.get(this.broadcasts.size() - 1).getStringExtra(this.extra + "STATUS");
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception {
		Playlist playlist = new Playlist("id-1", "name");
		playlist.title = "Title";
		playlist.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "first", "audio/mpeg"));
		playlist.tracks.add(new AudioItem("http://127.0.0.1/b.mp3", "B", null, "audio/mpeg"));
		// Track B has a null description, which the save and load must get through.
		this.call("setCurrentPlaylist", playlist);
		this.handle(this.intent("SAVE", "saved"));
		assertEquals(PlaylistStatus.SAVED, this.call(this.statusMethod, this.application));
		// Clearing the current playlist makes the later checks see only what the load produced.
		this.call("setCurrentPlaylist", (Object) null);
		this.handle((Intent) this.call("createLoadIntent", this.application, "saved"));
		assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions(this.broadcasts));
		// The load broadcast names the loaded playlist's id.
		assertEquals("id-1", this.broadcasts.get(1).getStringExtra(this.extra + "PLAYLIST_ID"));
		Playlist loaded = (Playlist) this.call("getCurrentPlaylist");
		assertEquals("Title", loaded.title);
		assertEquals(2, loaded.tracks.size());
		assertEquals("http://127.0.0.1/b.mp3", loaded.tracks.get(1).url);
		assertEquals("B", loaded.tracks.get(1).title);
		// A successful load keeps FRESH, and the loaded playlist is also handed to AudioService.
		assertEquals(PlaylistStatus.FRESH, this.call(this.statusMethod, this.application));
		assertEquals(loaded, AudioService.playlist);
	}

	@Test
	public void staleMissingOrUnnamedPlaylistIsNotLoaded() throws Exception {
		this.call("setCurrentPlaylist", new Playlist("id-2", "name"));
		this.handle(this.intent("SAVE", "old"));
		// Sleeping 20 ms makes the file older than the 5 ms max age, so the load gives STALE.
		Thread.sleep(20);
		this.handle(this.intent("LOAD", "old").putExtra(this.extra + "MAX_AGE_MILLISECS", 5L));
		assertEquals("STALE", this.lastStatus());
		this.handle(this.intent("LOAD", "missing"));
		assertEquals("NOT_FOUND", this.lastStatus());
		// An empty file name ends in ERROR_LOADING with an ERROR broadcast, whereas stale and
		// missing files send PLAYLIST_NOT_LOADED.
		this.handle(this.intent("LOAD", ""));
		assertEquals("ERROR_LOADING", this.lastStatus());
		assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), actions(this.broadcasts));
	}

	@Test
	public void expandBuildsTheTracksFromTheArraysAndSaves() throws Exception {
		this.call("setCurrentPlaylist", new Playlist("id-3", "name"));
		this.handle(this.expandIntent());
		// SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED, and the expand keeps
		// the playlist's id.
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(this.broadcasts));
		Resources resources = this.application.getResources();
		Playlist expanded = (Playlist) this.call("getCurrentPlaylist");
		assertEquals("id-3", expanded.id);
		assertEquals(expanded, AudioService.playlist);
		String[] titles = new String[expanded.tracks.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = expanded.tracks.get(i).title;
		}
		assertArrayEquals(resources.getStringArray(R.array.track_titles), titles);
		assertEquals(resources.getStringArray(R.array.track_files)[1], expanded.tracks.get(1).url);
		assertTrue(this.application.getFileStreamPath("expanded").exists());

		// With no current playlist, expanding fails as ERROR_EXPANDING.
		this.call("setCurrentPlaylist", (Object) null);
		this.handle(this.expandIntent());
		assertEquals("ERROR_EXPANDING", this.lastStatus());
	}

	@Test
	public void cancelStopsALoadOrAnExpand() throws Exception {
		this.call("setCurrentPlaylist", new Playlist("id-4", "name"));
		this.handle(this.intent("SAVE", "cancelled"));
		Intent cancel = this.intent("CANCEL", null);
		// Each cancelled run sends ERROR with the matching CANCELLED status, and the last one is
		// kept as the status.
		this.handleAfter(cancel, this.intent("LOAD", "cancelled"));
		assertEquals("CANCELLED_LOADING", this.lastStatus());
		this.handleAfter(cancel, this.expandIntent());
		assertEquals("CANCELLED_EXPANDING", this.lastStatus());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, this.call(this.statusMethod, this.application));
		assertEquals(asList("PLAYLIST_SAVED", "ERROR", "ERROR"), actions(this.broadcasts));
	}

	@Test
	public void statusHelpersFollowTheKeptStatus() throws Exception {
		// Preferences are named by the prefix without its trailing dot and hold the status under
		// STATUS.
		String preferences = this.prefix.substring(0, this.prefix.length() - 1);
		this.application.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		assertEquals(PlaylistStatus.EXPANDING, this.call(this.statusMethod, this.application));
		// EXPANDING counts as loading, saving and expanding at once; SAVING below counts only as
		// saving.
		assertEquals(asList(true, true, true), asList(this.call("isLoading", this.application), this.call("isSaving", this.application), this.call("isExpanding", this.application)));
		this.application.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
		assertEquals(asList(false, true, false), asList(this.call("isLoading", this.application), this.call("isSaving", this.application), this.call("isExpanding", this.application)));
	}
}
