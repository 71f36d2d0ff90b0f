package com.garlevex.remixamo.djterbaru;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file bundled in the app's assets, a remote file or a live stream,
 * played from its path.
 */
public class AudioItem implements Parcelable {
   /**
    * One shared instance with public fields. Changing it changes the empty item everywhere.
    */
   private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);
   public String title;
   public String artist;
   public String album;
   public String year;
   public String path;
   public String description;
   public Source source;

   /**
    * Where a track comes from; the names are the words of the track types arrays.
    */
   public enum Source {
      ASSET,
      REMOTE,
      LIVE;

      public boolean isLive() {
         return this == LIVE;
      }

      /**
       * A word of a track types array, such as "remote"; an unknown word is a bundled asset.
       */
      static Source fromType(String type) {
         // The match ignores case, so "Remote" and "LIVE" match. A null or unknown word matches
         // nothing.
         for(Source source : values()) {
            if(source.name().equalsIgnoreCase(type)) {
               return source;
            }
         }

         return ASSET;
      }
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         // Java evaluates arguments left to right, so the reads follow writeToParcel's order:
         // title, path, description, source, then artist, album and year. A source name that is
         // not a Source throws.
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         return item;
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };

   public AudioItem(String title, String path, String description, Source source) {
      this.title = title;
      this.path = path;
      this.description = description;
      this.source = source;
   }

   /**
    * The one item that stands for no track.
    */
   public static AudioItem empty() {
      return EMPTY;
   }

   public static boolean isSameTrack(AudioItem a, AudioItem b) {
      // A null on either side gives false.
      return a != null && a.matches(b);
   }

   public boolean isAsset() {
      return this.source == Source.ASSET;
   }

   /**
    * True for a remote file and for a live stream, both played from a URL.
    */
   public boolean isRemote() {
      // Everything that is not an asset counts as remote, live streams included.
      return this.source != Source.ASSET;
   }

   /**
    * A URL can be shared; a file bundled in the app cannot.
    */
   public boolean isShareable() {
      return this.isRemote();
   }

   /**
    * Same path and title.
    */
   public boolean matches(AudioItem other) {
      // TextUtils.equals counts two nulls as equal. Source, artist, album, year and description
      // are not compared.
      return other != null && TextUtils.equals(this.path, other.path) && TextUtils.equals(this.title, other.title);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.title);
      out.writeString(this.path);
      out.writeString(this.description);
      // source must not be null, and its name is what createFromParcel reads back.
      out.writeString(this.source.name());
      out.writeString(this.artist);
      out.writeString(this.album);
      out.writeString(this.year);
   }
}
