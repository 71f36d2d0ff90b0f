package com.garlevex.remixamo.djterbaru;

/**
 * Told the tags read from a track's file, or null.
 */
public interface TrackDataListener {
   /**
    * Implementations must accept null, which means no tags were read.
    */
   void onTrackData(TrackData trackData);
}
