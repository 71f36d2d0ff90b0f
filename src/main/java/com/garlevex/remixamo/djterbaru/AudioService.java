package com.garlevex.remixamo.djterbaru;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets from their file descriptor,
 * remote files and live streams from their URL. Started with an action intent and bound through
 * AudioServiceBinder; every change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
   private static final String ACTION = "com.garlevex.remixamo.djterbaru.audio.action.";
   private static final String EXTRA = "com.garlevex.remixamo.djterbaru.extra.";
   private static final String BROADCAST = "com.garlevex.remixamo.djterbaru.broadcast.";
   /**
    * The running service, for the playlist managers' notifications.
    */
   private static volatile AudioService instance;
   /**
    * The track a PLAY intent without a TRACK_INDEX plays.
    */
   public int startIndex;
   /**
    * When set, PLAY of the track in the player starts it again instead of resuming it.
    */
   private boolean restart;
   private Playlist playlist;
   private AudioItem currentItem;
   private MediaPlayer player;
   private boolean prepared;
   private PlayerState state = PlayerState.Stopped;
   /**
    * A PLAY intent that waits for its playlist to be loaded.
    */
   private Intent waitingPlay;
   private LocalBroadcastManager broadcastManager;
   private Handler handler;

   public enum PlayerState {
      Preparing,
      Playing,
      Paused,
      Stopped
   }

   /**
    * A playlist manager has loaded a playlist; a PLAY that waits for it plays now.
    */
   static void notifyPlaylistLoaded(Playlist playlist) {
      handOver(playlist);
   }

   /**
    * A playlist manager has expanded a playlist; a PLAY that waits for it plays now.
    */
   static void notifyPlaylistExpanded(Playlist playlist) {
      handOver(playlist);
   }

   /**
    * Work is posted to the service's handler, so waitingPlay and the player are only touched on
    * the thread that made it. Nothing happens when no service runs or no PLAY waits.
    */
   private static void handOver(final Playlist playlist) {
      final AudioService service = instance;
      if(service != null && playlist != null) {
         service.handler.post(new Runnable() {
            @Override
            public void run() {
               Intent play = service.waitingPlay;
               // A waiting PLAY for another playlist ignores this hand-over and keeps waiting.
               if(play != null && TextUtils.equals(play.getStringExtra(EXTRA + "PLAYLIST_ID"), playlist.playlistId)) {
                  service.waitingPlay = null;
                  // The handed playlist replaces the one held, even if the held one had the same
                  // id.
                  service.setPlaylist(playlist);
                  service.play(play.getIntExtra(EXTRA + "TRACK_INDEX", service.startIndex));
               }
            }
         });
      }
   }

   public String getPlayAction() {
      return ACTION + "PLAY";
   }

   public String getPauseAction() {
      return ACTION + "PAUSE";
   }

   public String getStopAction() {
      return ACTION + "STOP";
   }

   public String getPrevAction() {
      return ACTION + "PREV";
   }

   public String getNextAction() {
      return ACTION + "NEXT";
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      // A Handler made here is bound to the thread running onCreate, the main thread for a
      // Service.
      this.handler = new Handler();
      instance = this;
   }

   @Override
   public void onDestroy() {
      this.release();
      // The instance is cleared after release, so later hand-overs find no service.
      instance = null;
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new AudioServiceBinder<AudioService>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent matches no action and changes nothing.
      String action = intent != null ? intent.getAction() : null;
      if(this.getPlayAction().equals(action)) {
         this.play(intent);
      } else if(this.getPauseAction().equals(action)) {
         // Pause only acts while Playing. Preparing, Paused and Stopped ignore it.
         if(this.state == PlayerState.Playing) {
            this.player.pause();
            this.setState(PlayerState.Paused);
         }
      } else if(this.getStopAction().equals(action)) {
         this.stop();
      } else if(this.getPrevAction().equals(action)) {
         if(this.playlist != null) {
            // PREV and NEXT always start the chosen track anew, bypassing the same-track check in
            // play(int).
            this.start(this.playlist.previous());
         }
      } else if(this.getNextAction().equals(action)) {
         if(this.playlist != null) {
            this.start(this.playlist.next(Playlist.AdvanceReason.MANUAL));
         }
      }

      // START_NOT_STICKY: the system does not restart the service after it is killed.
      return START_NOT_STICKY;
   }

   /**
    * A PLAY that names a playlist this service does not hold first has it loaded through its
    * PLAYLIST_LOAD_INTENT, and plays once the manager hands the playlist over.
    */
   private void play(Intent intent) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
      // Loading happens only when a load intent is given and the held playlist is missing or has
      // another id. Without a load intent, the held playlist plays whatever its id.
      if(loadIntent != null && (this.playlist == null || !TextUtils.equals(this.playlist.playlistId, intent.getStringExtra(EXTRA + "PLAYLIST_ID")))) {
         // A newer PLAY replaces an older waiting one.
         this.waitingPlay = intent;
         try {
            loadIntent.send();
         } catch(PendingIntent.CanceledException e) {
            // A cancelled load drops the PLAY with no broadcast.
            this.waitingPlay = null;
         }

         return;
      }

      this.play(intent.getIntExtra(EXTRA + "TRACK_INDEX", this.startIndex));
   }

   /**
    * The track in the player resumes when paused and goes on when playing; any other starts.
    */
   private void play(int index) {
      if(this.playlist == null || !this.playlist.isPlayable(index)) {
         return;
      }

      // The same path and title with restart off keeps the player. Playing or preparing goes on,
      // and only Paused resumes.
      if(this.player != null && !this.restart && this.playlist.getItem(index).matches(this.currentItem)) {
         this.playlist.setCurrentIndex(index);
         if(this.state == PlayerState.Paused) {
            this.player.start();
            this.setState(PlayerState.Playing);
         }

         return;
      }

      this.start(index);
   }

   private void start(int index) {
      AudioItem item = this.playlist.getItem(index);
      if(item == null) {
         return;
      }

      // The old player is released first, which clears prepared until onPrepared runs for the new
      // one.
      this.release();
      this.playlist.setCurrentIndex(index);
      this.currentItem = item;
      this.player = new MediaPlayer();
      this.player.setOnPreparedListener(this);
      this.player.setOnCompletionListener(this);
      this.player.setOnErrorListener(this);
      try {
         if(item.isAsset()) {
            String folder = this.playlist.folder;
            // For example, folder "music" and path "a.mp3" open "music/a.mp3". A null or empty
            // folder uses the path alone.
            AssetFileDescriptor descriptor = this.getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.path : item.path);
            // Offset and length are needed because the descriptor points into the app package, not
            // at the track alone. It may be closed once setDataSource returns.
            this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
         } else {
            this.player.setDataSource(item.path);
         }

         // Playback starts in onPrepared. Until then the state is Preparing.
         this.player.prepareAsync();
      } catch(IOException e) {
         // An open or data-source failure stops playback and sends ERROR. TRACK_CHANGED is not
         // sent.
         this.fail();
         return;
      }

      // onPrepared arrives later through the looper, so Preparing is always broadcast before
      // Playing.
      this.setState(PlayerState.Preparing);
      this.broadcast("TRACK_CHANGED", "TRACK_INDEX", index);
      this.broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", this.getNowPlayingText());
   }

   private void stop() {
      this.release();
      this.setState(PlayerState.Stopped);
   }

   private void release() {
      if(this.player != null) {
         this.player.release();
         this.player = null;
      }

      // Cleared so position, duration and seek calls never reach a released player.
      this.prepared = false;
   }

   private void fail() {
      this.stop();
      this.broadcast("ERROR", "ERROR_MESSAGE", this.getString(R.string.error_playing, this.getNowPlayingText()));
   }

   @Override
   public void onPrepared(MediaPlayer player) {
      // prepared is set first so position and duration work as soon as playback starts.
      this.prepared = true;
      player.start();
      this.setState(PlayerState.Playing);
   }

   /**
    * The repeat and shuffle modes choose the next track; after the last one without repeat,
    * playback stops.
    */
   @Override
   public void onCompletion(MediaPlayer player) {
      // -1 from next, or no playlist, ends playback.
      int next = this.playlist != null ? this.playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
      if(next == -1) {
         this.stop();
      } else {
         this.start(next);
      }
   }

   @Override
   public boolean onError(MediaPlayer player, int what, int extra) {
      this.fail();
      // Returning true marks the error handled, so onCompletion is not called for it as well.
      return true;
   }

   private void setState(PlayerState state) {
      this.state = state;
      if(this.playlist != null) {
         // The playlist keeps a copy of the state for anyone holding the playlist.
         this.playlist.playerState = state;
      }

      this.broadcast("STATE_CHANGED", "STATE", state.name());
   }

   private void broadcast(String name, String extra, Object value) {
      Intent intent = new Intent(BROADCAST + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // value must be an Integer or a String; any other type fails the cast. A null goes in as a
      // String.
      if(value instanceof Integer) {
         intent.putExtra(EXTRA + extra, (Integer)value);
      } else {
         intent.putExtra(EXTRA + extra, (String)value);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   public void setRestart(boolean restart) {
      this.restart = restart;
   }

   public Playlist getPlaylist() {
      return this.playlist;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   public AudioItem getCurrentItem() {
      return this.currentItem;
   }

   public PlayerState getState() {
      return this.state;
   }

   /**
    * The position in milliseconds, or -1 before the track is ready.
    */
   public int getPosition() {
      return this.prepared ? this.player.getCurrentPosition() : -1;
   }

   /**
    * The length in milliseconds, or -1 before the track is ready.
    */
   public int getDuration() {
      return this.prepared ? this.player.getDuration() : -1;
   }

   public void seekTo(int position) {
      if(this.prepared) {
         this.player.seekTo(position);
         // POSITION_CHANGED is sent at once with the requested position, not when the seek
         // completes. Nothing happens before the track is ready.
         this.broadcast("POSITION_CHANGED", "SEEK_POSITION", position);
      }
   }

   public boolean isPlaying() {
      return this.state == PlayerState.Playing;
   }

   public boolean isPrepared() {
      return this.prepared;
   }

   /**
    * Ready to start a track: nothing is playing or paused.
    */
   public boolean isActive() {
      return this.state == PlayerState.Stopped;
   }

   public boolean isPaused() {
      return this.state == PlayerState.Paused;
   }

   /**
    * True when the track is played from a URL.
    */
   public boolean isStreaming() {
      return this.currentItem != null && this.currentItem.isRemote();
   }

   public String getNowPlayingText() {
      return this.currentItem != null ? this.currentItem.title : "";
   }

   public Playlist.RepeatMode getRepeatMode() {
      // Without a playlist, the defaults are OFF and SEQUENTIAL.
      return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.RepeatMode mode) {
      if(this.playlist != null) {
         // Without a playlist, the mode is not kept.
         this.playlist.repeatMode = mode;
      }
   }

   public Playlist.ShuffleMode getShuffleMode() {
      return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }
}
