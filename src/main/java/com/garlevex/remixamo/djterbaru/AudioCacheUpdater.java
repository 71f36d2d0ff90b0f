package com.garlevex.remixamo.djterbaru;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garlevex.remixamo.djterbaru.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the one open in AudioCacheService, saves that file, and broadcasts SAVED or ERROR with the
 * request's extras. Started as a foreground service, as the saver is.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        // onCreate is inherited, so this service also runs in the foreground.
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garlevex.remixamo.djterbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action returns without a broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.KEY");
        String result = "ERROR";
        try {
            // A map published under this name is used when there is one. Otherwise the file is
            // read, and a missing file starts an empty map with no delete listener.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // Path and saved are set before setState, so a status listener told of DOWNLOADED
            // already sees both.
            cache.setPath(key, intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.PATH"));
            cache.setSaved(key, true);
            cache.setState(key, CacheState.DOWNLOADED);
            cache.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.garlevex.remixamo.djterbaru.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
