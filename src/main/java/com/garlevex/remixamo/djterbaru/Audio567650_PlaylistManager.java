package com.garlevex.remixamo.djterbaru;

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

/**
 * {@link IntentService} used to perform playlist-related operations
 * in background threads, like loading a playlist file from storage,
 * expanding it with track data from string array resources, and
 * saving it back to storage.
 * 
 * Results and errors are sent as local broadcasts, which
 * {@link Audio567650} can pick up to update the UI.
 * 
 */
public class Audio567650_PlaylistManager extends IntentService {

  /**
   * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile boolean cancelled;

  /**
   * Set in onCreate; every broadcast helper assumes onCreate has run.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio567650_PlaylistManager() {
    super("Audio567650_PlaylistManager");
  }

  /**
   * Builds {@link Intent} to start loading the playlist in a background
   * thread.
   * 
   * @param context used to create the {@link Intent}
   * @param filename name of file to load from app's internal storage
   * 
   * @return {@link Intent} instance to start the action
   */
  static Intent createLoadIntent(final Context context,
                                 final String filename) {

    final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                                     null, context,
                                     Audio567650_PlaylistManager.class);
    intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the age check, so intents from here load files of any age.
    intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Loads playlist file from local storage.
   * 
   * Called whenever "LOAD" is sent as the action string in an intent sent to
   * the running {@link Audio567650_PlaylistManager}.
   * 
   * @param filename name of file to load
   * @param maxAgeMillis only return playlists younger than
   *                                   this number of milliseconds; if zero
   *                                   or less, the age is not checked
   * 
   * @return loaded playlist, or null if it could not be loaded or is too old
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;

    this.playlistLoader = new Playlist.PlaylistLoader();

    if (this.playlistLoader != null) {
        try {
          final long readStartMillis =
                         System.currentTimeMillis();
          this.playlistLoader.read(this,
                                  filename);

          // A cancelled or invalid read leaves the result null; an invalid file is a load error,
          // and the caller reports a cancel.
          if (this.playlistLoader.isCancelled() ||
            this.playlistLoader.isInvalid()) {           
              if (this.playlistLoader.isInvalid()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
              }
          } else {
              // Age is measured from just before the read; a negative age means the saved time is
              // in the future and the file counts as stale unless the check is off.
              final long playlistLoadTime =
                  (readStartMillis -
                   this.playlistLoader.
                       savedAtMillis);
  
              // Example: a max age of 86400000 ms (one day) accepts a file saved up to 24 hours
              // before the read started.
              if (maxAgeMillis <= 0 ||
                    (playlistLoadTime >= 0 &&
                     playlistLoadTime <=
                         maxAgeMillis)) {
                playlist =
                  this.playlistLoader
                        .toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
              } else {
                setStatus(PlaylistStatus.STALE);
              }
          }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }

    return playlist;
  }

  /**
   * Returns the prefix used for the actions of this service.
   * 
   * @return action prefix
   */
  public static String getActionPrefix() {
    return "com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.";
  }

  /**
   * Finds out what status the playlist manager is in (mainly useful to see if
   * the manager is not performing any background operations or not).
   * 
   * @param contextWrapper used to load shared preference where status is saved
   * @return playlist manager status
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
      // The status lives in shared preferences so other components can read it without binding to
      // the service.
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

      final SharedPreferences sharedPreferences =
          contextWrapper.getSharedPreferences("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager",
                   Context.MODE_PRIVATE);
      if (sharedPreferences != null &&
              sharedPreferences.
               contains("STATUS")) {
              // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
              playlistStatus =
                  PlaylistStatus.
                      valueOf(sharedPreferences.
                              getString("STATUS",
                                  PlaylistStatus.UNKNOWN.
                                      name()));
      }

      return playlistStatus;
  }  
        
  /**
   * Sets the playlist that is currently active.
   * 
   * @param playlist playlist object that is active
   * 
   */
  static void setCurrentPlaylist(final Playlist playlist) {
      // Static and shared across the process; the worker thread replaces it after a load or
      // expansion without locking.
      currentPlaylist = playlist;
  }

  private static Playlist currentPlaylist = null;

