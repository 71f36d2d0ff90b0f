package com.garlevex.remixamo.djterbaru;

/**
 * What the audio cache knows of one track: its state, whether its file is kept, where the file
 * is, and how far the track was played.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Shared by every caller of empty(), so its fields must stay unchanged.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean saved;
    /**
     * Empty, not null, while no file is known.
     */
    public String filePath = "";
    public int progress;

    /**
     * The item of a track the cache does not know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
