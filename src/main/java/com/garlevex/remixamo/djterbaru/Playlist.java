package com.garlevex.remixamo.djterbaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen in list order, the current track, and the order they play in; the
 * shuffle and repeat modes decide which track comes next.
 */
public class Playlist {
   /**
    * Static, so every playlist draws its shuffle order from this one source.
    */
   private static Random random = new Random();
   /**
    * The storage key, the same for every version of this playlist.
    */
   public String id;
   public String name;
   public String playlistId;
   /**
    * The asset folder of bundled tracks; empty for the assets' top.
    */
   public String folder;
   public PlaylistOrigin origin;
   public long timestamp;
   public int version;
   public String source;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
   private final List<AudioItem> items;
   /**
    * -1 when there is no current track.
    */
   private int currentIndex = -1;
   /**
    * The shuffled play order, list indexes in the order they play; null until shuffle() runs.
    */
   private int[] order;

   public enum ShuffleMode {
      SEQUENTIAL,
      SHUFFLE
   }

   public enum RepeatMode {
      OFF,
      ONE_TRACK,
      ALL_TRACKS
   }

   /**
    * MANUAL is a tap on next; COMPLETED is the end of a track, where the repeat mode applies.
    */
   public enum AdvanceReason {
      MANUAL,
      COMPLETED
   }

   public enum PlaylistOrigin {
      AUTOMATIC
   }

   /**
    * The list is kept as given, not copied; the builder and loader each pass a list of their own.
    */
   Playlist(String id, String name, List<AudioItem> items) {
      this.id = id;
      this.name = name;
      this.items = items;
   }

   /**
    * The shuffle order is drawn from a new random source after this.
    */
   public static void resetStatics() {
      random = new Random();
   }

   /**
    * True when any track of the arrays is not a bundled asset, so the playlist can change and is
    * kept in a file.
    */
   public static boolean isExpandable(Context context, int typesRes, int filesRes) {
      Resources resources = context.getResources();
      String[] types = resources.getStringArray(typesRes);
      // Counted by files; an index with no type is skipped, as a missing type means an asset in
      // setTracks.
      int count = resources.getStringArray(filesRes).length;
      for(int index = 0; index < count; index++) {
         if(index < types.length && AudioItem.Source.fromType(types[index]) != AudioItem.Source.ASSET) {
            return true;
         }
      }

      return false;
   }

   public int size() {
      return this.items.size();
   }

   public boolean isValidIndex(int index) {
      return index >= 0 && index < this.items.size();
   }

   public AudioItem getItem(int index) {
      return this.isValidIndex(index) ? this.items.get(index) : null;
   }

   public String getPath(int index) {
      AudioItem item = this.getItem(index);
      return item != null ? item.path : null;
   }

   public boolean isPlayable(int index) {
      String path = this.getPath(index);
      return path != null && path.length() > 0;
   }

   public AudioItem getCurrent() {
      return this.getItem(this.currentIndex);
   }

   public int getCurrentIndex() {
      return this.currentIndex;
   }

   public void setCurrentIndex(int index) {
      // -1 clears the current track; any other out-of-range value is ignored, e.g. 5 on 3 tracks.
      if(index == -1 || this.isValidIndex(index)) {
         this.currentIndex = index;
      }
   }

   public int indexOfItem(AudioItem item) {
      for(int index = 0; index < this.items.size(); index++) {
         if(this.items.get(index).matches(item)) {
            return index;
         }
      }

      return -1;
   }

