package com.garlevex.remixamo.djterbaru;

/**
 * How the player service plays a track; a stream from its path is the one way there is.
 */
public enum PlayerType {
   /**
    * valueOf accepts only the exact text "STREAM"; any other name throws.
    */
   STREAM
}
