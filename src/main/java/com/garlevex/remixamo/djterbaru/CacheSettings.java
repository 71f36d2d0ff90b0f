package com.garlevex.remixamo.djterbaru;

/**
 * The audio cache settings of this app.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Downloaded files are kept for playing offline.
     */
    public static boolean isKeepCacheEnabled() {
        // Constant; nothing at run time turns it off.
        return true;
    }

    /**
     * Queued tracks wait for a request; they are not downloaded by themselves.
     */
    public static boolean isAutoDownloadEnabled() {
        // Constant, like isKeepCacheEnabled().
        return false;
    }
}
