/*
 * Launches the player activity against a local HttpServer and checks its track list and the info
 * dialog or toast shown when a track is chosen. When a test needs its own tracks, a playlist is
 * saved to the activity's PLAYLIST_FILE before launch; track lookups are awaited with waitFor.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.runStartedServices;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.serve;
import static com.zalrebex.dj_tanam_tanam_ubi.djremixviral.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/**
 * The player screen as Robolectric launches it, its playlist manager run from the intents that
 * it started.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		this.server = TestSupport.server();
	}

	@After
	public void tearDown() {
		this.server.stop(0);
	}

	private Audioplayer_1621312464_fcae662c7b launch() throws Exception {
		Audioplayer_1621312464_fcae662c7b activity = Robolectric.buildActivity(Audioplayer_1621312464_fcae662c7b.class).setup().get();
		// Runs the playlist manager work the activity started, so its list is filled before the
		// test reads it.
		runStartedServices();
		return activity;
	}

	private Audioplayer_1621312464_fcae662c7b launchWith(AudioItem... tracks) throws Exception {
		Playlist playlist = new Playlist("saved", "saved");
		for (AudioItem track : tracks) {
			playlist.tracks.add(track);
		}
		// Saving to PLAYLIST_FILE before launch makes the activity list these tracks instead of
		// the built-in ones.
		new Playlist.PlaylistLoader(playlist).save(this.application, Audioplayer_1621312464_fcae662c7b.PLAYLIST_FILE);
		return this.launch();
	}

	private String infoAfterChoosing(Audioplayer_1621312464_fcae662c7b activity, int position) throws Exception {
		activity.getListView().performItemClick(null, position, position);
		// ProgressDialog extends AlertDialog, so without the second check a progress dialog would
		// end the wait early.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void firstStartListsTheBuiltInTracksAndSavesThem() throws Exception {
		Audioplayer_1621312464_fcae662c7b activity = this.launch();
		// With no saved playlist, the list matches the track_titles array and the playlist file is
		// written.
		String[] titles = this.application.getResources().getStringArray(R.array.track_titles);
		ListAdapter adapter = activity.getListAdapter();
		assertEquals(titles.length, adapter.getCount());
		assertEquals(titles[titles.length - 1], adapter.getItem(titles.length - 1));
		assertTrue(this.application.getFileStreamPath(Audioplayer_1621312464_fcae662c7b.PLAYLIST_FILE).exists());
	}

	@Test
	public void savedPlaylistIsListed() throws Exception {
		Audioplayer_1621312464_fcae662c7b activity = this.launchWith(new AudioItem("http://127.0.0.1/a.mp3", "Saved track", "", "audio/mpeg"));
		assertEquals(1, activity.getListAdapter().getCount());
		assertEquals("Saved track", activity.getListAdapter().getItem(0));
	}

	@Test
	public void audioTrackShowsItsTags() throws Exception {
		// The tags are keyed by address in the shadow retriever, so TrackInfo.read of this url
		// finds them.
		String url = serve(this.server, "/song.mp3", 200, "audio/mpeg", new byte[64]);
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
		Audioplayer_1621312464_fcae662c7b activity = this.launchWith(new AudioItem(url, "Song", "", "audio/mpeg"));
		// Title first, then one line per tag, then the address.
		assertEquals("Title: Song\nArtist: The Artist\nAlbum: The Album\nGenre: Dance\nAddress: " + url, this.infoAfterChoosing(activity, 0));
	}

	@Test
	public void otherContentShowsTitleAndAddressOnly() throws Exception {
		String url = serve(this.server, "/page", 200, "text/html", "<html></html>".getBytes());
		// Typed audio/mpeg in the playlist but served as text/html; the dialog shows only title
		// and address, so the served type decides.
		Audioplayer_1621312464_fcae662c7b activity = this.launchWith(new AudioItem(url, "Page", "", "audio/mpeg"));
		assertEquals("Title: Page\nAddress: " + url, this.infoAfterChoosing(activity, 0));
	}

	@Test
	public void failingAddressesShowTheToast() throws Exception {
		// Binding port 0 then closing gives a local port nobody listens on, so the first track's
		// address is refused.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		String missing = serve(this.server, "/missing.mp3", 404, "text/plain", new byte[0]);
		final Audioplayer_1621312464_fcae662c7b activity = this.launchWith(new AudioItem("http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3", "Refused", "", "audio/mpeg"), new AudioItem(missing, "Missing", "", "audio/mpeg"));
		String expected = this.application.getString(R.string.unable_to_get_track_info);
		activity.getListView().performItemClick(null, 0, 0);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		// The refused connection leaves some error text; its exact wording is not checked.
		assertTrue(activity.lastError.length() > 0);
		// Clearing the toast keeps the second wait from passing on the first toast.
		ShadowToast.reset();
		activity.getListView().performItemClick(null, 1, 1);
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		// The 404 reply's text starts with its status number.
		assertTrue(activity.lastError, activity.lastError.startsWith("404"));
	}
}
