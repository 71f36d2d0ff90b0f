package com.garlevex.remixamo.djterbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * it to the public folder of that type, adds the copy to the media store and sets it, then
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
   private static final String PREFIX = "com.garlevex.remixamo.djterbaru.SetRingtoneService.";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
      // With no type given, the track becomes the ringtone.
      int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      // It starts as ERROR, so any IOException along the way broadcasts ERROR; exactly one
      // broadcast is sent either way.
      String result = "ERROR";
      try {
         // Any type other than ringtone or notification goes to the alarms folder.
         String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
         // The copy keeps the track's file name: "tones/bell.mp3" gives "bell.mp3".
         String name = Uri.parse(item.path).getLastPathSegment();
         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.TITLE, item.title);
         // The MIME type comes from the extension; an unknown extension stores null.
         values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
         values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
         values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
         values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
         values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
         // The track is opened first, so that one that can't be read leaves no entry in the media store.
         InputStream in = item.isAsset() ? this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.path : item.path) : new URL(item.path).openStream();
         Uri uri;
         OutputStream out;
         // From Android 10 the media store makes the file in the folder and the copy is written
         // through it; before, the copy is written to the folder and its path is stored.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = this.getContentResolver().openOutputStream(uri);
         } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The public folder may not exist yet.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            out = new FileOutputStream(file);
            uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
         }

         // The media store refused the entry; it counts as an error and the default sound is left
         // unchanged.
         if(uri == null) {
            throw new IOException("The media store did not take " + name);
         }

         try {
            byte[] buffer = new byte[8192];
            for(int count; (count = in.read(buffer)) > 0; ) {
               out.write(buffer, 0, count);
            }
         } finally {
            in.close();
            out.close();
         }

         // This is set only after the copy is written and closed, so the default never points at a
         // partial file.
         RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
         result = "RINGTONE_SET";
      } catch(IOException e) {
         e.printStackTrace();
      }

      // The action is PREFIX plus the result, for example "…SetRingtoneService.RINGTONE_SET". A
      // receiver's filter must list CATEGORY_DEFAULT, because the broadcast carries it.
      Intent broadcast = new Intent(PREFIX + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
