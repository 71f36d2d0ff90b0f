package com.garlevex.remixamo.djterbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second from start() until stop().
 */
public class BlinkHandler {
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable loop;

   public BlinkHandler(final Runnable tick) {
      this.loop = new Runnable() {
         @Override
         public void run() {
            tick.run();
            // The runnable posts itself again, so the loop goes on until stop() removes it.
            BlinkHandler.this.handler.postDelayed(this, 500L);
         }
      };
   }

   public void start() {
      // Removing first keeps a repeated start() from running two loops at once.
      this.stop();
      this.handler.post(this.loop);
   }

   public void stop() {
      this.handler.removeCallbacks(this.loop);
   }
}
