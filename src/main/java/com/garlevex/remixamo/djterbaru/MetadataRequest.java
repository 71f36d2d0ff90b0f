package com.garlevex.remixamo.djterbaru;

/**
 * A request for a track's metadata.
 */
public interface MetadataRequest {

   interface TrackInfoListener {
      /**
       * Gets the station status once the server's response was read.
       */
      void onMetadataReceived(MetadataInfo metadata);

      /**
       * The response that could not be read, and an error code below zero.
       */
      void onErrorOccurred(String response, int errorCode);
   }
}
