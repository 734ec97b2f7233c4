/*
 * Exercises AudioCacheService's downloads, deletions, eviction and status reports against a local
 * HttpServer. The service is started with onStartCommand and idle runs the main looper;
 * nextStarted hands back the intent the service started for FileDownloader, which a test either
 * runs itself through onHandleIntent or leaves to runStartedServices. Results are read from
 * broadcasts caught by record, the service's items, the files on disk and the shadow
 * NotificationManager.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.actions;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.idle;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.nextStarted;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.record;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.runStartedServices;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.serve;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String ACTION_DOWNLOAD = "com.studioapps.dj_tanam_tanam_ubi.djremixviral.AudioCache.action.DOWNLOAD";
	/**
	 * 20000 bytes set to i cast to byte in setUp, a pattern repeating every 256 bytes, so a copy
	 * that drops or shifts bytes fails assertArrayEquals.
	 */
	private final byte[] audio = new byte[20000];
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < this.audio.length; i++) {
			this.audio[i] = (byte) i;
		}
		this.server = TestSupport.server();
		this.service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		this.server.stop(0);
	}

	/**
	 * Start id 1 on each call; idle then runs what the service posted to the main looper.
	 */
	private void start(String action, String uri) {
		this.service.onStartCommand(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
		idle();
	}

	@Test
	public void downloadShowsProgressAndCachesTheFile() throws Exception {
		List<Intent> broadcasts = record(AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED);
		String uri = serve(this.server, "/song.mp3", 200, "audio/mpeg", this.audio);
		this.start(ACTION_DOWNLOAD, uri);
		Intent request = nextStarted();
		// Runs the download on the test thread, so it has finished before the notification is
		// read.
		Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
		NotificationManager manager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
		// Runs main-looper tasks one at a time until the notification has a progress maximum or
		// both broadcasts are in, so the checks see it mid-flight.
		while (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0 && broadcasts.size() < 2) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
		}
		assertEquals("song.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The maximum equals the served length, 20000 bytes.
		assertEquals(this.audio.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		idle();
		assertEquals(asList("DOWNLOADING", "DOWNLOADED"), actions(broadcasts));
		assertTrue(this.service.isDownloaded(uri));
		assertEquals(CacheItem.State.DOWNLOADED, this.service.getItem(uri).state);
		assertArrayEquals(this.audio, Files.readAllBytes(new File(this.service.getPath(uri)).toPath()));
		// The cached file sits in the cache directory under the address's last path segment,
		// song.mp3.
		assertEquals(new File(this.service.getCacheDirectory(), "song.mp3").getPath(), this.service.getPath(uri));
		assertFalse(new File(this.service.getTempPath(uri)).exists());
	}

	@Test
	public void cachedFileIsNotFetchedAgainAndFailuresAreRefused() throws Exception {
		List<Intent> broadcasts = record(AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_ERROR);
		String uri = serve(this.server, "/song.mp3", 200, "audio/mpeg", this.audio);
		this.start(ACTION_DOWNLOAD, uri);
		runStartedServices();
		// A second request for a cached address starts no download, broadcasts ALREADY_IN_CACHE
		// and ends foreground.
		this.start(ACTION_DOWNLOAD, uri);
		assertNull(nextStarted());
		assertEquals(asList("ALREADY_IN_CACHE"), actions(broadcasts));
		assertTrue(shadowOf(this.service).isForegroundStopped());

		// An HTML reply is refused: the item ends in ERROR and is not downloaded.
		String page = serve(this.server, "/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		this.start(ACTION_DOWNLOAD, page);
		runStartedServices();
		assertEquals(asList("ALREADY_IN_CACHE", "ERROR"), actions(broadcasts));
		assertEquals(CacheItem.State.ERROR, this.service.getItem(page).state);
		assertFalse(this.service.isDownloaded(page));

		// With no active network, download returns false, starts nothing and stops foreground.
		shadowOf((ConnectivityManager) this.service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(this.service.download(uri + "?again"));
		assertNull(nextStarted());
		assertTrue(shadowOf(this.service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// sent opens once the first half of the body is written; release holds back the second
		// half until the cancel has been delivered.
		final CountDownLatch sent = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		this.server.createContext("/slow.mp3", exchange -> {
			// Announcing twice the bytes sent keeps the client reading while the server waits.
			exchange.sendResponseHeaders(200, 2 * this.audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(this.audio);
				out.flush();
				sent.countDown();
				release.await();
				out.write(this.audio);
			} catch (Exception ignore) {
			}
		});
		String uri = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/slow.mp3";
		this.start(ACTION_DOWNLOAD, uri);
		final Intent request = nextStarted();
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		// onHandleIntent blocks on the stalled body, so it runs on its own thread.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		sent.await();
		this.service.cancelDownload(uri);
		// The cancel intent reaches the downloader through onStartCommand while onHandleIntent is
		// still busy with the first request.
		downloader.onStartCommand(nextStarted(), 0, 2);
		// Letting the rest of the body through unblocks the read; join then waits for the handler
		// to end.
		release.countDown();
		worker.join();
		idle();
		assertEquals(CacheItem.State.CANCELLED, this.service.getItem(uri).state);
		assertFalse(this.service.isDownloaded(uri));
		assertFalse(new File(this.service.getPath(uri)).exists());
		assertFalse(new File(this.service.getTempPath(uri)).exists());
	}

	/**
	 * Writes a real file named by the key, builds a map of the given capacity holding it as
	 * flagged, registers that map under filename and makes it current; returns the file for
	 * existence checks.
	 */
	private File adoptMapWithFile(String filename, int size, String key) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), key);
		Files.write(file.toPath(), this.audio);
		AudioCacheMap map = new AudioCacheMap(size, null);
		map.setPath(key, file.getPath());
		map.setItemFlag(key, true);
		AudioCacheService.registerCacheMap(filename, map);
		this.service.changeCurrent(filename);
		return file;
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		List<Intent> deleted = record(AudioCacheService.ACTION_DELETED);
		File file = this.adoptMapWithFile("delete-cache", 10, "a.mp3");
		// The key goes in EXTRA_FROM_URI; the DELETED broadcast carries the removed file's path in
		// EXTRA_TO_PATH.
		this.start(AudioCacheService.ACTION_DELETE, "a.mp3");
		TestSupport.waitFor(() -> !deleted.isEmpty());
		assertEquals(file.getPath(), deleted.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(file.exists());
		assertFalse(this.service.isDownloaded("a.mp3"));
	}

	@Test
	public void anItemPushedOutPastTheSizeHasItsFileDeleted() throws Exception {
		List<Intent> deleted = record(AudioCacheService.ACTION_DELETED);
		// With capacity 2, a.mp3 and b.mp3 fit; adding c.mp3 pushes a.mp3 out, deleting its file
		// and broadcasting DELETED with its key.
		File file = this.adoptMapWithFile("small-cache", 2, "a.mp3");
		this.service.setItemValue("b.mp3", 1);
		assertTrue(file.exists());
		this.service.setItemValue("c.mp3", 1);
		idle();
		assertFalse(file.exists());
		assertFalse(this.service.containsItem("a.mp3"));
		assertEquals("a.mp3", deleted.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void statusChangesReachBroadcastsAndTheBoundListener() {
		List<Intent> changes = record(AudioCacheService.ACTION_STATUS_CHANGE);
		final List<CacheItem.State> told = new ArrayList<>();
		// onBind returns a ServiceBinder whose service is then used through the AudioCacheManager
		// type.
		AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) this.service.onBind(new Intent())).getService();
		manager.setStatusListener((key, status) -> told.add(status));
		manager.setItemState("k", CacheItem.State.QUEUED);
		// Setting the same state twice reports it once, so the listener and the broadcasts each
		// see two changes, QUEUED then DOWNLOADING.
		manager.setItemState("k", CacheItem.State.QUEUED);
		// setItemValue with a state stores the value 3 and reports the state change.
		manager.setItemValue("k", 3, CacheItem.State.DOWNLOADING);
		idle();
		assertEquals(asList(CacheItem.State.QUEUED, CacheItem.State.DOWNLOADING), told);
		assertEquals(2, changes.size());
		assertEquals("DOWNLOADING", changes.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals("k", changes.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals(3, manager.getItem("k").value);
	}
}
