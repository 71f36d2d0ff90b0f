package com.garlevex.remixamo.djterbaru;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the layout through setContentView(), makes its toolbar the
 * action bar, shows Up when a parent screen can be reached, and hands the toolbar's colours to
 * onToolbarSwatchReady once the screen is made.
 */
public abstract class AndromoActivity extends AppCompatActivity {

   /**
    * Told when the metadata of a track has been read.
    */
   public interface MetadataCallback {
      void onComplete(MetadataInfo metadata);
   }

   /**
    * A parent screen can be reached when a class that the screen names as its parent exists.
    */
   public static class ParentReachability {
      /**
       * Only screens that extend AndromoActivity can have a reachable parent, and theme plays no
       * part in the result. The first listed class that loads gives true.
       */
      public boolean isReachable(Activity activity, String theme) {
         if(activity instanceof AndromoActivity) {
            for(String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
               try {
                  Class.forName(name);
                  return true;
               } catch(ClassNotFoundException e) {
                  // not in this app
               }
            }
         }

         // A screen of any other type, or an empty name array, gives false.
         return false;
      }
   }

   protected abstract void setContentView();

   protected abstract String getActivityTitleForAnalytics();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract boolean getHandleCustomWindowColor();

   public abstract String[] getParentClassNamesArray();

   protected abstract boolean isDetailActivity();

   protected abstract boolean isParentReachable();

   protected abstract boolean isToolbarEnabled();

   /**
    * The toolbar's background and text colours, -1 where it has none of its own.
    */
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
   }

   /**
    * Called when ads that were held back may load.
    */
   public void onDelayedAdLoad() {
   }

   @Override
   protected void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      // The layout must be set before the toolbar is looked up, or findViewById cannot find
      // R.id.toolbar.
      this.setContentView();
      if(this.isToolbarEnabled()) {
         this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
         if(this.isParentReachable()) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         }
      }
   }

   @Override
   protected void onPostCreate(Bundle savedState) {
      super.onPostCreate(savedState);
      // onPostCreate runs after onCreate and onStart, so the layout and toolbar are already in
      // place here.
      Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
      Drawable background = toolbar != null ? toolbar.getBackground() : null;
      // A missing toolbar or a background that is not a plain colour gives -1. The foreground is
      // always -1.
      this.onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1, -1);
   }

   protected void setToolbarTitle(int titleRes) {
      this.setTitle(titleRes);
   }

   /**
    * Ends onCreateOptionsMenu for a menu the screen has filled; the menu is shown.
    */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * A dialog with a title, an icon, a message formatted with args, and an OK button.
    */
   protected void showMessageDialog(int titleRes, int iconRes, int messageRes, Object[] args) {
      // messageRes is formatted with args through getString. OK has no listener, so pressing it
      // only closes the dialog.
      new AlertDialog.Builder(this).setTitle(titleRes).setIcon(iconRes).setMessage(this.getString(messageRes, args)).setPositiveButton(android.R.string.ok, null).show();
   }
}
