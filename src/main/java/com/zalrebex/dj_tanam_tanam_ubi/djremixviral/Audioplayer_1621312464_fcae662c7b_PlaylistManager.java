/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. The intent action picks the job: load
 * reads a file through Playlist.PlaylistLoader and may reject it by age, expand builds a larger
 * playlist from string-array resources through Playlist.PlaylistExpander and can then save it, and
 * save writes the current playlist. The loaded or expanded result is kept in a static current
 * playlist, which a later expand reads, so a load must come first. Each stage is stored as a
 * PlaylistStatus both in a field and in SharedPreferences, where the static helpers read it.
 * Cancel is handled on the main thread in onStartCommand so that it can reach a job that is
 * already running.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1621312464_fcae662c7b_PlaylistManager extends IntentService {
  private static final String PACKAGE_NAME = "com.samplestudio.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312464_fcae662c7b";

  /**
   * Actions of the local broadcasts sent by this service; receivers must match these full strings,
   * and every broadcast also carries CATEGORY_DEFAULT.
   */
  private static final String BROADCAST_PREFIX		  = "com.samplestudio.dj_tanam_tanam_ubi.djremixviral.Audioplayer_1621312464_fcae662c7b.PlaylistManager.broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX +  "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX +  "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +  "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +  "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX +  "ERROR";

  /**
   * Private preferences file holding the status under PREFS_STATUS_KEY; setStatus writes it and
   * readStatus reads it.
   */
  private static final String PREFS_FILE  = PACKAGE_NAME + ".PlaylistManager";
  private static final String PARAM_PREFIX			  = PACKAGE_NAME + ".PlaylistManager.";

  // intent extras use a prefix without the player class name
  private static final String EXTRA_PREFIX = "com.samplestudio.dj_tanam_tanam_ubi.djremixviral.PlaylistManager.extra.";

  public static final String PARAM_PLAYLIST_ID	= EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String PARAM_FILENAME	= EXTRA_PREFIX + "FILENAME";
  public static final String PARAM_STATUS	= EXTRA_PREFIX + "STATUS";

  /**
   * A value of 0 or below skips the age check in loadPlaylist; when the extra is absent,
   * onHandleIntent uses one day.
   */
  public static final String PARAM_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // maximum allowed age of playlist in milliseconds

  /**
   * Ids of string-array resources read by the expand job; an absent extra yields 0.
   */
  public static final String PARAM_FILES_RES_ID	= EXTRA_PREFIX + "FILES_RES_ID";
  public static final String PARAM_TITLES_RES_ID	= EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String PARAM_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String PARAM_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String PARAM_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String ACTION_PREFIX			  = PACKAGE_NAME + ".PlaylistManager.action.";
  public static final String ACTION_LOAD  = ACTION_PREFIX + "LOAD";
  public static final String ACTION_EXPAND  = ACTION_PREFIX + "EXPAND";
  public static final String ACTION_SAVE  = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL  = ACTION_PREFIX + "CANCEL";

  public static final String PREFS_STATUS_KEY = "STATUS";

  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

  /**
   * Static so the playlist outlives a single intent and service instance; expand starts from it,
   * and load and expand replace it.
   */
  private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;


	public Audioplayer_1621312464_fcae662c7b_PlaylistManager() {
    super("Audioplayer_1621312464_fcae662c7b_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check, so a saved file is accepted however old its timestamp
   * is.
   */
  static Intent createLoadIntent(Context context, String filename) {
  	// create service start intent and set parameters
	 Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1621312464_fcae662c7b_PlaylistManager.class);
		result.putExtra(PARAM_FILENAME, filename);
		result.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
  	
		return result;
  }

  /**
   * Returns null when the loader is cancelled or fails, when the file is stale or missing, or on
   * an IO error; only the last three change the status here.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
  	Playlist result = null;

    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader == null) {
      return result;
    }

    try {
	    // The time is taken before the file is opened. Example: with a max age of 86,400,000 ms, a
	    // timestamp 90,000,000 ms older than now gives STALE and a null result.
	    long timeNow = System.currentTimeMillis();
	    playlistLoader.open(this, filename);
	    if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	  	  // check age of playlist if not unlimited
	  	  if (maxAgeMillisecs > 0L) {
	  		  long playlistAge = timeNow - playlistLoader.timestamp;
	  		  // A negative age means the stored timestamp lies ahead of the clock, and it is also
	  		  // treated as stale.
	  		  if ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs)) { // if age is negative, something is wrong with the timestamp
						setStatus(PlaylistStatus.STALE);
						return result;
	  		  }
	  	  }
	      result = playlistLoader.read(this);
	      setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist before onHandleIntent sets currentPlaylist and sends the
        // loaded broadcast.
        AudioService.onPlaylistLoaded(result);
	    }
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return result;
  }

 // returns the current playlist status
  static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;


		SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		if ((settings != null) &&
				(settings.contains(PREFS_STATUS_KEY))) {
			String statusName = settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

  	return result;
  }

	public static String getPrefix() {
  	return PARAM_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
  	currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
   * plus an error broadcast; an IOException reaches the same ending after its stack trace is
   * printed.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // check for valid parameters
    if ((playlist != null) &&
    	  (filename != null) && !"".equals(filename)) {
    	
  	  setStatus(PlaylistStatus.SAVING);
  	  
  	  playlistLoader = new Playlist.PlaylistLoader(playlist);
  	  
  	  if (playlistLoader == null) {
  		  return;
  	  }
  	  
  	  try {
  		  playlistLoader.save(this, filename);
  		  setStatus(PlaylistStatus.SAVED);
  		  broadcastPlaylistSaved(filename);
  		  // Returning here keeps a successful save from reaching the error reporting below.
  		  return;
  		  
  	  } catch (IOException e) {
				e.printStackTrace();
			}
  	  
    }

  	setStatus(PlaylistStatus.ERROR_SAVING);
  	broadcastError(filename, null);
 }

  /**
   * The field feeds the status extra of broadcasts, and the preference lets other components query
   * the state through the static helpers.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

		// save status in shared prefs
		saveStatus(PREFS_STATUS_KEY, status);
  }

  private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(PARAM_FILENAME, filename);
      
      broadcastManager.sendBroadcast(intent);
  }
  
 private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (settings == null) {
  	  return;
    }

    SharedPreferences.Editor settingsEditor = settings.edit();
    if (settingsEditor != null) {
  	  settingsEditor.putString(key, value.name());
  	  // commit writes synchronously, so readStatus sees the new value as soon as setStatus
  	  // returns.
  	  settingsEditor.commit();
    }
  }

 /**
  * The status extra holds the current status, so callers set the failure status before calling
  * this.
  */
 private void  broadcastError(String filename, String playlistId) {
     // initialize broadcast
     Intent intent = new Intent();
     intent.setAction(BROADCAST_PLAYLIST_ERROR);
     intent.addCategory(Intent.CATEGORY_DEFAULT);
     intent.putExtra(PARAM_STATUS, status.name());
     if (filename != null) {
       intent.putExtra(PARAM_FILENAME, filename);
     }
     if (playlistId != null) {
       intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
     }

     broadcastManager.sendBroadcast(intent);
 }

  static Playlist getCurrentPlaylist() {
  	return currentPlaylist;
  }
  
  // static helper methods
  static boolean isExpanding(ContextWrapper context) {
  	PlaylistStatus status = readStatus(context);
  	return (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper context) {
  	PlaylistStatus status = readStatus(context);
  	// An expansion also counts as loading.
  	return ((status == PlaylistStatus.LOADING) ||
  			   (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper context) {
  	PlaylistStatus status = readStatus(context);
  	// An expansion also counts as saving.
  	return ((status == PlaylistStatus.SAVING) ||
  			   (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
      super.onCreate();

		// initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
  	// cancel playlist loader, if any
	  if ((status != PlaylistStatus.SAVING) &&
	        (playlistLoader != null) &&
	        (playlistLoader.isPending() || playlistLoader.isRunning())) {
	    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }

		if ((playlistExpander != null) &&
	        (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread; intents are handled one after another in arrival order.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
  	if (intent == null) {
  		return;
  	}
  	
  	final String action = intent.getAction();
  	
  	// handle load playlist
  if (ACTION_LOAD.equals(action)) {
  	setStatus(PlaylistStatus.LOADING);
  	
  	// get intent parameters
	    String filename = intent.getStringExtra(PARAM_FILENAME);
	    // Defaults to one day when the caller sets no max age.
	    long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

	    if ((filename == null) || "".equals(filename)) {
	      setStatus(PlaylistStatus.ERROR_LOADING);
	      broadcastError(filename, null);
	      return;
	    }
	    
	    // load the playlist
	  Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    
	    // check if the loading task was cancelled
	  if (cancelled ||
        ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
        ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
	  	// A cancellation wins over the load result, so even a playlist that was read successfully
	  	// is dropped and an error is broadcast.
	  	setStatus(PlaylistStatus.CANCELLED_LOADING);
	  	broadcastError(filename, null);
	  	return;
	  }

	  // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
	  // ERROR_LOADING, or still LOADING when the loader was cancelled or failed without throwing.
	  if (playlist == null) {
		  Intent notLoadedIntent = new Intent();
		  notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  notLoadedIntent.putExtra(PARAM_STATUS, status.name());
		  notLoadedIntent.putExtra(PARAM_FILENAME, filename);

		  broadcastManager.sendBroadcast(notLoadedIntent);
		  return;
	  }

	    // initialize broadcast
	  if (playlist != null) {
	    // currentPlaylist is set before this broadcast goes out, so receivers can fetch it through
	    // getCurrentPlaylist.
	    Intent intentLoaded = new Intent();
	    intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

	    // save playlist in current playlist variable and return it
	    currentPlaylist = playlist;

	    intentLoaded.putExtra(PARAM_FILENAME, filename);
      intentLoaded.putExtra(PARAM_PLAYLIST_ID, playlist.id);

	    broadcastManager.sendBroadcast(intentLoaded);
	  }
	    return;
    }
    
    if (ACTION_EXPAND.equals(action)) {
    	setStatus(PlaylistStatus.EXPANDING);
    	
    	// Takes a local copy of the static field so that the whole job works on one playlist.
    	Playlist playlistToExpand = currentPlaylist;
    	String playlistId = playlistToExpand != null ? playlistToExpand.id : null;
	  Playlist expandedPlaylist = null;

    	if (playlistToExpand == null) {
    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    		broadcastError(null, null);
    		return;
    	}
    	
    	// get intent parameters
    	int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

      String filename = intent.getStringExtra(PARAM_FILENAME);
    	// A null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
    	boolean saveAfterExpanding = ((!"".equals(filename)) &&
                                    intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));

    	// check if the loading task was cancelled
    	if (cancelled) {// loading was cancelled
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, playlistToExpand.id);
    		return;
    	}
    	// check if intent is valid and expand playlist if it is
    	else if ((playlistToExpand != null) &&
    			     (getResources() != null)) {
          // create a playlist expander for the current playlist
          playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
    	  if (playlistExpander != null) {
    	    // load tracks from resources and expand playlist
    		  String[] tracks = getResources().getStringArray(filesResId);
    		  String[] titles = getResources().getStringArray(titlesResId);
    		  String[] descriptions = getResources().getStringArray(descriptionsResId);
    		  String[] trackTypes = getResources().getStringArray(trackTypesResId);

    		  // copy the current playlist's properties to the expander
    		  playlistExpander.title = playlistToExpand.title;
    		  playlistExpander.subtitle = playlistToExpand.subtitle;
     		  playlistExpander.description = playlistToExpand.description;
     		  playlistExpander.category = playlistToExpand.category;

    		  expandedPlaylist = playlistExpander.expand(tracks, titles, descriptions, trackTypes).toPlaylist();
    		}
    	  else {
     			expandedPlaylist = null;
    		}
    	}

    	// check if the expanding task was cancelled during expanding
    	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
  			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, playlistId);
    		return;
    	}

    	if (expandedPlaylist != null) {
    		setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the expanded playlist, which currentPlaylist is set to just below.
        AudioService.onPlaylistExpanded(expandedPlaylist);
    	}
    	else {
    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    		broadcastError(null, playlistId);
    		return;
    	}
    	
    	if (expandedPlaylist != null) {
		    // initialize broadcast
		    Intent intentExpanded = new Intent();
		    intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

		    // return expanded playlist and save it if requested
		    currentPlaylist = expandedPlaylist;
        intentExpanded.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);

        // The expanded broadcast is sent before any save, so receivers get it first and a
        // save-complete or error broadcast after it.
        broadcastManager.sendBroadcast(intentExpanded);

	    	if (saveAfterExpanding) {
	  			savePlaylist(expandedPlaylist, filename);
	   		}
    	}
		  return;
    }
  	
    if (ACTION_SAVE.equals(action)) {
    	// Saves whatever currentPlaylist holds at this point.
    	setStatus(PlaylistStatus.SAVING);

    	// save playlist
	    String filename = intent.getStringExtra(PARAM_FILENAME);

    	savePlaylist(currentPlaylist, filename);
    }
  		
  	// A cancel intent still reaches this queue after onStartCommand, and there is nothing left to
  	// do for it.
  	if (ACTION_CANCEL.equals(action)) {
    	// cancelling is taken care of in onStartCommand
  	}
   }
  
	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		  	// Runs on the main thread as soon as an intent arrives, before it is queued, so a
		  	// cancel does not wait behind the job it means to stop.
		  	if (intent == null) {
		  		return super.onStartCommand(intent, flags, startId);    		
		  	}
		  	
		  	final String action = intent.getAction();

		  	if (ACTION_CANCEL.equals(action)) {    	
		   	  // interrupt running load or expand job
				cancelled = true;

	        if (playlistLoader != null) {
	            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }

	        if (playlistExpander != null) {
	            playlistExpander.cancel();
	        }
		  	  // stopSelf leads to onDestroy, which runs its own cancel checks on the loader and
		  	  // expander.
		  	  stopSelf();
		    }

		// The superclass call queues the intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
  
}
