package com.garlevex.remixamo.djterbaru;

import android.content.Context;

import com.garlevex.remixamo.djterbaru.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks of one cache file, by key (the track's URL). Each change of state is told
 * to the status listener, and each file the map deletes itself to the delete listener.
 */
public class AudioCacheMap {

    /**
     * Stands for no cache; the service replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        /**
         * deleted is File.delete's result. False means the file is still on disk.
         */
        void onDeleted(String key, String path, boolean deleted);
    }

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Keys must not be null, because ConcurrentHashMap rejects them. Only getItem guards against a
     * null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the entries of the other map, which are newer than this map's; a file of this map
     * that an entry no longer points at is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // The other map's entry always wins, and the same CacheItem object is stored here
            // rather than a copy.
            CacheItem replaced = items.put(entry.getKey(), entry.getValue());
            // Nothing is deleted when the old entry had no path or the same path, or its file is
            // already gone. The listener hears only of attempted deletes.
            if (replaced != null && replaced.filePath.length() > 0
                    && !replaced.filePath.equals(entry.getValue().filePath) && new File(replaced.filePath).exists()) {
                boolean deleted = new File(replaced.filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), replaced.filePath, deleted);
                }
            }
        }
    }

    /**
     * The entry of the key, or CacheItem.empty() for a key the map does not hold.
     */
    public CacheItem getItem(String key) {
        // A null key gives the empty item rather than reaching the map.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The first write to a key creates its entry, so every setter adds the key. getItem never adds
     * one.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The state is stored before the listener hears of it. No other setter notifies.
     */
    public void setState(String key, CacheState state) {
        edit(key).state = state;
        if (statusListener != null) {
            statusListener.setStatus(key, state);
        }
    }

    public void setSaved(String key, boolean saved) {
        edit(key).saved = saved;
    }

    public void setPath(String key, String path) {
        edit(key).filePath = path;
    }

    public void setProgress(String key, int progress) {
        edit(key).progress = progress;
    }

    /**
     * The track's file is kept in the cache.
     */
    public boolean isCached(String key) {
        return getItem(key).saved;
    }

    /**
     * The track has been downloaded, or is being downloaded, for this cache: it has a file here.
     */
    public boolean isDownloaded(String key) {
        // An empty path means the track has no file.
        return getItem(key).filePath.length() > 0;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * The folder of the cached files, in the app's cache folder (java.io.tmpdir on Android).
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public String makeFilePath(String key) {
        return new File(getDirectory(), key.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    /**
     * Reads the map written to the app's file; FileNotFoundException when there is none.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException when the file does not exist.
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            // The layout must match write(): a count, then per entry the key, state name, saved,
            // path and progress. A count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.state = CacheState.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                cache.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return cache;
    }

    public void write(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            // The snapshot keeps the written count equal to the entries that follow, even if the
            // map changes meanwhile.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // state and filePath must not be null. writeUTF also fails on strings over 65535
                // encoded bytes.
                out.writeUTF(item.state.name());
                out.writeBoolean(item.saved);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
