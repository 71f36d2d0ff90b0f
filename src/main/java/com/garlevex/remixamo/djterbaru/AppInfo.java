package com.garlevex.remixamo.djterbaru;

import android.content.Context;

/**
 * The app's name, from the label of its manifest.
 */
public final class AppInfo {
   private AppInfo() {
   }

   /**
    * The string resource of the app's label.
    */
   public static int getAppId(Context context) {
      return context.getApplicationInfo().labelRes;
   }

   public static String getAppName(Context context, int appId) {
      // labelRes is 0 when the label is a literal string, so that case reads the label through the
      // package manager.
      return appId > 0 ? context.getString(appId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
   }
}
