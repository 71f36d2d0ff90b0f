package com.garlevex.remixamo.djterbaru;

/**
 * The tags of a track's file.
 */
public class TrackData {
   /**
    * There are no defaults; each field stays null until it is set.
    */
   public String artist;
   public String album;
   public String year;
}
