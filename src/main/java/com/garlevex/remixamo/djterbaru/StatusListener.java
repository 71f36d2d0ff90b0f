package com.garlevex.remixamo.djterbaru;

import com.garlevex.remixamo.djterbaru.CacheItem.CacheState;

/**
 * Told each change of a cached track's state.
 */
public interface StatusListener {
    /**
     * key names the cached track whose state changed; there is one call per change.
     */
    void setStatus(String key, CacheState cacheState);
}
