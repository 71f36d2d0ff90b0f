/*
 * Shows a list of audio tracks and drives a bound playback service from it. The list comes either
 * straight from resource arrays or from a playlist-manager service, which loads a saved JSON file
 * or rebuilds the list and then broadcasts back. On-screen controls follow the service through
 * local broadcasts and a one-second poller: the seek bar, time labels, title, play/pause pair and
 * shuffle/repeat icons. The context menu sets a track as ringtone, notification or alarm sound
 * after the write-settings and storage permission steps, and can also share, download, cache or
 * show track info, which a background metadata task fetches behind a progress dialog. The shared
 * state is currentPlaylist, audioService and cacheService. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so each visible period is one
 * connected cycle.
 */
package com.garlevex.remixamo.djterbaru;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, list-item and context-menu listener, so buttons, rows and menus
 * all report back into the same instance fields.
 */
public class Audio567650 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean isFirstRun = true;
   /**
    * Static, so every instance of this activity shares one object; isParentReachable asks it with
    * the key "material".
    */
   private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and cleared in onStop; the task reads this activity's fields from a background
    * thread.
    */
   private Audio567650.CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Scroll offset of the track info dialog. onSaveInstanceState records it and onPrepareDialog
    * scrolls back to it once the description row is laid out.
    */
   int trackInfoScrollY;
   /**
    * The track info fields are written by fillTrackInfo or clearTrackInfo, shown row by row in
    * onPrepareDialog(2), and carried across recreation through the saved-state bundle.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Item whose info is being fetched: set by context-menu group 6, read by onPrepareDialog(3),
    * saved under "GettingTrackInfo", and cleared by showTrackInfo, cancellation or onDestroy.
    */
   AudioItem pendingItem;
   /**
    * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Volatile, so a write from one thread is seen by reads on another; isNewHtml compares paths
    * against it and it is saved under "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * True when the track arrays call for expansion by the playlist manager; it also gates saving
    * in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Set to false in onCreate; when true, the first bound or refreshed playlist starts at track 0
    * and the flag clears.
    */
   private boolean autoPlayFirst;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainedForConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Remembers a refresh animation that was asked for before the menu item existed;
    * onCreateOptionsMenu replays it.
    */
   private boolean showRefreshProgress;
   /**
    * Decides whether the refresh menu item stays in the options menu.
    */
   private boolean needRefresh;
   /**
    * True while the track info dialog is meant to be open; its OK button and cancel clear it, and
    * saved state restores it.
    */
   boolean showingTrackInfo;
   private Playlist currentPlaylist;
   private AudioCacheContract cacheContract;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not looked up yet; onCreate fills it from AppInfo.getAppId and the share fallback
    * passes it to AppInfo.getAppName.
    */
   int appIcon = -1;
   /**
    * requestCode (1, 2 or 3 for ringtone, notification and alarm) and trackIndex carry one pending
    * ringtone request across permission dialogs, the settings screen and their result callbacks;
    * -1 in both means none pending.
    */
   private int requestCode = -1;
   private int trackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Defaults until applyToolbarColors replaces them from the theme or toolbar swatch; activeColor
    * tints controls and inactiveColor tints shuffle/repeat when off.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   /**
    * playerBound is set once the connection arrives. bindRequested keeps onStart from binding a
    * second time while a bind is still connecting, and onStop clears both after unbinding.
    */
   private boolean playerBound = false;
   private boolean bindRequested = false;
   private boolean showRingtone = true;
   private boolean showNotification = true;
   private boolean showAlarm = true;
   private boolean showShare = true;
   private boolean showShareAction = true;
   /**
    * Toggled by the blink runnable so the current-time label alternates between hidden and shown.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed, so it is tied to the main thread's looper and
    * runnables posted to it touch views safely.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * Track position from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
    * playerConnection or refreshAdapter runs first with a playlist and a service plays it and
    * resets it to -1.
    */
   private int autoPlayTrack = -1;
   /**
    * Binding callback for the playback service; it reconciles the service's playlist with this
    * screen's before any auto-play starts.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service; the null checks below allow for get()
         // yielding null.
         Audio567650.this.audioService = (AudioService)((AudioServiceBinder)binder).serviceRef.get();
         Audio567650.this.playerBound = true;
         // Controls are refreshed first so the paused-state blink below starts on a current
         // display.
         Audio567650.this.updateControls();
         if(Audio567650.this.audioService != null && Audio567650.this.isPlayingCurrentPlaylist() && Audio567650.this.audioService.getState() == AudioService.PlayerState.Paused) {
            Audio567650.this.startBlink();
         }

         // Reconciliation: a non-empty service playlist that is the same playlist replaces ours so
         // both share one object and current index; a non-empty different one is left playing
         // untouched; an empty or missing one receives ours.
         if(Audio567650.this.currentPlaylist != null && Audio567650.this.audioService != null) {
            Playlist servicePlaylist = Audio567650.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio567650.this.currentPlaylist.isSamePlaylist(servicePlaylist)) {
                  Audio567650.this.currentPlaylist = servicePlaylist;
                  Audio567650.this.audioService.startIndex = 0;
                  Audio567650.this.audioService.setRestart(false);
                  // The adapter is pointed at the adopted object so row highlights follow the
                  // service's current track.
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio567650.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio567650.this.audioService.setPlaylist(Audio567650.this.currentPlaylist);
               Audio567650.this.audioService.startIndex = 0;
               Audio567650.this.audioService.setRestart(false);
            }

            // An explicit track from the intent wins over autoPlayFirst; both flags are cleared so
            // auto-play happens at most once.
            if(Audio567650.this.autoPlayTrack >= 0) {
               Audio567650.this.playTrack(Audio567650.this.autoPlayTrack);
               Audio567650.this.autoPlayTrack = -1;
               Audio567650.this.autoPlayFirst = false;
            } else if(Audio567650.this.autoPlayFirst) {
               Audio567650.this.playTrack(0);
               Audio567650.this.autoPlayFirst = false;
            }
         }

         // Done last because getShuffleMode and getRepeatMode can fall back to the now-bound
         // service.
         Audio567650.this.updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio567650.this.playerBound = false;
      }
   };
   /**
    * Binding callback for the cache service; on connect it names the file it works in and loads
    * this activity's own cache data.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio567650.this.cacheService = (AudioCacheService)((AudioServiceBinder)binder).serviceRef.get();
         Audio567650.this.cacheBound = true;
         Audio567650.this.cacheService.setCurrentFile("audio_cache.dat");
         Audio567650.this.cacheService.loadCache("Audio567650_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // The cache binding is dropped and cacheContract cleared together.
         Audio567650.this.cacheBound = false;
         Audio567650.this.cacheContract = null;
      }
   };
   /**
    * Constructed in the constructor below because its runnable refers back to this instance's
    * fields.
    */
   private BlinkHandler blinkHandler;
   /**
    * Polls the service once a second while playing; updateControls starts it and it stops
    * rescheduling itself once the service reports not playing.
    */
   private Runnable progressUpdater;

   public Audio567650() {
      // Each tick flips the current-time label; with blinkVisible starting false the first tick
      // hides it and the next shows it.
      this.blinkHandler = new BlinkHandler(new Runnable() {
         @Override
         public final void run() {
            if(Audio567650.this.currentTimeView != null) {
               Audio567650.this.currentTimeView.setVisibility(Audio567650.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
               Audio567650.this.blinkVisible = !Audio567650.this.blinkVisible;
            }
         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            // With no service or no seek bar the runnable ends without rescheduling, which also
            // stops the polling chain after onStop clears seekBar.
            if(Audio567650.this.audioService != null && Audio567650.this.seekBar != null) {
               int position = Audio567650.this.audioService.getPosition();
               // -1 marks an unknown position; the label then falls back to "0:00".
               if(position != -1) {
                  Audio567650.this.seekBar.setProgress(position);
                  Audio567650.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio567650.this.seekBar.setProgress(position);
                  Audio567650.this.setCurrentTime("0:00");
               }

               // Rescheduled on the seek bar, so the callback runs on the main thread one second
               // later.
               if(Audio567650.this.audioService.isPlaying()) {
                  Audio567650.this.seekBar.postDelayed(this, 1000L);
               }
            }
         }
      };
   }

   /**
    * Builds the share text for a track. With title "Song", artist "A", no album and year "1999" it
    * yields "Song (A, 1999)"; a shareable item then gets a space and its path appended, and the
    * whole is wrapped in the listening_to string. A track with no title falls back to its path
    * alone.
    */
   private String describeTrack(AudioItem item) {
      String text = "";
      if(item != null) {
         String description = item.title;
         if(description != null && description.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The parenthesis is added only when at least one of artist, album or year is present;
            // commas separate whichever are present, in that order.
            if(hasArtist || hasAlbum || hasYear) {
               description = description + " (";
               if(hasArtist) {
                  description = description + artist;
                  if(hasAlbum) {
                     description = description + ", " + album;
                  }

                  if(hasYear) {
                     description = description + ", " + year;
                  }
               } else if(hasAlbum) {
                  description = description + album;
                  if(hasYear) {
                     description = description + ", " + year;
                  }
               } else if(hasYear) {
                  description = description + year;
               }

               description = description + ")";
            }

            // Shareable items get their path appended after a space so the recipient can open it.
            if(item.isShareable()) {
               String withLink;
               if(description.length() > 0) {
                  withLink = description + " ";
               } else {
                  withLink = description;
               }

               text = withLink + item.path;
            } else {
               text = description;
            }
         } else {
            // An untitled track with an empty or null path leaves text empty, yet the result still
            // passes through listening_to.
            String path = item.path;
            if(path != null && path.length() > 0) {
               text = item.path;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * First step of a ringtone request once write-settings access exists. It records the pending
    * kind and track, asks for storage permission when missing (through a rationale dialog if the
    * platform advises one), and otherwise sets the sound at once. A request sent to the system
    * answers in onRequestPermissionsResult under the same code.
    */
   private void requestStoragePermission(int permissionRequest, int position) {
      this.requestCode = permissionRequest;
      this.trackIndex = position;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // Any answer other than positive abandons the pending request.
                  case DialogInterface.BUTTON_POSITIVE:
                     // Uses the stored requestCode, which equals permissionRequest as set above.
                     ActivityCompat.requestPermissions(Audio567650.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio567650.this.requestCode);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio567650.this.requestCode = -1;
                     Audio567650.this.trackIndex = -1;
                     break;
                  default:
                     Audio567650.this.requestCode = -1;
                     Audio567650.this.trackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio567650.this.requestCode = -1;
                  Audio567650.this.trackIndex = -1;
               }
            });
         } else {
            // No rationale needed, so the system dialog is shown directly; trackIndex stays set
            // for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
         }
      } else {
         // Request kinds 1, 2 and 3 are the ringtone, notification and alarm sounds.
         switch(permissionRequest) {
         case 1:
            this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setRingtone(position, RingtoneManager.TYPE_ALARM);
         }

         // Cleared only on the direct path; the other paths keep the pending request until the
         // result callback clears it.
         this.requestCode = -1;
         this.trackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager to load the saved playlist file if it is no older than
    * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
    * and the latter makes PlaylistManagerReceiver rebuild the list by expanding it.
    */
   private void loadPlaylistFile(long maxAgeMillis) {
      Intent intent = new Intent("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.action.LOAD", null, this, Audio567650_PlaylistManager.class);
      intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", "Audio567650_playlist.json");
      intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Fills the track info fields for dialog 2. Stream metadata, when present, adds the station
    * name under the title and a status block; artist, album and year are reset to empty so their
    * rows stay hidden.
    */
   private void fillTrackInfo(AudioItem item, MetadataInfo metadata) {
      String shoutcastText;
      // Compared by reference with the shared empty instance, which stands for "no metadata".
      if(metadata != null && metadata != MetadataInfo.empty()) {
         String separator = System.getProperty("line.separator");
         // With title "Jazz" and station "X" the title becomes "Jazz", two line breaks, then "X".
         if(metadata.getStationName().length() > 0) {
            this.trackTitle = item.title + separator + separator + metadata.getStationName();
         } else {
            this.trackTitle = item.title;
         }

         String status;
         if(metadata.online != 0) {
            status = this.getString(R.string.metadata_status_online);
         } else {
            status = this.getString(R.string.metadata_status_offline);
         }

         // One line each for status, current/limit listeners, peak, max listeners and bitrate,
         // joined by the platform line separator.
         shoutcastText = status + separator + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit) + separator + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + this.getString(R.string.metadata_bitrate, metadata.bitrate);
      } else {
         this.trackTitle = item.title;
         shoutcastText = "";
      }

      this.trackShoutcast = shoutcastText;
      this.trackArtist = "";
      this.trackAlbum = "";
      this.trackYear = "";
      this.trackDescription = item.description;
   }

   /**
    * Callback target of the metadata tasks. It clears the task and pending item first, so a later
    * recreation does not fetch again, then posts the dialog switch to the main-thread handler.
    */
   void showTrackInfo(final AudioItem item, final MetadataInfo metadata) {
      this.trackInfoTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed, not just dismissed, so the next showDialog(3)
               // builds a fresh one.
               Audio567650.this.removeDialog(3);
               Audio567650.this.fillTrackInfo(item, metadata);
               Audio567650.this.trackInfoScrollY = 0;
               Audio567650.this.showingTrackInfo = true;
               // showDialog calls onPrepareDialog(2), which copies the fields filled just above
               // into the dialog rows.
               Audio567650.this.showDialog(2);
               Audio567650.this.isNewHtml(item.path);
            }
         });
      }
   }

   /**
    * Clears the info of the previous track, so none of it shows with the next one.
    */
   void clearTrackInfo() {
      this.trackTitle = this.trackArtist = this.trackAlbum = this.trackYear = this.trackShoutcast = this.trackDescription = "";
   }

   /**
    * Shows the info fields in the track info dialog's rows, through onPrepareDialog's row code.
    */
   void updateTrackInfoViews() {
      this.onPrepareDialog(2, null);
   }

   /**
    * The next showing of the track info dialog starts at its top.
    */
   void startTrackInfoRefresh() {
      this.trackInfoScrollY = 0;
   }

   /**
    * Shuffle icon state: SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL
    * and any other mode reset the drawable and take the inactive tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.inactiveColor;
            break;
         case SHUFFLE:
            color = this.activeColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Switches shuffle on both this screen's playlist and the service's, then persists the mode and
    * shows a toast when a message is given (the options-menu items pass null).
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.currentPlaylist != null) {
         this.currentPlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.currentPlaylist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      // The service copy is reshuffled only when it has different tracks from currentPlaylist, or
      // when there is no currentPlaylist.
      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            boolean needsShuffle;
            if(this.currentPlaylist != null) {
               needsShuffle = !servicePlaylist.hasSameTracks(this.currentPlaylist);
            } else {
               needsShuffle = true;
            }

            if(needsShuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIcon(mode);
      // Stored under "PLAYLIST_MODE"; commit writes synchronously so getShuffleMode reads the new
      // value at once.
      SharedPreferences settings = this.getSettings();
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Repeat icon state: OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one
    * icon and ALL_TRACKS the plain icon, both ending with the active tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.inactiveColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.activeColor;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            color = this.activeColor;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets repeat on the service and on this screen's playlist, persists it under "REPEAT_MODE"
    * with a synchronous commit, and toasts when a message is given.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.currentPlaylist != null) {
         this.currentPlaylist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences settings = this.getSettings();
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * The same click listener serves OK and Cancel and tells them apart by the which argument;
    * dismissing by back or outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button shows only when playing is true and the service is playing this screen's
    * playlist; otherwise play shows. The buttons are looked up lazily and cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingCurrentPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * False with no bound cache service or an empty path; otherwise the path is mapped through
    * getFilePath and checked on disk.
    */
   private boolean isFileCached(String path) {
      return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
   }

   /**
    * True for a non-null path that differs from lastBadHtml; a null path gives false.
    */
   private boolean isNewHtml(String path) {
      return path != null && !path.equals(this.lastBadHtml);
   }

   /**
    * Used from API 23 when the app cannot write system settings. OK opens the system
    * write-settings screen for this package under request code 50, and onActivityResult then
    * resumes with the storage step; Cancel or dismiss drops the pending request.
    */
   private void requestWriteSettingsPermission(int permissionRequest, int position) {
      this.requestCode = permissionRequest;
      this.trackIndex = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.garlevex.remixamo.djterbaru"));
               Audio567650.this.startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
               Audio567650.this.requestCode = -1;
               Audio567650.this.trackIndex = -1;
               break;
            default:
               Audio567650.this.requestCode = -1;
               Audio567650.this.trackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio567650.this.requestCode = -1;
            Audio567650.this.trackIndex = -1;
         }
      });
   }

   /**
    * Hands a freshly loaded or expanded playlist to the service while carrying over the service's
    * current track and player state. If the service holds a different playlist altogether, the
    * method returns without touching the service.
    */
   private void applyPlaylist(Playlist playlist) {
      if(this.audioService != null && playlist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.resetStatics();
            // When the service already holds this screen's own playlist object, the index copy is
            // skipped and only the state is carried over.
            if(!servicePlaylist.isSameAs(this.currentPlaylist)) {
               if(!servicePlaylist.isSamePlaylist(playlist)) {
                  return;
               }

               // The service's index is trusted only while it still points at the service's
               // current item; otherwise the current item is searched in the new list, first as an
               // item and then by path, with -1 if not found.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if(current != null) {
                     index = playlist.indexOfItem(current);
                     if(index == -1) {
                        index = playlist.indexOfPath(current.path);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index that is not valid in the new list leaves its current index unchanged.
               if(playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }

            playlist.playerState = this.audioService.getState();
         }

         // Reached also when the service has no playlist yet, which simply installs the new one.
         this.audioService.setPlaylist(playlist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * One Toast is reused, so rapid messages replace the visible text rather than queuing behind
    * each other.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * color is a foreground colour, or -1 to take the toolbar theme's title colour. The inactive
    * colour is derived from the theme's indicator colour for that active colour, then the
    * transport controls and time labels get the active colour and the shuffle/repeat icons the
    * inactive one.
    */
   private void applyToolbarColors(int color) {
      if(color == -1) {
         int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if(themeRes != 0) {
            this.activeColor = ThemeUtils.getTitleColor(ThemeUtils.resolveStyle(this, themeRes));
         }
      } else {
         this.activeColor = color;
      }

      // Falls back to the active colour when the theme has no toolbar style to derive from.
      this.inactiveColor = this.activeColor;
      int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(themeRes != 0) {
         this.inactiveColor = ThemeUtils.getIndicatorColor(ThemeUtils.resolveStyle(this, themeRes), this.activeColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView)this.findViewById(R.id.track_title);
      if(titleText != null) {
         titleText.setTextColor(this.activeColor);
      }

      TextView currentText = (TextView)this.findViewById(R.id.time_current);
      if(currentText != null) {
         currentText.setTextColor(this.activeColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalText = (TextView)this.findViewById(R.id.time_total);
      if(totalText != null) {
         totalText.setTextColor(this.activeColor);
      }
   }

   /**
    * Checks in order: external storage mounted, a playlist, an item at the position, not a live
    * stream, and telephony when the type is the phone ringtone. Each failure ends with a long
    * toast; passing all of them hands the item, its folder and the type to SetRingtoneService.
    */
   private void setRingtone(int position, int ringtoneType) {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.currentPlaylist != null) {
            AudioItem item;
            if(this.currentPlaylist.isValidIndex(position)) {
               item = this.currentPlaylist.getItem(position);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // The phone ringtone has no use on a device without telephony; notification and
               // alarm sounds are still allowed.
               if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.garlevex.remixamo.djterbaru.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.garlevex.remixamo.djterbaru.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
               intent.putExtra("com.garlevex.remixamo.djterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Looked up lazily; onStop does not clear this reference, unlike titleView and seekBar.
    */
   private void setTotalTime(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Plays the row at position: it marks it current in this screen's playlist, gives the playlist
    * to the service and starts the service's play action with the track index. Nothing is sent
    * when the adapter has no item there or the service is not connected; recyclerView must already
    * be set by onCreate.
    */
   private void playTrack(int position) {
      if(this.currentPlaylist != null) {
         this.currentPlaylist.setCurrentIndex(position);
      }

      // The item comes from the adapter so the check matches what the row shows.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = adapter.getItemAt(position);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.currentPlaylist);
         this.audioService.startIndex = 0;
         this.audioService.setRestart(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.garlevex.remixamo.djterbaru.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Cleared so the next setTrackTitle looks the view up again.
         this.titleView = null;
         // Binding here covers a tap made before the onStart bind has connected.
         if(!this.playerBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
         } else {
            this.updateControls();
         }
      }
   }

   /**
    * Looked up lazily and cached; onStop leaves this reference in place.
    */
   private void setCurrentTime(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Yields "audio_event".
    */
   private static String getEventAction() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the RingtoneManager types to display names; any other value throws.
    */
   private String getTypeName(int ringtoneType) {
      int nameRes;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         nameRes = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         nameRes = R.string.notification_sound;
         break;
      // The default sits before the TYPE_ALARM case, but a switch matches by value, so alarm still
      // reaches its own case and only other values throw.
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case RingtoneManager.TYPE_ALARM:
         nameRes = R.string.alarm_sound;
      }

      return this.getString(nameRes);
   }

   /**
    * statusText is stored even when the view is missing, so saved state and the no_track checks in
    * updateControls see the latest text.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }
   }

   /**
    * Rebuilds the list from the resource arrays. An empty playlist shell with this screen's
    * storage key, id and modes is published through the manager's static slot, then the manager is
    * asked to fill it, save it to the JSON file and broadcast PLAYLIST_EXPANDED, which stops the
    * refresh animation started here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio567650_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.storageKey = "Audio567650/playlist_1007724_845159_567650";
      builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.playlistId = this.getClass().getName();
      Audio567650_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567650_track_files);
      intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567650_track_titles);
      intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567650_track_descriptions);
      intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567650_track_types);
      intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", "Audio567650_playlist.json");
      intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * First call creates the adapter and later calls swap its playlist; the saved scroll row
    * "listIndex" is then restored. If a pending auto-play exists and both playlist and service are
    * present, it plays when the service is active, or paused on a different playlist, and the
    * auto-play flags are cleared.
    */
   private void refreshAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio567650));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.currentPlaylist);
            }
         }

         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.currentPlaylist != null && this.audioService != null) {
            // With neither an auto-play track nor autoPlayFirst there is nothing to play and the
            // method ends here.
            if(this.autoPlayTrack < 0) {
               if(!this.autoPlayFirst) {
                  return;
               }

               boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
               // Example: service paused on this same playlist gives samePlaylist true, so only
               // isActive() decides.
               if(this.audioService.isActive() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(0);
               }
            } else {
               boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isActive() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(this.autoPlayTrack);
               }
               // Cleared even if nothing played, so the intent's track is tried once.
               this.autoPlayTrack = -1;
            }

            this.autoPlayFirst = false;
         }
      }
   }

   /**
    * Modes live in this named file, separate from getPreferences, which holds the list position
    * and player state.
    */
   private SharedPreferences getSettings() {
      return this.getSharedPreferences("com.garlevex.remixamo.djterbaru.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads the stored repeat mode, OFF when the key is missing. valueOf throws for a stored name
    * that is not a RepeatMode constant. The fallback to the playlist or service mode applies only
    * when no settings object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences settings = this.getSettings();
      Playlist.RepeatMode mode;
      if(settings != null) {
         mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.currentPlaylist != null) {
            return this.currentPlaylist.repeatMode;
         }

         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Same pattern as getRepeatMode, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the key.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences settings = this.getSettings();
      Playlist.ShuffleMode mode;
      if(settings != null) {
         mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.currentPlaylist != null) {
            return this.currentPlaylist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Stores the first fully visible row (0 when none is fully visible, since -1 is returned then)
    * and, with a playlist, its player state and current index. It runs in onPause and before a
    * refresh so refreshAdapter can scroll back.
    */
   private void savePosition() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.currentPlaylist != null) {
                  editor.putString("playerState", this.currentPlaylist.playerState.name());
                  editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Most UI updates are gated on this so another playlist playing in the service does not drive
    * this screen's controls.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * From API 23 writing system settings needs a user grant checked with Settings.System.canWrite;
    * earlier versions grant it at install, so true.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      // A missing TelephonyManager counts as telephony being present.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * If the refresh menu item exists its action view is expanded as a progress indicator;
    * otherwise the request is remembered for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      boolean pending = true;
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         pending = false;
      }

      this.showRefreshProgress = pending;
   }

   /**
    * Puts the seek bar and current-time label back to the start.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * The pending flag is cleared too, so a menu built later does not start a finished animation.
    */
   private void stopRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.showRefreshProgress = false;
   }

   /**
    * Brings the player strip in line with the service. The seek bar is found again each time since
    * onStop nulls it. When the service plays this playlist, the bar is enabled and, if a track is
    * prepared, it gets duration, position, title and the one-second poller. Otherwise the strip is
    * reset to an idle "no track" state and the list redrawn.
    */
   private void updateControls() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's now-playing text replaces the title only when none is shown yet or
               // it reads no_track, so an error or status text already shown stays.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               String timeText;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  timeText = "0:00";
               }

               this.setCurrentTime(timeText);
               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  timeText = TimeFormatter.format(duration);
               } else {
                  timeText = "0:00";
               }

               this.setTotalTime(timeText);
               // Each call while playing posts another poller run one second later.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A user drag seeks the service only while it plays this playlist; the label follows
            // the thumb either way.
            SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio567650.this.audioService != null) {
                     if(Audio567650.this.isPlayingCurrentPlaylist()) {
                        Audio567650.this.audioService.seekTo(progress);
                     }

                     Audio567650.this.setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            };
            this.seekBar.setOnSeekBarChangeListener(seekListener);
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            // Idle state: bar disabled at 0, play button shown, times "0:00", title no_track,
            // blinking stopped with the label visible.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            // Rows are redrawn so no row keeps a playing indicator.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Publishes currentPlaylist through the manager's static slot, then asks it to write the JSON
    * file; the PLAYLIST_SAVED broadcast gets no handling here.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.action.SAVE", null, this, Audio567650_PlaylistManager.class);
      intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", "Audio567650_playlist.json");
      Audio567650_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
      this.startService(intent);
   }

   /**
    * Called for a paused state of this playlist, from the connection callback, the playlist
    * receiver and the Paused broadcast.
    */
   private void startBlink() {
      if(this.blinkHandler != null) {
         this.blinkHandler.start();
      }
   }

   /**
    * Leaves the label visible, since the blink may have stopped while it was hidden; with no label
    * found nothing is stopped.
    */
   private void stopBlink() {
      if(this.blinkHandler != null && this.currentTimeView != null) {
         this.blinkHandler.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Icons follow the stored modes, which are what getShuffleMode and getRepeatMode read first.
    */
   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   /**
    * Negative positions, such as RecyclerView's -1 for no position, are ignored; the two calls
    * after playTrack return values that are not kept.
    */
   @Override
   public final void onItemClick(int position) {
      if(position >= 0) {
         this.playTrack(position);
         getEventAction();
         this.getActivityTitleForAnalytics();
      }
   }

   /**
    * The menu group id names the action and the item id carries the track position;
    * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
    * alarm and 4 share; an invalid position adds nothing.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if(this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
         AudioItem item = this.currentPlaylist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is left out on devices without telephony, matching the check in
         // setRingtone.
         if(this.showRingtone && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.showNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.showAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.showShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio567650_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Uses the shared static helper with the key "material".
    */
   @Override
   protected boolean isParentReachable() {
      return parentReachability.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
    * is now granted, the pending request moves on to the storage permission step; if not, it is
    * dropped. The result always reaches super as well.
    */
   @Override
   protected void onActivityResult(int request, int result, Intent data) {
      if(request == 50) {
         if(this.canWriteSettings()) {
            // Both values must still be pending; a cancelled request left them at -1.
            if(this.requestCode != -1 && this.trackIndex != -1) {
               this.requestStoragePermission(this.requestCode, this.trackIndex);
            }
         } else {
            this.requestCode = -1;
            this.trackIndex = -1;
         }
      }

      super.onActivityResult(request, result, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the player strip buttons by view id. Play gives the service this screen's playlist
    * and starts it at the current index (0 without a playlist). Prev and next go through the
    * service when it plays this playlist and otherwise only move the local selection. Shuffle
    * toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.currentPlaylist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.garlevex.remixamo.djterbaru.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
               intent.putExtra("com.garlevex.remixamo.djterbaru.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventAction();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else {
            if(id == R.id.prev) {
               if(this.isPlayingCurrentPlaylist()) {
                  this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
               } else if(this.currentPlaylist != null) {
                  // Nothing plays here; only the local current index moves and the rows are
                  // redrawn to show it.
                  this.currentPlaylist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               return;
            }

            if(id == R.id.next) {
               if(this.isPlayingCurrentPlaylist()) {
                  this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               } else if(this.currentPlaylist != null) {
                  this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               return;
            }

            // Example: stored SEQUENTIAL turns SHUFFLE on with the "shuffle is on" toast; any
            // other stored mode turns it off.
            if(id == R.id.indicator_shuffle) {
               if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               } else {
                  this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               }

               return;
            }

            if(id == R.id.indicator_repeat) {
               switch(this.getRepeatMode()) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  return;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  return;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   /**
    * Decodes the group/item pair from the row menus: the group selects the action and the item id
    * is the track position. Handled groups return true even when a precondition fails and nothing
    * happens; unknown groups and item id -1 go to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Opening dialog 3 runs onPrepareDialog(3), which starts the metadata fetch for pendingItem.
      if(groupId == 6) {
         if(this.currentPlaylist != null) {
            AudioItem selected = this.currentPlaylist.getItem(itemId);
            if(selected != null) {
               this.pendingItem = selected;
               this.showDialog(3);
            }
         }

         return true;
      }

      // Groups 1 to 3 first need write-settings access, then storage permission, before
      // setRingtone runs with the matching type.
      switch(groupId) {
      case 1:
         if(this.showRingtone) {
            if(this.canWriteSettings()) {
               this.requestStoragePermission(1, itemId);
            } else {
               this.requestWriteSettingsPermission(1, itemId);
            }
         }
         return true;
      case 2:
         if(this.showNotification) {
            if(this.canWriteSettings()) {
               this.requestStoragePermission(2, itemId);
            } else {
               this.requestWriteSettingsPermission(2, itemId);
            }
         }
         return true;
      case 3:
         if(this.showAlarm) {
            if(this.canWriteSettings()) {
               this.requestStoragePermission(3, itemId);
            } else {
               this.requestWriteSettingsPermission(3, itemId);
            }
         }
         return true;
      // Share builds a plain-text SEND intent from describeTrack, falling back to the app name
      // when that text is empty.
      case 4:
         if(this.showShare) {
            Intent shareIntent = null;
            if(this.currentPlaylist != null) {
               AudioItem selected = this.currentPlaylist.getItem(itemId);
               if(selected != null) {
                  String text = this.describeTrack(selected);
                  if(text.length() == 0) {
                     text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIcon));
                  }

                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", text);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         return true;
      // Group 11 downloads a remote non-live track and plays it afterwards. A PendingIntent for
      // the service's play action, with track index, playlist id, manager prefix, title and a
      // pending playlist-load intent, goes along as the autoplay intent.
      case 11:
         if(this.currentPlaylist != null) {
            AudioItem selected = this.currentPlaylist.getItem(itemId);
            if(selected != null && selected.isRemote() && !selected.source.isLive()) {
               // Fresh request codes keep PendingIntents with equal intents from being merged with
               // earlier ones.
               int playRequestId = IdGenerator.next();
               Playlist playlist = this.currentPlaylist;
               String title = selected.title;
               Intent playIntent = new Intent("com.garlevex.remixamo.djterbaru.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.PLAYER_TYPE", 0);
               if(playlist != null) {
                  playIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.PLAYLIST_ID", playlist.playlistId);
               }

               playIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio567650_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.TITLE", title);
               }

               Intent loadIntent = Audio567650_PlaylistManager.createLoadIntent(this, "Audio567650_playlist.json");
               playIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
               // getService yields null when the PendingIntent cannot be made, and the download is
               // then not started.
               if(autoplayIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }

               // A bound cache service is called directly; otherwise the cache service is started
               // with a DOWNLOAD intent carrying the same data.
               if(this.cacheService != null) {
                  this.cacheService.download(selected.path, false, true, autoplayIntent);
               } else {
                  Intent downloadIntent = new Intent("com.garlevex.remixamo.djterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI", selected.path);
                  downloadIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                  this.startService(downloadIntent);
               }

               getEventAction();
               this.getActivityTitleForAnalytics();
               return true;
            }
         }
         return true;
      // Group 12 queues a download of a remote non-live track with no playback afterwards.
      case 12:
         if(this.currentPlaylist != null) {
            AudioItem selected = this.currentPlaylist.getItem(itemId);
            if(selected != null && selected.isRemote() && !selected.source.isLive()) {
               if(this.cacheService != null) {
                  this.cacheService.enqueueDownload(selected.path);
                  return true;
               }

               Intent downloadIntent = new Intent("com.garlevex.remixamo.djterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI", selected.path);
               downloadIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.AUTOPLAY", false);
               this.startService(downloadIntent);
               return true;
            }
         }
         return true;
      // Group 13 cancels a download; it needs a bound cache service and otherwise does nothing.
      case 13:
         if(this.currentPlaylist != null && this.cacheService != null) {
            AudioItem selected = this.currentPlaylist.getItem(itemId);
            if(selected != null) {
               this.cacheService.cancelDownload(selected.path);
               return true;
            }
         }
         return true;
      // Groups 14 and 15 both play the track.
      case 14:
      case 15:
         this.playTrack(itemId);
         getEventAction();
         this.getActivityTitleForAnalytics();
         return true;
      // Groups 16 and 17 pause or stop, but only when the service holds this playlist and the
      // position is playable.
      case 16:
         if(this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isPlayable(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setRestart(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return true;
         }
         return true;
      case 17:
         if(this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isPlayable(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setRestart(false);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return true;
         }
         return true;
      // Group 18 restarts a track's progress. When it is in the playing playlist the service seeks
      // to 0, and the cached progress is reset whenever the cache service is bound; rows are
      // redrawn if anything changed.
      case 18:
         if(this.audioService != null && this.currentPlaylist != null) {
            boolean changed = false;
            if(this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isPlayable(itemId)) {
               this.audioService.startIndex = 0;
               this.audioService.setRestart(false);
               this.audioService.seekTo(0);
               if(this.cacheService != null) {
                  this.cacheService.setProgress(this.currentPlaylist.getPath(itemId), 0);
               }

               changed = true;
            } else if(this.cacheService != null) {
               this.cacheService.setProgress(this.currentPlaylist.getPath(itemId), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }
         return true;
      // Group 19 deletes the cached file, directly or through a DELETE intent to the cache
      // service.
      case 19:
         if(this.currentPlaylist != null) {
            AudioItem selected = this.currentPlaylist.getItem(itemId);
            if(selected != null) {
               if(this.cacheService != null) {
                  this.cacheService.deleteCachedFile(selected.path);
                  return true;
               }

               Intent deleteIntent = new Intent("com.garlevex.remixamo.djterbaru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI", selected.path);
               this.startService(deleteIntent);
               return true;
            }
         }
         return true;
      default:
         return super.onContextItemSelected(item);
      }
   }

   /**
    * Order matters here: the control stub is inflated before buttons are looked up, recyclerView
    * is set before refreshAdapter can run, and saved state is restored before the playlist source
    * is picked. The playlist then comes from a load already under way, a file load, or the
    * resource arrays directly. Colours are applied last, once the views exist.
    */
   @Override
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      // Local broadcasts stay inside this app's process.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio567650_activity_title);
      // The stub's layout is set before inflate; a null result hides the stub.
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // The inflated controls keep the id set in their own layout (R.id.music_controls), which
         // onToolbarSwatchReady looks up.
         controlsStub.setInflatedId(View.NO_ID);
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // Tells the RecyclerView that content changes do not alter its own size, so it can skip
      // relayout of itself.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Looked up once per instance.
      if(this.appIcon == -1) {
         this.appIcon = AppInfo.getAppId(this);
      }

      // True when the saved state shows track info, open or still being fetched; it forces a fresh
      // file load below.
      boolean trackInfoPending;
      if(savedState != null) {
         trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         this.lastBadHtml = savedState.getString("LastBad7Html");
         // A pending item means the fetch was interrupted; onPrepareDialog(3) starts it again when
         // the dialog is restored.
         this.pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            trackInfoPending = true;
         }

         this.trackTitle = savedState.getString("TrackInfoTitle");
         this.trackAlbum = savedState.getString("TrackInfoAlbum");
         this.trackArtist = savedState.getString("TrackInfoArtist");
         this.trackYear = savedState.getString("TrackInfoYear");
         this.trackShoutcast = savedState.getString("TrackInfoShoutcast");
         this.trackDescription = savedState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedState.getString("StatusText");
         // The restored title is shown at once, before the service connects.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.showRefreshProgress = savedState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }

      // Set to false here, so only autoPlayTrack can start playback from this create.
      this.autoPlayFirst = false;
      // If the manager is already loading or expanding, for example across a rotation, a second
      // request is not started and its broadcast is awaited.
      if(!Audio567650_PlaylistManager.isLoadingOrExpanding(this)) {
         // Expandable playlists go through the manager; a load miss comes back as
         // PLAYLIST_NOT_LOADED and triggers expansion.
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567650_track_types, R.array.Audio567650_track_files);
         if(this.playlistExpandable) {
            this.needRefresh = true;
            // A saved file up to a day old is used; when track info is being restored, a max age
            // of 0 is passed instead.
            this.loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // Non-expandable playlists are built synchronously from the four resource arrays with
            // the same storage key and id used by expandPlaylist.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.storageKey = "Audio567650/playlist_1007724_845159_567650";
            Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio567650_track_files, R.array.Audio567650_track_titles, R.array.Audio567650_track_descriptions, R.array.Audio567650_track_types);
            trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
            trackBuilder.shuffleMode = this.getShuffleMode();
            trackBuilder.repeatMode = this.getRepeatMode();
            trackBuilder.playlistId = this.getClass().getName();
            this.currentPlaylist = trackBuilder.build();
            this.refreshAdapter();
         }
      } else {
         // With saved state the flags came from the bundle; without it they are derived from the
         // arrays again.
         if(savedState == null) {
            this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio567650_track_types, R.array.Audio567650_track_files);
         }

         // Keeps the spinner going for an expansion started by an earlier instance.
         if(Audio567650_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // The hardware volume keys change the media volume.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Loads content ads into the page's ad container.
      AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // getSystemService("window") is the WindowManager; the rotation is kept in lastRotation.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyToolbarColors for the theme colour; onToolbarSwatchReady may later apply a
      // palette colour.
      this.applyToolbarColors(-1);
   }

   /**
    * Managed dialogs: id 2 is the track info dialog and id 3 the fetch progress dialog. Android
    * calls this once per id and reuses the dialog until removeDialog, calling onPrepareDialog
    * before each showing.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {
      switch(dialogId) {
      case 2:
         // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the rows and
         // scroll view.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // OK and cancel both clear the flag, so a later recreation does not reopen the
               // dialog.
               Audio567650.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio567650.this.showingTrackInfo = false;
            }
         }).create();
      // Cancelling the progress dialog cancels the running task and removes the dialog, so the
      // next fetch gets a new one.
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Audio567650.this.trackInfoTask != null) {
                  Audio567650.this.trackInfoTask.cancel(true);
                  Audio567650.this.trackInfoTask = null;
                  Audio567650.this.pendingItem = null;
                  Audio567650.this.removeDialog(3);
               }
            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(dialogId);
      }
   }

   /**
    * Share is forced onto the toolbar as an icon when enabled and removed otherwise. Refresh stays
    * only when needRefresh, and a remembered refresh animation starts now that its item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefresh) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.showRefreshProgress) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Uses the base class's three-argument variant with this inflater.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels an unfinished metadata fetch so its callback does not post into a destroyed activity.
    */
   @Override
   protected void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Options menu actions; anything left unhandled goes to super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      // Answers with the no_current_track toast and nothing else.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // Position is saved first so refreshAdapter can scroll back after expansion.
      case R.id.refresh:
         this.savePosition();
         this.expandPlaylist();
         getEventAction();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // Repeat menu items need a playlist; without one they fall through to super.
      case R.id.repeat_mode_all:
         if(this.currentPlaylist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.currentPlaylist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.currentPlaylist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      // Text comes from the service when a track is prepared: "listening to" plus now-playing
      // text, then the path if shareable. Otherwise the current playlist track is described, and
      // the app name is the last resort.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem current = this.audioService.getCurrentItem();
            if(current != null && current.isShareable()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + current.path;
            }
         } else if(this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
            // Used when the service has nothing prepared but this playlist has a current track.
            text = this.describeTrack(this.currentPlaylist.getCurrent());
         }

         if(text.length() == 0) {
            text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIcon));
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", text);
         this.startActivity(shareIntent);
         handled = true;
         break;
      // The shuffle items leave handled false, so after changing the mode they also reach
      // super.onOptionsItemSelected.
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
      }

      if(!handled) {
         return super.onOptionsItemSelected(item);
      }

      return true;
   }

   /**
    * Scroll position and player state are saved each time the screen loses focus.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePosition();
      this.retainedForConfig = false;
   }

   /**
    * Dialog 2 copies the track info fields into the layout, hiding the heading, divider and text
    * of each empty field. Dialog 3 starts the metadata fetch for pendingItem with a task chosen by
    * source. Either way the dialog only shows; results reach the UI through showTrackInfo.
    */
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      // updateTrackInfoViews comes here with no dialog, to refresh the rows of the open one.
      if(dialog != null) {
         super.onPrepareDialog(dialogId, dialog);
      }
      if(dialogId == 2) {
         // Does nothing unless the dialog is meant to be showing and its view exists.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               String title;
               // An empty title shows track_has_no_title instead of a blank row.
               if(this.trackTitle != null && this.trackTitle.length() > 0) {
                  title = this.trackTitle;
               } else {
                  title = this.getString(R.string.track_has_no_title);
               }

               titleText.setText(title);
            }

            // Artist row: heading, divider and text go together, hidden when the field is empty.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackArtist == null || this.trackArtist.length() <= 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }

            // Album row, same rule as the artist row.
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackAlbum == null || this.trackAlbum.length() <= 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }

            // Year row, same rule.
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackYear == null || this.trackYear.length() <= 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }

            // Stream statistics row, same rule; fillTrackInfo fills it only for streams with
            // metadata.
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }

            // Description row. When shown, the saved scroll offset is reapplied by a post, which
            // runs after the dialog has laid out so the offset lands.
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackDescription == null || this.trackDescription.length() <= 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio567650.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
         }
      } else if(dialogId == 3) {
         // Runs on each showing of dialog 3, so a restored progress dialog starts a new fetch.
         final AudioItem item = this.pendingItem;
         if(item != null) {
            // Live streams get StreamMetadataTask when the path is not lastBadHtml; otherwise the
            // dialog is shown at once with empty metadata.
            if(item.source.isLive()) {
               if(this.isNewHtml(item.path)) {
                  this.pendingItem = item;
                  AndromoActivity.MetadataCallback streamCallback = new AndromoActivity.MetadataCallback() {
                     public final void onComplete(MetadataInfo metadata) {
                        Audio567650.this.showTrackInfo(item, metadata);
                     }
                  };
                  StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
                  this.trackInfoTask = streamTask;
                  streamTask.execute(item.path);
                  return;
               }

               this.showTrackInfo(item, MetadataInfo.empty());
               return;
            }

            this.pendingItem = item;
            AndromoActivity.MetadataCallback fileCallback = new AndromoActivity.MetadataCallback() {
               public final void onComplete(MetadataInfo metadata) {
                  Audio567650.this.showTrackInfo(item, metadata);
               }
            };
            // Assets are read through an asset file descriptor; other sources go to
            // RemoteMetadataTask with the path.
            if(item.isAsset()) {
               AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
               this.trackInfoTask = assetTask;
               try {
                  String path = item.path;
                  String folder = this.currentPlaylist.folder;
                  // Example: folder "music" and path "a.mp3" give "music/a.mp3"; an empty or null
                  // folder leaves the path alone.
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                  assetTask.execute(this.getAssets().openFd(assetPath));
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio567650.this.showMessageDialog(R.string.error_getting_track_info_nofile, android.R.drawable.ic_dialog_alert, R.string.error_file_does_not_exist, new Object[]{item.path});
                        }
                     });
                  }
                  return;
               }
            }

            RemoteMetadataTask remoteTask = new RemoteMetadataTask(fileCallback);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(item.path);
            return;
         }

         // No pending item: an error dialog is posted instead of starting a fetch.
         if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio567650.this.showMessageDialog(R.string.error_getting_track_info_nofile, android.R.drawable.ic_dialog_alert, R.string.error_unexpected_no_selected_item, new Object[0]);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the stored modes; anything other than ONE_TRACK or
    * ALL_TRACKS checks "off".
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 set the sound only when the first result is a grant; other codes go to super.
    */
   @Override
   public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
      switch(request) {
      case 1:
         // Request codes 1 to 3 map to ringtone types as in requestStoragePermission.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.trackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtone(this.trackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(request, permissions, grantResults);
      }

      // The pending request is cleared after any result, granted or not.
      this.requestCode = -1;
      this.trackIndex = -1;
   }

   /**
    * When coming back from stopped, an expandable playlist is refreshed by the manager's last
    * status: EXPANDED re-expands from the arrays and SAVED reloads a file up to a day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdLoader.reset();
         PlaylistStatus status = Audio567650_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks that the activity is being recreated for a configuration change; onPause clears it
    * again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainedForConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys written here are the ones onCreate reads back; a key rename must be made in both places.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Stored only while a fetch is pending, so a restore sees null otherwise.
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The live scroll position is read only while the dialog is showing; otherwise the last
      // stored offset is written.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackTitle);
      outState.putString("TrackInfoAlbum", this.trackAlbum);
      outState.putString("TrackInfoArtist", this.trackArtist);
      outState.putString("TrackInfoYear", this.trackYear);
      outState.putString("TrackInfoShoutcast", this.trackShoutcast);
      outState.putString("TrackInfoDescription", this.trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the playback service and registers the three local receivers, each once, then shows the
    * idle strip until the connection arrives.
    */
   @Override
   protected void onStart() {
      super.onStart();
      // Read on every start so a changed preference takes effect.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // bindRequested stops a second bind while the first is still connecting.
      if(!this.playerBound && !this.bindRequested) {
         this.bindRequested = true;
         // BIND_AUTO_CREATE creates the service if needed; playerConnection runs later on the main
         // thread.
         Intent startIntent = new Intent("com.garlevex.remixamo.djterbaru.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      // Playback state, now-playing text, position, track change and error broadcasts.
      if(this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.garlevex.remixamo.djterbaru.broadcast.STATE_CHANGED");
         filter.addAction("com.garlevex.remixamo.djterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.garlevex.remixamo.djterbaru.broadcast.POSITION_CHANGED");
         filter.addAction("com.garlevex.remixamo.djterbaru.broadcast.TRACK_CHANGED");
         filter.addAction("com.garlevex.remixamo.djterbaru.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      // Results from the ringtone service.
      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.garlevex.remixamo.djterbaru.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.garlevex.remixamo.djterbaru.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      // Load, miss, save, expand and error results from this screen's playlist manager.
      if(this.playlistReceiver == null) {
         filter = new IntentFilter("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updateControls();
   }

   /**
    * Saves an expandable playlist unless the manager is already writing or expanding, cancels
    * cache syncing, unbinds and unregisters everything onStart set up, and drops cached views that
    * are looked up again later.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio567650_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistFile();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding happens only after a completed connection; the flags are reset so the next
      // onStart binds again.
      if(this.playerBound) {
         this.unbindService(this.playerConnection);
         this.playerBound = false;
         this.bindRequested = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Cleared so they are looked up again next time, and so the poller stops once seekBar is
      // null.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A background of -1 means no swatch colour and leaves the control strip alone; the foreground
    * goes to applyToolbarColors, where -1 means the theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Supplies the audio_main layout for this screen.
    */
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.garlevex.remixamo.djterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.garlevex.remixamo.djterbaru.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's playlist
    * with the stored modes and push it to the service when the service showed this screen's list.
    * NOT_LOADED falls back to expansion. An ERROR for expansion stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updateService;
            // Decided before currentPlaylist is replaced: the service is updated when it has no
            // playlist or holds the same playlist as the old one.
            if(Audio567650.this.audioService == null || Audio567650.this.audioService.getPlaylist() != null && !Audio567650.this.audioService.getPlaylist().isSamePlaylist(Audio567650.this.currentPlaylist)) {
               updateService = false;
            } else {
               updateService = true;
            }

            // Stored modes are reapplied so the loaded file does not override the user's choice.
            Playlist.RepeatMode repeatMode = Audio567650.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio567650.this.getShuffleMode();
            Playlist loaded = Audio567650_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Audio567650.this.currentPlaylist = loaded;
               Audio567650.this.currentPlaylist.repeatMode = repeatMode;
               Audio567650.this.currentPlaylist.shuffleMode = shuffleMode;
               // applyPlaylist carries the service's current track and state over to the new
               // object.
               Audio567650.this.applyPlaylist(Audio567650.this.currentPlaylist);
               Audio567650.this.refreshAdapter();
               Audio567650.this.updateModeIcons();
               // Writes the loaded playlist back through the manager straight away.
               Audio567650.this.savePlaylistFile();
               if(updateService) {
                  Audio567650.this.audioService.setPlaylist(Audio567650.this.currentPlaylist);
                  Audio567650.this.audioService.startIndex = 0;
               }

               Audio567650.this.updateControls();
               if(Audio567650.this.audioService != null && Audio567650.this.isPlayingCurrentPlaylist() && Audio567650.this.audioService.getState() == AudioService.PlayerState.Paused) {
                  Audio567650.this.startBlink();
               }
            }
         } else if("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, so the list is rebuilt from the resource arrays.
            Audio567650.this.expandPlaylist();
         } else if("com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService;
            if(Audio567650.this.audioService == null || Audio567650.this.audioService.getPlaylist() != null && !Audio567650.this.audioService.getPlaylist().isSamePlaylist(Audio567650.this.currentPlaylist)) {
               updateService = false;
            } else {
               updateService = true;
            }

            Playlist.RepeatMode repeatMode = Audio567650.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio567650.this.getShuffleMode();
            Playlist expanded = Audio567650_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               Audio567650.this.currentPlaylist = expanded;
               Audio567650.this.currentPlaylist.repeatMode = repeatMode;
               Audio567650.this.currentPlaylist.shuffleMode = shuffleMode;
               Audio567650.this.applyPlaylist(Audio567650.this.currentPlaylist);
               Audio567650.this.refreshAdapter();
               Audio567650.this.updateModeIcons();
               if(updateService) {
                  Audio567650.this.audioService.setPlaylist(Audio567650.this.currentPlaylist);
                  Audio567650.this.audioService.startIndex = 0;
               }
            }

            // Stopped whether or not the manager supplied a playlist.
            Audio567650.this.stopRefreshAnimation();
         } else if(!"com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.garlevex.remixamo.djterbaru.Audio567650.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusExtra = intent.getStringExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.STATUS");
            if(statusExtra != null) {
               // valueOf throws for a status name that is not a PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  return;
               case ERROR_EXPANDING:
                  Audio567650.this.stopRefreshAnimation();
                  return;
               default:
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Playback broadcasts are acted on only while the service plays this screen's playlist, so
    * another list's playback does not change these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio567650.this.isPlayingCurrentPlaylist()) {
            if("com.garlevex.remixamo.djterbaru.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.STATE");
               // Preparing shows the title and pause button and rewinds the bar; Stopped resets
               // and blanks a non-default title; Playing refreshes the whole strip; Paused shows
               // play and starts the blink.
               switch(AudioService.PlayerState.valueOf(state)) {
               case Preparing:
                  if(Audio567650.this.audioService != null) {
                     Audio567650.this.setTrackTitle(Audio567650.this.audioService.getNowPlayingText());
                  }

                  Audio567650.this.updatePlayPauseButtons(true);
                  Audio567650.this.stopBlink();
                  if(Audio567650.this.seekBar != null) {
                     Audio567650.this.seekBar.setProgress(0);
                  }

                  Audio567650.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  Audio567650.this.resetSeekBar();
                  Audio567650.this.updatePlayPauseButtons(false);
                  Audio567650.this.stopBlink();
                  if(Audio567650.this.statusText != null && !Audio567650.this.statusText.equals(Audio567650.this.getString(R.string.no_track))) {
                     Audio567650.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio567650.this.updateControls();
                  Audio567650.this.updatePlayPauseButtons(true);
                  Audio567650.this.stopBlink();
                  break;
               case Paused:
                  Audio567650.this.updatePlayPauseButtons(false);
                  Audio567650.this.startBlink();
                  break;
               default:
                  break;
               }

               // Rows are redrawn after any state change so their play indicators match.
               RecyclerView.Adapter adapter = Audio567650.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.garlevex.remixamo.djterbaru.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio567650.this.seekBar != null) {
                  // Position updates move the bar and label directly, with 0 when the extra is
                  // missing.
                  int position = intent.getIntExtra("com.garlevex.remixamo.djterbaru.extra.SEEK_POSITION", 0);
                  Audio567650.this.seekBar.setProgress(position);
                  Audio567650.this.setCurrentTime(TimeFormatter.format(position));
               }
            } else if("com.garlevex.remixamo.djterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlaying = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.NOW_PLAYING_TEXT");
               // Empty text shows no_track; text arriving while stopped is blanked unless no_track
               // is already shown, so a stopped player shows no stale title.
               if(nowPlaying != null && nowPlaying.length() != 0) {
                  if(Audio567650.this.audioService != null && Audio567650.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio567650.this.statusText != null && !Audio567650.this.statusText.equals(Audio567650.this.getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               } else {
                  nowPlaying = Audio567650.this.getString(R.string.no_track);
               }

               Audio567650.this.setTrackTitle(nowPlaying);
            } else if(!"com.garlevex.remixamo.djterbaru.broadcast.TRACK_CHANGED".equals(action) && "com.garlevex.remixamo.djterbaru.broadcast.ERROR".equals(action)) {
               // An error message replaces the title; TRACK_CHANGED needs no handling here.
               String errorMessage = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio567650.this.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Reconciles the cache service's records with the keep-cache setting and playback state off the
    * main thread, then redraws the list if any record changed.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute; it is read from the background thread.
       */
      Audio567650 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.currentPlaylist;
         boolean changed = false;
         if(playlist != null && this.activity.cacheService != null) {
            // Both settings are read once per run.
            boolean keepCache = CacheSettings.isKeepCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               // With a service, the current track is known only when it plays this playlist;
               // otherwise an empty item stands in so no track matches it.
               boolean samePlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.currentPlaylist.size();
               // cancel(true) from onStop is noticed between tracks through isCancelled.
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.currentPlaylist.getItem(index);
                  if(track != null) {
                     String path = track.path;
                     boolean isCurrent = track.matches(current);
                     if(this.activity.cacheService.isDownloaded(path)) {
                        CacheItem cached = this.activity.cacheService.getCacheItem(path);
                        // A saved record loses its flag unless keep-cache is on and the file
                        // exists; a plain downloaded one becomes saved under the same test, or
                        // goes back to NONE.
                        if(cached.saved) {
                           if(!(keepCache && this.activity.isFileCached(cached.filePath))) {
                              this.activity.cacheService.setSaved(path, false);
                              changed = true;
                           }
                        } else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
                           if(keepCache && this.activity.isFileCached(cached.filePath)) {
                              this.activity.cacheService.setSaved(path, true);
                           } else {
                              this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cached.state;
                        // With auto-download on, a queued remote non-live track is enqueued again;
                        // a PLAYING or STREAMING record for any track other than the current one
                        // becomes STOPPED.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(track.isRemote() && !track.source.isLive()) {
                              this.activity.cacheService.enqueueDownload(track.path);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           this.activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED when paused, and unchanged otherwise.
                     if(samePlaylist && isCurrent) {
                        CacheItem.CacheState newState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.cacheService.setStatus(path, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the saved/downloaded reconciliation runs.
               int count = this.activity.currentPlaylist.size();
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.currentPlaylist.getItem(index);
                  if(track != null) {
                     String path = track.path;
                     if(this.activity.cacheService.isDownloaded(path)) {
                        CacheItem cached = this.activity.cacheService.getCacheItem(path);
                        if(cached.saved) {
                           if(keepCache && this.activity.isFileCached(cached.filePath)) {
                              continue;
                           }

                           this.activity.cacheService.setSaved(path, false);
                        } else {
                           if(cached.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(keepCache && this.activity.isFileCached(cached.filePath)) {
                              this.activity.cacheService.setSaved(path, true);
                           } else {
                              this.activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         // Boxed as a Boolean and unboxed in onPostExecute.
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // Skipped after cancellation or when nothing changed.
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
