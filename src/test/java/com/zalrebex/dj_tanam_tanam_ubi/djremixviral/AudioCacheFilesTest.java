/*
 * Checks how AudioCacheService keeps its map in named cache files: saving on request, loading a
 * file made current while keeping items added meanwhile, merging an old file in once, and
 * recording a download in the file that was current when it was asked for. Tests call the service
 * directly or through onStartCommand, runStartedServices then runs the intents it started, and
 * outcomes are read from broadcasts caught by record and from maps read back with
 * AudioCacheMap.readFile.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.actions;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.nextStarted;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.record;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.runStartedServices;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
	/**
	 * Full action texts for the save and load requests sent through onStartCommand.
	 */
	private static final String ACTION_SAVE_CACHE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.action.LOAD_CACHE";
	private final Application application = RuntimeEnvironment.getApplication();
	private AudioCacheService service;

	@Before
	public void setUp() {
		// A new service per test, created but not started; each test picks its current file with
		// changeCurrent.
		this.service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/**
	 * Writes a one-item map file: the key maps to /audio/<key>, flagged and DOWNLOADED; a capacity
	 * of 10 leaves room to spare.
	 */
	private void writeFile(String filename, String key) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setPath(key, "/audio/" + key);
		map.setItemFlag(key, true);
		map.setItemState(key, CacheItem.State.DOWNLOADED);
		map.writeFile(this.application, filename);
	}

	@Test
	public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
		List<Intent> saved = record(AudioCacheService.ACTION_SAVED);
		this.service.changeCurrent("save-cache");
		// Running the started work first finishes the load of the new current file, so the
		// setItemValue below is the only change.
		runStartedServices();
		this.service.setItemValue("k", 5, CacheItem.State.DOWNLOADED);
		Intent onlyIfChanged = new Intent(ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
		// With EXTRA_ONLY_IF_CHANGED set, the save runs because setItemValue changed the map.
		this.service.onStartCommand(onlyIfChanged, 0, 1);
		runStartedServices();
		assertEquals(1, saved.size());
		assertEquals("save-cache", saved.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		CacheItem item = AudioCacheMap.readFile(this.application, "save-cache").getItem("k");
		assertEquals(5, item.value);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);

		// Nothing changed since the last save, so no work is started; the plain save after it
		// writes anyway, making two ACTION_SAVED broadcasts.
		this.service.onStartCommand(onlyIfChanged, 0, 2);
		assertNull(nextStarted());
		this.service.onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 3);
		runStartedServices();
		assertEquals(2, saved.size());
	}

	@Test
	public void changeCurrentLoadsTheFileAndSavesTheOldOne() throws Exception {
		List<Intent> loaded = record(AudioCacheService.ACTION_LOADED);
		this.writeFile("load-cache", "saved.mp3");
		this.service.changeCurrent("load-cache");
		// Added before the started load has run, so the checks below show that loading keeps items
		// already in the map.
		this.service.setItemValue("new.mp3", 1);
		runStartedServices();
		assertEquals(1, loaded.size());
		assertTrue(this.service.isDownloaded("saved.mp3"));
		assertEquals("/audio/saved.mp3", this.service.getPath("saved.mp3"));
		assertEquals(CacheItem.State.DOWNLOADED, this.service.getItem("saved.mp3").state);
		assertTrue(this.service.containsItem("new.mp3"));

		// Loading the same file again broadcasts LOADED once more and still keeps new.mp3.
		this.service.onStartCommand(new Intent(ACTION_LOAD_CACHE), 0, 1);
		runStartedServices();
		assertEquals(2, loaded.size());
		assertTrue(this.service.containsItem("new.mp3"));

		// Leaving load-cache writes it out, so its file now holds new.mp3 too.
		this.service.changeCurrent("other-cache");
		runStartedServices();
		assertTrue(AudioCacheMap.readFile(this.application, "load-cache").containsItem("new.mp3"));
	}

	@Test
	public void loadAndMergeTakesInAnOldFileOnce() throws Exception {
		List<Intent> broadcasts = record(AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_ERROR);
		this.writeFile("old-cache", "old.mp3");
		this.service.changeCurrent("merge-cache");
		runStartedServices();
		// Drops the LOADED from changeCurrent so only the merge's broadcasts are counted.
		broadcasts.clear();
		this.service.setItemValue("new.mp3", 1);
		this.service.loadAndMerge("old-cache");
		runStartedServices();
		// The merged file is deleted once taken in; waiting for that keeps the checks after the
		// merge has finished.
		TestSupport.waitFor(() -> !this.application.getFileStreamPath("old-cache").exists());
		assertEquals(asList("LOADED"), actions(broadcasts));
		assertTrue(this.service.isDownloaded("old.mp3"));
		assertTrue(this.service.containsItem("new.mp3"));

		// A file already merged starts no work, and a missing file is tried once without
		// broadcasting LOADED or ERROR, then skipped.
		this.service.loadAndMerge("old-cache");
		assertNull(nextStarted());
		this.service.loadAndMerge("missing-cache");
		runStartedServices();
		this.service.loadAndMerge("missing-cache");
		assertNull(nextStarted());
		assertEquals(asList("LOADED"), actions(broadcasts));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		HttpServer server = TestSupport.server();
		String uri = TestSupport.serve(server, "/song.mp3", 200, "audio/mpeg", new byte[100]);
		List<Intent> downloaded = record(AudioCacheService.ACTION_DOWNLOADED);
		// Immutable broadcast expected to be sent once the download is done.
		PendingIntent autoplay = PendingIntent.getBroadcast(this.application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		this.service.changeCurrent("first-cache");
		runStartedServices();
		this.service.download(uri, false, true, autoplay);
		// Switching files before the queued download runs; the result still lands in first-cache,
		// which was current when download was called.
		this.service.changeCurrent("second-cache");
		runStartedServices();
		server.stop(0);
		assertEquals(1, downloaded.size());
		assertEquals(uri, downloaded.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(AudioCacheMap.readFile(this.application, "first-cache").isDownloaded(uri));
		assertEquals("autoplay", shadowOf(this.application).getBroadcastIntents().get(0).getAction());
	}
}