  /**
   * Writes this playlist to local storage.
   * 
   * Called whenever "SAVE" is sent as the action string in an intent sent to
   * the running {@link Audio567650_PlaylistManager}.
   * 
   * @param playlist playlist to save
   * @param filename name of file to save
   */
  private void savePlaylist(final Playlist playlist,
                            final String filename) {

      // Null or empty input is reported as a save error before any file is touched.
      if (playlist == null || filename == null ||
              "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_SAVING);          
          broadcastError(filename, null);          
          return;
      }
      
      // Status is set to SAVING before writing so callers polling isSavingOrExpanding see the
      // write in progress.
      setStatus(PlaylistStatus.SAVING);

      this.playlistLoader =
          new Playlist.PlaylistLoader(playlist);
  
      if (this.playlistLoader == null) {
          return;
      }

      try {
        this.playlistLoader.write(this,
                                filename);
        setStatus(PlaylistStatus.SAVED);
        // Broadcast that the playlist has been saved
        //
        final Intent savedIntent =
          new Intent();
        savedIntent.setAction(getActionPrefix() +
                               "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME",
                            filename);
        broadcastManager.sendBroadcast(savedIntent);
        return;
      } catch (IOException e) {
          e.printStackTrace();
      }
      
      // Only reached when the write threw; a successful write returns early.
      setStatus(PlaylistStatus.ERROR_SAVING);          
      broadcastError(filename, null);
  }

  /**
   * Stores current playlist manager status in shared preferences
   * 
   * @param pmStatus status of the playlist manager
   */
  private void setStatus(PlaylistStatus pmStatus) {
      // Kept in memory for the broadcasts and in preferences for getStatus; commit writes
      // synchronously on the worker thread.
      this.status = pmStatus;

      // Save status in shared preferences
      final SharedPreferences sharedPreferences =
          getSharedPreferences("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager",
                                     MODE_PRIVATE);
      if (sharedPreferences != null) {
          final SharedPreferences.Editor editor =
              sharedPreferences.edit();
          if (editor != null) {
              editor.putString("STATUS", pmStatus.name());
              editor.commit();
          }
      }
  }

