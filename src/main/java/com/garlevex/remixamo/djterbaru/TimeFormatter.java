/*
 * Whole seconds are truncated, e.g. 3723999 ms gives 3723 s and "1:02:03"; minutes wrap at 60 only
 * once an hour is shown.
 */
package com.garlevex.remixamo.djterbaru;

import java.util.Locale;

/**
 * Formats a playing time such as "0:00", "3:07" or "1:02:03".
 */
public final class TimeFormatter {
   private TimeFormatter() {
   }

   public static String format(int millis) {
      int seconds = millis / 1000;
      int hours = seconds / 3600;
      if(hours > 0) {
         return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
      }

      return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
   }
}
