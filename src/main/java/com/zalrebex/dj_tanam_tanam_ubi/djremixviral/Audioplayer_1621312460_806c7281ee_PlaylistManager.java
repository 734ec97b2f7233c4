/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and keeps the resulting playlist in a static field that other classes share. Each step records a
 * status both in memory and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries work from any context without binding to the service. Results go out as
 * LocalBroadcastManager broadcasts whose STATUS extra carries the stored status name. CANCEL is
 * caught in onStartCommand on the main thread; it sets a volatile flag and cancels the active
 * loader or expander, and the worker checks both after loading and after expanding. onCreate must
 * run first, because every broadcast uses the manager it obtains.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1621312460_806c7281ee_PlaylistManager extends IntentService
{
  /**
   * Expander for the EXPAND request in progress; volatile because onStartCommand and onDestroy
   * cancel it from the main thread while the worker thread is using it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Last status written by setStatus; broadcastError and the not-loaded broadcast send its name as
   * the STATUS extra.
   */
  private volatile PlaylistStatus status;
  /**
   * Loader used by the most recent load or save; it is replaced on every call to loadPlaylist or
   * savePlaylist and can be marked CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set by a CANCEL request and tested by LOAD and EXPAND; nothing in this class clears it again.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives this service instance; it is replaced after a successful load or
   * expansion, or by setCurrentPlaylist, and SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;

  /**
   * The action and broadcast names in this class begin with this prefix; the extra keys use a
   * shorter prefix without the class segment.
   */
  public static String getActionPrefix()
  {
    return "com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.";
  }

  /**
   * IntentService uses the name passed to super for its worker thread.
   */
  public Audioplayer_1621312460_806c7281ee_PlaylistManager()
  {
    super("Audioplayer_1621312460_806c7281ee_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
    this.loader = null;
    this.expander = null;
    this.cancelled = false;
  }

  // Builds a LOAD request that accepts a saved playlist of any age.
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.action.LOAD", null, context, Audioplayer_1621312460_806c7281ee_PlaylistManager.class);
    intent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the stored status rather than the in-memory field, so the answer reflects the last
   * status any instance committed.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here and in isLoading, so both queries return true while an expansion runs.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path in this class uses this manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING, so a save that is still writing is not
    // cancelled; a running or pending expander is cancelled in every case.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.FILENAME");
      // Without the extra, a saved playlist older than a day is treated as stale;
      // createLoadIntent passes 0 to accept any age.
      long maxAge = intent.getLongExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // A missing or empty name fails before any file is opened; broadcastError leaves out the
      // FILENAME extra when the name is null.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
      // Any cancellation seen here, including the flag from an earlier CANCEL, turns the request
      // into CANCELLED_LOADING even if a playlist was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The static playlist is replaced before the broadcast is sent, so a receiver that calls
      // getCurrentPlaylist sees the new one.
      if (loadedPlaylist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = loadedPlaylist;
        loadedIntent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      // The STATUS extra says why loading failed: for example, with the default one-day limit a
      // file saved 25 hours ago gives STALE, and a missing file gives NOT_FOUND.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // A missing id extra falls back to 0, which is not a valid resource id, so getStringArray
      // below would throw Resources.NotFoundException; callers must supply all four ids.
      int filesResId = intent.getIntExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null file name passes this test, but savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      // A CANCEL received before expansion starts skips the resource reads and ends the request.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = sourcePlaylist.description;
            this.expander.creator = sourcePlaylist.creator;
            this.expander.annotation = sourcePlaylist.annotation;
            this.expander.image = sourcePlaylist.image;
            // The four arrays read from the ids in the intent go to the expander, which already
            // holds the source playlist's id, name and metadata; toPlaylist builds the result.
            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
          }
        }
      }
      // A CANCEL that arrives during expansion cancels the expander from the main thread, and the
      // finished result is discarded here.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // Order matters: status EXPANDED, then AudioService is notified, then the current playlist
        // is replaced and broadcast, and only then an optional save, which moves the status on to
        // SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        // The listener is told about the expanded playlist, which becomes the current playlist
        // below.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever the static playlist holds; if nothing has been loaded or expanded,
      // savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.FILENAME"));
      return;
    }
    // CANCEL is handled in onStartCommand.
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach a
    // request that is still inside onHandleIntent; the intent is still passed to super and later
    // reaches onHandleIntent, which ignores it.
    if ((intent != null) && ("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service makes onDestroy run, which cancels whatever is still running or
      // pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Both copies are updated before any broadcast that follows, so receivers that call getStatus
   * see the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }

  /**
   * The status name tells receivers which operation failed; the file name and playlist id are
   * added only when they are not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null name or an empty name skips the loader and goes straight to
   * ERROR_SAVING, and so does an IOException thrown by save.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void broadcastSaved(String fileName)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra("com.exampledev.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(savedIntent);
  }

  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences == null)
      return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null)
      return;
    editor.putString(key, value.name());
    // commit writes synchronously, so the stored status is current before the next step runs.
    editor.commit();
  }

  /**
   * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
   * stored name is not a constant of the enum.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("com.exampledev.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312460_806c7281ee.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences == null) || (!preferences.contains("STATUS")))
      return PlaylistStatus.UNKNOWN;
    return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }

  // Returns null when the saved playlist is missing, unreadable, cancelled or older than maxAge (maxAge <= 0 accepts any age).
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // Kept in the field so that CANCEL or onDestroy can mark this loader cancelled while it opens
    // or reads.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader == null)
      return playlist;
    PlaylistStatus errorStatus;
    try
    {
      // The time is taken before opening, so time spent in open does not add to the computed age.
      long now = System.currentTimeMillis();
      this.loader.open(this, fileName);
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        long age = now - this.loader.timestamp;
        // With maxAge equal to one day (86,400,000 ms), a timestamp 90,000,000 ms old is stale,
        // and so is a timestamp in the future (negative age); a maxAge of 0 or less skips this
        // check.
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to give
      // NOT_FOUND instead of ERROR_LOADING.
      errorStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
    }
    // Only reached from the two catch blocks; a loader that is cancelled or failed without
    // throwing returns null and leaves the status at LOADING.
    setStatus(errorStatus);
    return playlist;
  }
}
