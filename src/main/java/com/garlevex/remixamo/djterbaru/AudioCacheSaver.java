/*
 * An IntentService that saves one published cache map per intent to the app file of the same name.
 * It handles intents one after another on its worker thread and stays in the foreground while it
 * is alive.
 */
package com.garlevex.remixamo.djterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService published under FILENAME to that file, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Package-private, so a subclass such as AudioCacheUpdater can name its own worker thread.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it shows its notification at once.
        startForeground(IdGenerator.next(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
        // getCache returns null when no map is published under that name. In that case nothing is
        // written and ERROR is reported.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                // write copies the map first, so entries changed during the save cannot disagree
                // with the count it writes at the start.
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.garlevex.remixamo.djterbaru.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, unlike the loader, which also echoes MERGE_AND_DELETE.
        broadcast.putExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