  /**
   * Broadcasts error notification so that whoever cares can do something about it.
   * 
   * @param filename file associated with the error
   * @param playlistId playlist id associated with the error
   */
  private void broadcastError(final String filename, final String playlistId) {
      final Intent errorIntent =
              new Intent();
      errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status sent is the one set just before, which tells receivers which step failed.
      errorIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.STATUS",
                           this.status.name());
      if (filename != null) {
          errorIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
          errorIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Returns the active playlist object.
   * 
   */
  static Playlist getCurrentPlaylist() {
      return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
      final PlaylistStatus playlistStatus = getStatus(contextWrapper);
      return playlistStatus == PlaylistStatus.LOADING ||
             playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
      final PlaylistStatus playlistStatus = getStatus(contextWrapper);
      return playlistStatus == PlaylistStatus.SAVING ||
             playlistStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
      // A save in progress is left to finish so the file is not cut off part way.
      if (this.status != PlaylistStatus.SAVING &&
              this.playlistLoader != null) {
          if (this.playlistLoader.isLoading() ||
                  this.playlistLoader.isSaving()) {
            this.playlistLoader.state =
              Playlist.PlaylistLoader.State.CANCELLED;
          }
      }
      
      if (this.playlistExpander != null) {
          if (this.playlistExpander.isStarted() ||
                  this.playlistExpander.isBuilding()) {
              this.playlistExpander.cancel();
          }
      }
      super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // The load status is set first so a missing file name ends as ERROR_LOADING, not LOADING.
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
          setStatus(PlaylistStatus.LOADING);
          
          final String filename =
              intent.getStringExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME");
          // Without the extra the age limit defaults to one day.
          final long maxAgeMillis =
              intent.getLongExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                   DateUtils.DAY_IN_MILLIS);
  
          // Nothing to load without a file name
          if (filename == null || "".equals(filename)) {
              setStatus(PlaylistStatus.ERROR_LOADING);
              broadcastError(filename, null);
              return;
          }
          
          final Playlist playlist =
            loadPlaylist(filename,
                         maxAgeMillis);
          
          // If cancelled, report that instead of the load result
          //  

          if (this.cancelled ||
                  (this.playlistLoader != null &&
                      this.playlistLoader.isCancelled()) ||
                  (this.playlistExpander != null &&
                              this.playlistExpander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
          } else {
              if (playlist != null) {
                  // Broadcast to the
                  // embedding activity that it
                  // has been loaded
                  //
                  final Intent loadIntent =
                    new Intent();
                  loadIntent.setAction(getActionPrefix() +
                                         "broadcast.PLAYLIST_LOADED");
                  loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The current playlist is replaced before the broadcast so receivers reading it
                  // see the new one.
                  currentPlaylist = playlist;
                  loadIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME",
                                      filename);
                  loadIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.PLAYLIST_ID",
                                      playlist.id);
                  broadcastManager.sendBroadcast(loadIntent);
              } else {
                  // Otherwise, broadcast to the
                  // embedding activity that it
                  // has not been loaded
                  //
                  final Intent loadIntent =
                    new Intent();
                  loadIntent.setAction(getActionPrefix() +
                                          "broadcast.PLAYLIST_NOT_LOADED");
                  loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  loadIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.STATUS",
                                      this.status.name());
                  loadIntent.
                      putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME",
                                filename);
                  broadcastManager.sendBroadcast(loadIntent);
              }
          }
          
          return;
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);

          // Expansion works on the playlist set by the last load or by setCurrentPlaylist; with
          // none it ends as ERROR_EXPANDING.
          Playlist playlist = currentPlaylist;
          
          if (playlist != null) {
              final String playlistId = playlist.id;

              // Resource IDs default to 0 when absent, and getStringArray throws for an ID that
              // does not exist.
              final int playlistFilesInStringArrayResId =
                  intent.getIntExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILES_RES_ID",
                               0);

              final int playlistTitlesInStringArrayResId =
                  intent.getIntExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.TITLES_RES_ID",
                               0);

              final int playlistDescsInStringArrayResId =
                  intent.getIntExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               0);

              final int playlistTrackTypesInStringArrayResId =
                  intent.getIntExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               0);

              final String saveToFilename =
                  intent.getStringExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME");

              boolean saveAfterExpanding =
                  intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                         false);

              // An empty file name turns off saving even when saving was requested.
              if ("".equals(saveToFilename)) {
                  saveAfterExpanding = false;
              }

              Playlist newPlaylist = null;
              
              if (this.cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
              } else if (playlist != null) {
                  final Resources resources = getResources();
                  if (resources != null) {
                          
                      // Create playlist builder for the current playlist
                      this.playlistExpander =
                          new Playlist.PlaylistBuilder(playlist.id,
                                                       playlist.name);
                      
                      if (this.playlistExpander != null) {
                          // Track data comes from the string array
                          // resources named in the intent
                          
                          final String[] files =
                                  resources.getStringArray(playlistFilesInStringArrayResId);
                          final String[] titles =
                              resources.getStringArray(playlistTitlesInStringArrayResId);
                          
                          final String[] descs =
                              resources.getStringArray(playlistDescsInStringArrayResId);
                          
                          final String[] trackTypes =
                              resources.getStringArray(playlistTrackTypesInStringArrayResId);
                          
                          
                          
                          // Metadata is copied from the source playlist so the expanded one keeps
                          // its origin and version.
                          this.playlistExpander.origin = playlist.origin;
                          this.playlistExpander.timestamp = playlist.timestamp;
                          this.playlistExpander.version = playlist.version;
                          this.playlistExpander.source = playlist.source;
                          // Build the expanded playlist
                          newPlaylist = this.playlistExpander.
                                           setTracks(files, titles, descs, trackTypes).
                                           build();
                      }
                  }
              }

              // A cancel during build overrides any result, and nothing is broadcast as expanded
              // or saved.
              if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);                  
                  broadcastError(null, playlistId);  
                  return;
              }

              // Check if got new playlist with additional
              // information
              //
              if (newPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.notifyPlaylistExpanded(newPlaylist);
                  // Broadcast to the embedding
                  // activity that it has been expanded
                  if (newPlaylist != null) {                  
                      final Intent expandIntent = new Intent();
                      expandIntent.setAction(getActionPrefix() +
                                           "broadcast.PLAYLIST_EXPANDED");
                      expandIntent.addCategory(Intent.CATEGORY_DEFAULT);                  
                      currentPlaylist = newPlaylist;                      
                      expandIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.PLAYLIST_ID",
                                                    newPlaylist.id);
                      broadcastManager.sendBroadcast(expandIntent);
                  }
  
                  // Saving runs on the same worker thread, so the status moves on from EXPANDED to
                  // SAVING and then SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                      savePlaylist(newPlaylist, saveToFilename);
                  }
              } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);                  
                  broadcastError(null, playlistId);
              }
          } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);                  
              broadcastError(null, null);
          }
          return;
      }

      if ((getActionPrefix() + "action.SAVE").equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          
          // Saves whatever playlist is current when this intent is handled, not when it was sent.
          final Playlist playlist = currentPlaylist;
          final String filename =
              intent.getStringExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME");
          
          savePlaylist(playlist, filename);
          return;
      }

      // The cancel is handled in onStartCommand; here it only has to be ignored when it reaches
      // the queue.
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
          return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancel is handled on the main thread because queued intents wait for the running one; the
      // flag stays set for the life of this service.
      if (intent != null && (getActionPrefix() +
                                 "action.CANCEL").
                                     equals(intent.
                                             getAction())) {
          this.cancelled = true;
          if (this.playlistLoader != null) {
            this.playlistLoader.state =
              Playlist.PlaylistLoader.State.CANCELLED;
          }
          if (this.playlistExpander != null) {
              this.playlistExpander.cancel();
          }
          // stopSelf ends the service once queued work is done, and onDestroy cancels any loader
          // or builder still running.
          stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
  }
}
