/*
 * An IntentService that loads one saved cache file per intent on its worker thread and reports the
 * result by local broadcast. Intents are handled one after another, so two loads by this service
 * never overlap.
 */
package com.garlevex.remixamo.djterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, publishes its map through AudioCacheService.putCache, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // This name is given to the worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
        String result;
        try {
            // putCache runs only after read returns a whole map, so a failed read publishes
            // nothing.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // This also covers an unknown state name, which read turns into an IOException.
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a successful load sends the action ending in broadcast.LOADED.
        Intent broadcast = new Intent("com.garlevex.remixamo.djterbaru.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed through, as false when the request lacks it; this
        // service itself neither merges nor deletes.
        broadcast.putExtra("com.garlevex.remixamo.djterbaru.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
