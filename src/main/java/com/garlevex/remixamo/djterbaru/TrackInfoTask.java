package com.garlevex.remixamo.djterbaru;

import android.os.AsyncTask;

/**
 * Reads the metadata of one track in the background and hands it to the callback;
 * MetadataInfo.empty() where nothing could be read.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, MetadataInfo> {
   private final AndromoActivity.MetadataCallback callback;

   protected TrackInfoTask(AndromoActivity.MetadataCallback callback) {
      this.callback = callback;
   }

   /**
    * Reads the metadata of the source; a file has no station status, so this default reads none.
    */
   protected MetadataInfo read(Source source) throws Exception {
      return MetadataInfo.empty();
   }

   @Override
   protected final MetadataInfo doInBackground(Source... sources) {
      try {
         // Only the first source is read. With no source at all, the index error is caught below
         // and the result is empty.
         return this.read(sources[0]);
      } catch(Exception e) {
         // Any failure (I/O, time-out or parse) yields empty, so the callback is never given null
         // unless read returns it.
         return MetadataInfo.empty();
      }
   }

   @Override
   protected void onPostExecute(MetadataInfo metadata) {
      // This runs on the main thread. AsyncTask skips it for a cancelled task, so such a task
      // never calls back.
      this.callback.onComplete(metadata);
   }
}