   public int indexOfPath(String path) {
      for(int index = 0; index < this.items.size(); index++) {
         if(this.items.get(index).path.equals(path)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Moves to the next track in play order and returns its index; at the end of a track ONE_TRACK
    * stays on it, and after the last track only ALL_TRACKS (or a tap) starts again from the first,
    * else -1 is returned and the current track stays.
    */
   public int next(AdvanceReason reason) {
      int size = this.items.size();
      if(size == 0) {
         return -1;
      }

      // ONE_TRACK only holds at the end of a track; a tap on next moves on.
      if(reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
         return this.currentIndex;
      }

      // With no current track (-1) both modes reach position 0, the first in play order.
      int position = this.positionOf(this.currentIndex) + 1;
      if(position >= size) {
         // E.g. at the last of 3 tracks, COMPLETED with OFF gives -1, while MANUAL wraps to
         // position 0.
         if(reason == AdvanceReason.COMPLETED && this.repeatMode != RepeatMode.ALL_TRACKS) {
            return -1;
         }

         position = 0;
      }

      this.currentIndex = this.indexAt(position);
      return this.currentIndex;
   }

   /**
    * Moves to the track before the current one in play order, from the first to the last.
    */
   public int previous() {
      int size = this.items.size();
      if(size == 0) {
         return -1;
      }

      // From no current track, -1 - 1 wraps to the last track in play order.
      int position = this.positionOf(this.currentIndex) - 1;
      this.currentIndex = this.indexAt(position < 0 ? size - 1 : position);
      return this.currentIndex;
   }

   /**
    * Draws a new play order; the list order stays as it is.
    */
   public void shuffle() {
      // Inside-out Fisher-Yates: each index lands in a random slot among 0..index, whose old value
      // moves up to slot index; every order is equally likely.
      int[] shuffled = new int[this.items.size()];
      for(int index = 0; index < shuffled.length; index++) {
         int other = random.nextInt(index + 1);
         // When other equals index this copies a slot onto itself, then index overwrites it.
         shuffled[index] = shuffled[other];
         shuffled[other] = index;
      }

      this.order = shuffled;
   }

   private int[] playOrder() {
      if(this.shuffleMode != ShuffleMode.SHUFFLE) {
         return null;
      }

      // Redrawn whenever the track count changed, so positions never run past the order.
      if(this.order == null || this.order.length != this.items.size()) {
         this.shuffle();
      }

      return this.order;
   }

   private int positionOf(int index) {
      int[] order = this.playOrder();
      if(order != null) {
         for(int position = 0; position < order.length; position++) {
            if(order[position] == index) {
               return position;
            }
         }

         // Not in the order, as for -1; next() then starts at position 0.
         return -1;
      }

      return index;
   }

   private int indexAt(int position) {
      int[] order = this.playOrder();
      return order != null ? order[position] : position;
   }

   /**
    * Same paths in the same list order; titles and other fields are not compared.
    */
   public boolean hasSameTracks(Playlist other) {
      if(other == null || other.size() != this.size()) {
         return false;
      }

      for(int index = 0; index < this.items.size(); index++) {
         if(!this.items.get(index).path.equals(other.items.get(index).path)) {
            return false;
         }
      }

      return true;
   }

   /**
    * The same playlist by its storage key, whichever version or instance each one is.
    */
   public boolean isSamePlaylist(Playlist other) {
      // A null id matches nothing, not even another null id.
      return other != null && this.id != null && this.id.equals(other.id);
   }

   public boolean isSameAs(Object other) {
      // Identity only; two loads of the same file are not the same.
      return this == other;
   }

   /**
    * Makes a playlist from the track arrays; the fields are set before build().
    */
   public static class PlaylistBuilder {
      public String storageKey;
      public String name;
      public PlaylistOrigin origin;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public String playlistId;
      public long timestamp;
      public int version;
      public String source;
      private final List<AudioItem> items = new ArrayList<AudioItem>();
      /**
       * Volatile so a cancel() from another thread is seen by the loop in setTracks and by
       * build().
       */
      private volatile State state = State.NEW;

      private enum State {
         NEW,
         STARTED,
         BUILDING,
         BUILT,
         CANCELLED
      }

      /**
       * A builder whose storage key and ids are set in its fields.
       */
      public PlaylistBuilder(Context context) {
         this(null, null);
      }

      public PlaylistBuilder(String id, String name) {
         this.storageKey = id;
         this.name = name;
      }

      public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
         Resources resources = context.getResources();
         return this.setTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descsRes), resources.getStringArray(typesRes));
      }

      /**
       * One track for each file, with the title, description and type at the same index; a
       * missing title or description is empty and a missing type is an asset.
       */
      public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descs, String[] types) {
         // Appends to tracks added before; a second call does not replace them.
         this.state = State.STARTED;
         // A cancel stops adding; build() then returns null.
         for(int index = 0; index < files.length && !this.isCancelled(); index++) {
            this.items.add(new AudioItem(index < titles.length ? titles[index] : "", files[index], index < descs.length ? descs[index] : "", AudioItem.Source.fromType(index < types.length ? types[index] : "")));
         }

         return this;
      }

      /**
       * The playlist, or null once cancelled.
       */
      public Playlist build() {
         if(this.isCancelled()) {
            return null;
         }

         this.state = State.BUILDING;
         // Copied, so tracks added to the builder later do not reach this playlist.
         Playlist playlist = new Playlist(this.storageKey, this.name, new ArrayList<AudioItem>(this.items));
         playlist.origin = this.origin;
         playlist.shuffleMode = this.shuffleMode;
         playlist.repeatMode = this.repeatMode;
         playlist.playlistId = this.playlistId;
         playlist.timestamp = this.timestamp;
         playlist.version = this.version;
         playlist.source = this.source;
         // Catches a cancel that came while the fields were copied.
         if(this.isCancelled()) {
            return null;
         }

         this.state = State.BUILT;
         return playlist;
      }

      public void cancel() {
         this.state = State.CANCELLED;
      }

      public boolean isCancelled() {
         return this.state == State.CANCELLED;
      }

      public boolean isStarted() {
         return this.state == State.STARTED;
      }

