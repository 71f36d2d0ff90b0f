/*
 * Reads the player type from private preferences.
 */
package com.garlevex.remixamo.djterbaru;

import android.content.Context;

/**
 * The player settings, kept in the "PodcastPreferences" preferences.
 */
public final class PodcastPreferences {
   private PodcastPreferences() {
   }

   public static PlayerType getPlayerType(Context context) {
      // A missing key gives STREAM. A stored name that is not in PlayerType makes valueOf throw.
      return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
   }
}
