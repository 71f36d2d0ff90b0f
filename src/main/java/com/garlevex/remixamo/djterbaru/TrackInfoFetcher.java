package com.garlevex.remixamo.djterbaru;

/**
 * Fetches the info of a track.
 */
public interface TrackInfoFetcher {

   interface TrackInfoListener {
      /**
       * Called with the info of a fetch that succeeded.
       */
      void onInfoLoaded(MetadataInfo metadata);

      /**
       * The response that could not be read, and an error code below zero.
       */
      void onInfoError(String response, int errorCode);
   }
}