      public boolean isBuilding() {
         return this.state == State.BUILDING;
      }
   }

   /**
    * Reads and writes a playlist as a JSON file in the app's internal storage.
    */
   public static class PlaylistLoader {
      /**
       * Public and volatile: another thread cancels by setting CANCELLED, which read() checks
       * between chunks.
       */
      public volatile State state = State.IDLE;
      /**
       * When the file was written, in milliseconds since the epoch.
       */
      public long savedAtMillis;
      private Playlist playlist;

      public enum State {
         IDLE,
         LOADING,
         LOADED,
         INVALID,
         SAVING,
         SAVED,
         CANCELLED
      }

      public PlaylistLoader() {
      }

      public PlaylistLoader(Playlist playlist) {
         this.playlist = playlist;
      }

      /**
       * Throws FileNotFoundException for a missing file; a file that is no playlist leaves the
       * loader invalid.
       */
      public void read(Context context, String filename) throws IOException {
         this.state = State.LOADING;
         InputStream in = context.openFileInput(filename);
         ByteArrayOutputStream text = new ByteArrayOutputStream();
         try {
            byte[] buffer = new byte[8192];
            // A cancel ends the read early; whatever parses after, the state stays CANCELLED.
            for(int count; (count = in.read(buffer)) > 0 && this.state != State.CANCELLED; ) {
               text.write(buffer, 0, count);
            }
         } finally {
            in.close();
         }

         try {
            // Decoded as UTF-8, the encoding write() uses.
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for(int index = 0; index < tracks.length(); index++) {
               JSONObject track = tracks.getJSONObject(index);
               // A track without "path" throws and makes the whole file invalid; other fields may
               // be null.
               AudioItem item = new AudioItem(text(track, "title"), track.getString("path"), text(track, "description"), AudioItem.Source.fromType(text(track, "type")));
               item.artist = text(track, "artist");
               item.album = text(track, "album");
               item.year = text(track, "year");
               items.add(item);
            }

            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
            playlist.playlistId = text(json, "playlistId");
            playlist.folder = text(json, "folder");
            // An unknown name throws IllegalArgumentException, caught below as an invalid file;
            // the same holds for the modes and player state.
            playlist.origin = json.isNull("origin") ? null : PlaylistOrigin.valueOf(json.getString("origin"));
            playlist.timestamp = json.optLong("timestamp");
            playlist.version = json.optInt("version");
            playlist.source = text(json, "source");
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.playerState = AudioService.PlayerState.valueOf(json.optString("playerState", AudioService.PlayerState.Stopped.name()));
            // A saved index out of range is dropped by setCurrentIndex and stays -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            // "savedAt" is required; a file without it is invalid.
            this.savedAtMillis = json.getLong("savedAt");
            // Set last, so an invalid file leaves the loader's playlist as it was.
            this.playlist = playlist;
         } catch(JSONException | IllegalArgumentException e) {
            // A cancel outranks an invalid file.
            this.state = this.state == State.CANCELLED ? State.CANCELLED : State.INVALID;
            return;
         }

         // Only LOADING becomes LOADED, so a cancel during the read is kept.
         if(this.state == State.LOADING) {
            this.state = State.LOADED;
         }
      }

      private static String text(JSONObject json, String name) throws JSONException {
         // Missing keys and JSON nulls both give null.
         return json.isNull(name) ? null : json.getString(name);
      }

      public void write(Context context, String filename) throws IOException {
         this.state = State.SAVING;
         // Stamped before writing, so it holds even if the write then fails.
         this.savedAtMillis = System.currentTimeMillis();
         // Needs a playlist, from the constructor or a successful read.
         Playlist playlist = this.playlist;
         JSONObject json = new JSONObject();
         try {
            JSONArray tracks = new JSONArray();
            for(AudioItem item : playlist.items) {
               tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album).put("year", item.year).put("path", item.path).put("description", item.description).put("type", item.source.name().toLowerCase()));
            }

            // A null value leaves its key out, which read() turns back into null.
            json.put("savedAt", this.savedAtMillis).put("id", playlist.id).put("name", playlist.name).put("playlistId", playlist.playlistId).put("folder", playlist.folder).put("origin", playlist.origin != null ? playlist.origin.name() : null).put("timestamp", playlist.timestamp).put("version", playlist.version).put("source", playlist.source).put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex).put("tracks", tracks);
         } catch(JSONException e) {
            throw new IOException(e);
         }

         OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
         try {
            out.write(json.toString().getBytes("UTF-8"));
         } finally {
            out.close();
         }

         // As in read(), a cancel set meanwhile is kept.
         if(this.state == State.SAVING) {
            this.state = State.SAVED;
         }
      }

      /**
       * The playlist that was read, or null.
       */
      public Playlist toPlaylist(Context context) {
         return this.playlist;
      }

      public boolean isCancelled() {
         return this.state == State.CANCELLED;
      }

      public boolean isInvalid() {
         return this.state == State.INVALID;
      }

      public boolean isLoading() {
         return this.state == State.LOADING;
      }

      public boolean isSaving() {
         return this.state == State.SAVING;
      }
   }
}
