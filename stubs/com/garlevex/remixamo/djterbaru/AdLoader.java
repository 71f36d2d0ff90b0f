package com.garlevex.remixamo.djterbaru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: no ad is fetched or shown, and the ad
 * area stays empty and hidden.
 */
public final class AdLoader {
   private AdLoader() {
   }

   public static void load(Activity activity, LinearLayout adLayout) {
      if(adLayout != null) {
         adLayout.setVisibility(View.GONE);
      }
   }

   public static void reset() {
   }
}
