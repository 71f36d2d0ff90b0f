package com.garlevex.remixamo.djterbaru;

import com.garlevex.remixamo.djterbaru.CacheItem.CacheState;

/**
 * What a client may ask of and tell the audio cache, by the track's key (its URL).
 */
public interface AudioCacheContract {
    CacheItem getCacheItem(String key);

    /**
     * isDownloaded and isCached are asked separately, so a track may be one without the other.
     */
    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setStatus(String key, CacheState cacheState);

    void setProgress(String key, int progress);

    void setSaved(String key, boolean saved);
}
