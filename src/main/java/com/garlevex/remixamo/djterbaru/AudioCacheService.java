/*
 * Keeps one in-memory audio cache map tied to a cache filename, and drives helper services that
 * download audio files, save and load cache files, and record downloads into other cache files.
 * The results come back as local broadcasts to four receivers, which update the shared state and
 * re-broadcast events for the rest of the app. The shared state is the current map with its
 * filename, the save, load and queued-load filenames, the set of pending download keys, an
 * active-download counter, and two timestamps that decide whether a save is due. Each started
 * download raises the counter and puts the service in the foreground. Each finished, cancelled or
 * failed result for a pending key lowers it, and at zero the service saves if changed and leaves
 * the foreground. A static map of caches keyed by filename is how maps are handed to and read back
 * from the saver and loader.
 */
package com.garlevex.remixamo.djterbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.garlevex.remixamo.djterbaru.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contract queries and setters act on the current map, and fall back to empty values or do
 * nothing once the map has been cleared in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheContract {

    /**
     * Created lazily on the first putCache and shared by every instance. Keys are cache filenames.
     * A ConcurrentHashMap accepts no null values, so putCache removes the entry instead of storing
     * null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Counts downloads started by download() whose result has not yet been handled. It is clamped
     * at zero, and reaching zero triggers the save check and stopForeground.
     */
    private int        activeDownloads;
    /**
     * Set only when the saver reports SAVED for the file being saved. Compared with
     * lastActivityTime by isCacheChanged.
     */
    private long       lastSaveTime;
    /**
     * Bumped on every status change from the map and on each handled load. Both timestamps start
     * at zero, so nothing counts as changed before some activity happens.
     */
    private long       lastActivityTime;

    /**
     * Source URIs of downloads in flight. It is set back to null rather than left empty, so
     * isPending and addPending must handle null.
     */
    private Set<String> pendingFiles;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or "" when idle. Saver results for any other name are
     * ignored.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the non-merge load in progress, or "" when idle. loadFile will not start a
     * second load of the same name.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename whose content is held in cache. It stays "" until openCache runs, and while it is
     * "" saveIfChanged does nothing.
     */
    private String currentFile = "";
    /**
     * A file queued to load once the running save finishes. The saver receiver starts it and
     * clears it whatever the save outcome was.
     */
    private String pendingFile = "";

    /**
     * Optional second receiver of status changes. It is skipped when null.
     */
    private StatusListener      externalListener;

    /**
     * Ignores a null or empty key. A null cache removes the entry, so putCache("a", null) after
     * putCache("a", m) leaves no entry for "a".
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before any putCache has created the map, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null) {
            return caches.get(key);
        }
        return null;
    }

    /**
     * Writes under currentFile. startSaving ignores an empty name, so nothing is saved before a
     * current file is set.
     */
    private void saveIfChanged() {
        if (isCacheChanged()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Handles results from the updater service, which the downloader receiver starts to record a
     * finished download into a cache file that is not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.garlevex.remixamo.djterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.PATH");
                    // check for autoplay
                    boolean autoplay = intent.getBooleanExtra(
                            "com.garlevex.remixamo.djterbaru.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent fires before the DOWNLOADED re-broadcast. If it
                    // has been cancelled, the exception is swallowed and handling continues.
                    if (autoplay) {
                        PendingIntent intentAutoplay = intent.getParcelableExtra(
                                "com.garlevex.remixamo.djterbaru.extra.AUTOPLAY_INTENT");
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // empty
                            }
                        }
                    }
                    // Only a key this service is tracking lowers the counter. For any other key
                    // the result is still re-broadcast, so listeners learn the stored path.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                // Nulling the set keeps "no pending downloads" equal to a null
                                // set.
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The clamp stops extra or duplicate results from driving the counter
                        // negative. Without it, a later start would never reach zero again.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true also removes the progress notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garlevex.remixamo.djterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.garlevex.remixamo.djterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Matches each result against savingFile, so results of an earlier save that has since been
     * replaced by a save of another name are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.garlevex.remixamo.djterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime. After a cancel or error the
                    // cache still counts as changed, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // savingFile is cleared before the queued load starts, so the saver is idle
                    // when the loader begins.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.garlevex.remixamo.djterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.garlevex.remixamo.djterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences, which loadCache reads to skip that file. apply() writes in the background. A
     * null or empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A plain load fills the current file's map. A merge load,
     * requested by loadCache, folds another file's map into the current one and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.garlevex.remixamo.djterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
                if ((filename != null && filename.length() > 0)) {
                    // The flag is echoed from the request, so a merge load is one started by
                    // loadCache.
                    boolean merge = intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.extra.MERGE_AND_DELETE",
                            false);
                    if (merge) {
                        // done stays false when the loaded name is the current file or the loader
                        // left no map under it, and then no LOADED event is sent.
                        boolean done = false;
                        // merge to the current cache
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap tmpCache = AudioCacheService.this.getCache(filename);
                            if (tmpCache != null) {
                                tmpCache.deleteListener = AudioCacheService.this.cacheDeleteListener;
                                tmpCache.statusListener = AudioCacheService.this.cacheStatusListener;
                                // mergeFrom is called on the loaded map with the current map as
                                // its argument, and the loaded map then becomes current. It is
                                // skipped when there is no current map or both are the same
                                // object.
                                if (tmpCache != cache && cache != null) {
                                    tmpCache.mergeFrom(cache);
                                }
                                cache = tmpCache;
                                // Registering the merged map under currentFile makes later saves
                                // write it to the current file, not the loaded one.
                                AudioCacheService.this.putCache(currentFile, cache);
                                // delete temp file
                                File cacheFile = getFileStreamPath(filename);
                                // The merged file is deleted in the background. The delete
                                // callback does nothing, so a failed delete is not reported.
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // mark for delete
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // mark not found
                                markNotFound(AudioCacheService.this, filename);
                                // After markNotFound, the loaded map's own static entry is
                                // dropped, so the merged-away file is neither requested by
                                // loadCache nor found in the static map again.
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                done = true;
                            }
                        }
                        if (done) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load only counts for the file that is still current. Results for
                        // a file the service has since switched away from are dropped, apart from
                        // clearing loadingFile.
                        if (filename.equals(currentFile)) {
                            // This runs before loadingFile is cleared. If no map was stored under
                            // the name and loadingFile still holds it, the loadFile inside
                            // openCache returns early instead of starting the same load again.
                            openCache(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // Cleared whether or not the file is current, so a later loadFile of the
                        // same name is allowed.
                        if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.garlevex.remixamo.djterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
                // Only the load in progress is reported. A late cancel for an earlier name is
                // ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.garlevex.remixamo.djterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.extra.MERGE_AND_DELETE",
                        false);
                // A missing file during a merge load is only recorded, so loadCache stops asking
                // for it. Nothing is broadcast. For a plain load, an error goes out only if it was
                // the load in progress.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.garlevex.remixamo.djterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.extra.MERGE_AND_DELETE",
                        false);
                // Errors during a merge load are dropped silently. Only the load in progress
                // reports an error.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate. The PROGRESS handler uses it without a null check, so it must be set
     * before any progress broadcast arrives.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so each progress update changes the same builder and keeps its
     * title, icon and ongoing flag.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The "audio_cache" channel id must match the channel created in onCreate, or the notification
     * will not show on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles the downloader's results. isCurrent compares the cache filename sent with the
     * request, which is currentFile at request time, with currentFile now. Results for another
     * file still update this map when it reports the URI as downloaded, and otherwise they are
     * ignored here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (intentFilename != null && intentFilename.equals(currentFile));
            if ("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloaded(fromUri))) { // ignore result if other cache file
                    String toPath = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.TO_PATH");
                    // Marking the key pending here does not raise activeDownloads. The counter
                    // only changes in download() and in the result handlers.
                    cache.setState(fromUri, CacheState.DOWNLOADING);
                    addPending(fromUri); // track as pending
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isDownloaded(fromUri)) { // ignore result if other cache file
                        String toPath = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.TO_PATH");
                        // The item is flagged as saved before its state becomes DOWNLOADED, so
                        // listeners that react to the state change already see it as saved.
                        cache.setSaved(fromUri, true);
                        cache.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentAutoplay = intent.getParcelableExtra(
                                    "com.garlevex.remixamo.djterbaru.extra.AUTOPLAY_INTENT");
                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // empty
                                }
                            }
                        }
                        // Read before the key is removed. Reading it afterwards would always give
                        // false for non-current files, and the counter would never drop.
                        boolean wasPending = (isCurrent || isPending(fromUri));
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // A result for the current file lowers the counter even when its key was
                        // not in the set.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file. All original extras plus KEY and
                    // PATH go to the updater, which records it there. Its SAVED result arrives at
                    // AudioCacheUpdaterReceiver. This block can run after the one above when the
                    // current map also knows the URI.
                    if (!isCurrent) { // set saved status, add to other cache
                        String toPath = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty()
                                && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent resultIntent = new Intent("com.garlevex.remixamo.djterbaru.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                resultIntent.putExtras(intent.getExtras());
                            }
                            resultIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.AUDIO_CACHE_FILENAME",
                                    intentFilename);
                            resultIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.KEY", fromUri);
                            resultIntent.putExtra("com.garlevex.remixamo.djterbaru.extra.PATH", toPath);
                            // The updater is started as a foreground service because this may run
                            // while the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, resultIntent);
                        }
                    }
                }
            } else if ("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloaded(fromUri))) { // ignore result if other cache file
                    // Missing extras default to 0, which gives an empty progress bar.
                    long progress = intent.getLongExtra("com.garlevex.remixamo.djterbaru.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.garlevex.remixamo.djterbaru.extra.TOTAL_BYTES", 0);
                    String title = "";
                    String toPath = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.TO_PATH");
                    if (toPath != null) {
                        // The title is the last path segment, with a fallback to a backslash
                        // separator. For example, "/music/a/song.mp3" gives "song.mp3", and a path
                        // with no separator is used whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        title = (pos >= 0) ? toPath.substring(pos + 1) : toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // This uses the same notification id as startForeground in download(), so the
                    // foreground notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloaded(fromUri))) { // ignore result if other cache file
                    // A cancel only changes the item state. Any event to listeners comes through
                    // the map's status listener rather than a dedicated broadcast.
                    cache.setState(fromUri, CacheState.CANCELLED);
                    boolean wasPending = (isCurrent || isPending(fromUri));
                    if (wasPending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isDownloaded(fromUri))) { // ignore result if other cache file
                    cache.setState(fromUri, CacheState.ERROR);
                    // An error with a message is reported for its URI. Without one, the generic
                    // error with an empty FILE extra is sent.
                    String errorMessage = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = (isCurrent || isPending(fromUri));
                    if (wasPending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A new binder wrapping this service is made on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * Receives the map's own delete results. Success sends DELETED with key and path, and failure
     * sends ERROR with a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorFor(key, message);
            }
        }
    };

    /**
     * The field initializer runs before onCreate, so a map exists from construction. Its status
     * listener is attached in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);

    /**
     * Every status change marks the cache as changed by bumping lastActivityTime. It is then
     * broadcast and passed on to the external listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void setStatus(String key, CacheState cacheState) {
            // This timestamp is what isCacheChanged compares with the last save time, so any state
            // change makes saveIfChanged write.
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            // send broadcast
            broadcastStatusChange(key, cacheState);
            // and forward to the external listener
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.setStatus(key, cacheState);
            }
        }
    };

    /**
     * broadcastManager must be set before the receivers are registered and before anything is
     * broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The channel id here is the one the notification builder uses. IMPORTANCE_LOW keeps
        // download progress silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create and set
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // A new map replaces the shared EMPTY instance, so the status listener below is never
            // attached to that shared object.
            cache = new AudioCacheMap(cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // downloader
        if (downloaderReceiver == null) {
            // Each receiver is registered only when its field is null, which prevents double
            // registration. Every filter adds CATEGORY_DEFAULT to match the category the senders
            // put on their intents.
            IntentFilter filter = new IntentFilter("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garlevex.remixamo.djterbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // saver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevex.remixamo.djterbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garlevex.remixamo.djterbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garlevex.remixamo.djterbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load markers start empty with each registration, so stale names
                // cannot block new work.
                savingFile = "";
            }
        }
        // loader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevex.remixamo.djterbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garlevex.remixamo.djterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garlevex.remixamo.djterbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garlevex.remixamo.djterbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // updater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevex.remixamo.djterbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garlevex.remixamo.djterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garlevex.remixamo.djterbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so no result arrives during teardown. saveIfChanged must run
     * before cache is nulled, because it saves the current map. Detaching the listeners stops the
     * map, which the static map may still hold, from calling back into this destroyed service.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, and intent and action must be non-null. START_NOT_STICKY
     * means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
         if (action.equals("com.garlevex.remixamo.djterbaru.AudioCache.action.START")) {
             // nothing to do
         } else if (action.equals("com.garlevex.remixamo.djterbaru.AudioCache.action.SAVE_CACHE")) {
             String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
             // An empty filename falls back to the current file. If both are empty, startSaving
             // ignores the request.
             if ((filename == null || filename.length() == 0)
                     && currentFile != null && currentFile.length() > 0) {
                 filename = currentFile;
             }
             boolean onlyIfChanged = intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.extra.ONLY_IF_CHANGED", false);
             // With ONLY_IF_CHANGED set, the save is skipped unless there has been activity since
             // the last successful save.
             if (!onlyIfChanged || (isCacheChanged())) {
                 saveCache(filename);
             }
        } else if (action.equals("com.garlevex.remixamo.djterbaru.AudioCache.action.LOAD_CACHE")) {
             String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME");
             if ((filename == null || filename.length() == 0)
                     && currentFile != null && currentFile.length() > 0) {
                 filename = currentFile;
             }
             // An empty name is ignored by loadFile, and so is a load already in progress for the
             // same name.
             loadFile(filename);
        } else if (action.equals("com.garlevex.remixamo.djterbaru.AudioCache.action.SET_ITEM")) {
             // nothing to do
        } else if (action.equals("com.garlevex.remixamo.djterbaru.AudioCache.action.DOWNLOAD")) {
             download(
                intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI"),
                intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.garlevex.remixamo.djterbaru.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.garlevex.remixamo.djterbaru.AudioCache.action.DELETE")) {
             deleteCachedFile(
                 intent.getStringExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind on later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    // saving

    private boolean isCacheChanged() {
        // The cache counts as changed when activity is newer than the last save. For example,
        // activity at 1500 and a save at 1200 gives true, and equal times give false.
        return (lastActivityTime > lastSaveTime);
    }

    private void saveCache(String filename) {

        startSaving(filename, cache);
    }

    /**
     * The map is registered under the filename before the saver starts, so the saver can find it
     * by name. A second request for the name already being saved is dropped. A different name
     * replaces savingFile, so the earlier save's result is later ignored.
     */
    private void startSaving(String filename, AudioCacheMap sourceCache) {

        if (filename != null && filename.length() > 0 && sourceCache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, sourceCache);
            intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a plain (non-merge) load of the file. It is skipped for an empty name or while the
     * same name is already loading. A matching queued pendingFile is cleared because this load
     * covers it.
     */
    void loadFile(String filename) {

        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile)) {
                return;
            }
            // start loader service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // remove pending
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    // loading

    private void openCache(String filename, boolean mergeCurrent) {

        // If no map is registered under the name, a new empty map is registered and the loader is
        // asked to fill it. Otherwise the registered map is adopted, and the current entries are
        // merged into it when mergeCurrent is set. Either way the file becomes current.
        AudioCacheMap tmpCache = getCache(filename);
        if (tmpCache == null) {
            cache = new AudioCacheMap(cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            loadFile(filename);
        } else {
            tmpCache.deleteListener = cacheDeleteListener;
            tmpCache.statusListener = cacheStatusListener;
            if (mergeCurrent && cache != null && tmpCache != cache) {
                tmpCache.mergeFrom(cache);
            }
            cache = tmpCache;
        }
        currentFile = filename;
    }

    public void loadCache(String filename) {

        // skip files already known to be missing
        if (filename.length() > 0) {
            // filename must be non-null, because its length is read. A file marked as not found is
            // skipped, as is the current file. Otherwise a merge load is requested, and its result
            // is handled in AudioCacheLoaderReceiver.
            boolean found = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + filename;
                    found = !prefs.getBoolean(key, false);
                }
            }
            if (found && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME", filename);
                intent.putExtra("com.garlevex.remixamo.djterbaru.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * filename must be non-null. If it is already current, nothing changes. With another file
     * current, that file is registered and saved, then the new one opens without merging. With no
     * file current yet, the new file opens with merging, so entries gathered before any file was
     * set carry over.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                } else if (currentFile != null && currentFile.length() > 0) {
                    // save current cache, then open other file
                    putCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    openCache(filename, true);
                    return;
                }
            }
            openCache(filename, false);
        }
    }

    // downloading

    boolean isPending(String key) {

        // Returns false for a null key or when nothing is pending.
        return (pendingFiles != null && key != null && pendingFiles.contains(key));
    }

    private void addPending(String key) {

        if (pendingFiles == null) {
            // The set is created lazily. Adding a key that is already present leaves it unchanged.
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(key);
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * download was started. Returns false when there is no map, the key is empty, or the device is
     * offline. Keys are the source URIs.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(key)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null && key != null && key.length() > 0) {

            // Overwrite skips the cache check. A key that is cached but whose file is missing
            // falls through and is downloaded again.
            boolean alreadyInCache = !overwrite && cache.isCached(key);
            if (alreadyInCache) {
                String path = cache.getFilePath(key);
                if (new File(path).exists()) {
                    // A cached hit is reported as ALREADY_IN_CACHE, and its state is reset to
                    // READY without contacting the network.
                    cache.setState(key, CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // check network only when need to load
            if (!ConnectivityUtils.isOnline()) {
                // Network is checked only after the cache check, so cached files are still found
                // offline.
                return false;
            }

            cache.setState(key, CacheState.QUEUED);

            File dir = new File(cache.getDirectory());
            // Makes sure the cache directory exists before the downloader writes into it.
            dir.mkdirs();

            // The output path is stored in the map before the downloader starts, so getFilePath
            // returns it while the download runs.
            String outPath = cache.makeFilePath(key);
            cache.setPath(key, outPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI", key);
            intent.putExtra("com.garlevex.remixamo.djterbaru.extra.TO_PATH", cache.getFilePath(key));
            intent.putExtra("com.garlevex.remixamo.djterbaru.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garlevex.remixamo.djterbaru.extra.AUTOPLAY", autoplay);
            // The receiver compares this filename with currentFile when results arrive, to tell
            // whether they belong to the map that is still current.
            intent.putExtra("com.garlevex.remixamo.djterbaru.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.garlevex.remixamo.djterbaru.extra.TIMESTAMP", System.currentTimeMillis());
            // optional
            if (autoplayIntent != null) {
                intent.putExtra("com.garlevex.remixamo.djterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.garlevex.remixamo.djterbaru.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<String>();
            // text/html is listed to the downloader as a content type it must not accept.
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.garlevex.remixamo.djterbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            // The counter is raised and foreground entered only for a download that starts. The
            // result broadcasts bring the counter back down.
            activeDownloads += 1;
            // Every started download calls startForeground with the same id, so there is one
            // notification for all of them. The key is marked pending only after the downloader is
            // started.
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            addPending(key);
            return true;
        }
        return false;
    }

    public void cancelDownload(String key) {

        // Only a QUEUED or DOWNLOADING item gets a cancel request. The outcome arrives later as
        // the downloader's CANCELLED broadcast.
        if (cache != null && key != null && key.length() > 0) {

            CacheState state = cache.getState(key);

            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {

                // ask the downloader to cancel
                Intent intent = new Intent("com.garlevex.remixamo.djterbaru.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI", key);
                intent.putExtra("com.garlevex.remixamo.djterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garlevex.remixamo.djterbaru.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    public boolean deleteCachedFile(final String key) {

        // Returns false when there is no map, the key is empty, the device is offline, or the key
        // is not cached. Returns true when there is no stored path or a deletion was handled or
        // started.
        if (cache == null || key == null || key.length() <= 0
                || !ConnectivityUtils.isOnline() || !cache.isCached(key)) {
            return false;
        }
        String path = cache.getFilePath(key);
        if (path == null || path.length() <= 0) {
            return true;
        }

        File file = new File(path);
        // If the file is already gone, only the item's flags are reset, and no DELETED event is
        // sent.
        if (!file.exists()) {
            cache.setSaved(key, false);
            cache.setState(key, CacheState.READY);
        } else {
            // The delete runs in the background. The callback then resets the item or reports an
            // error with the path.
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleted) {
                        cache.setSaved(key, false);
                        cache.setState(key, CacheState.READY);
                        broadcastDeleted(key, path);
                    } else {
                        String message = getString(R.string.unable_to_delete_file, path);
                        broadcastErrorFor(key, message);
                    }
                }
            });
            deleter.execute(path);
        }
        return true;
    }

    // interface implementation

    public CacheItem getCacheItem(String key) {

        // Returns CacheItem.empty() when no map is held, for example after onDestroy.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isDownloaded(String key) {

        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public boolean isCached(String key) {

        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public String getFilePath(String key) {

        // Returns "" when no map is held.
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public void setStatus(String key, CacheState cacheState) {

        // These setters pass straight through to the current map and do nothing once it has been
        // cleared.
        if (cache != null) {
            cache.setState(key, cacheState);
        }
    }

    public void setProgress(String key, int progress) {

        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public void setSaved(String key, boolean saved) {

        if (cache != null) {
            cache.setSaved(key, saved);
        }
    }

    // broadcasting

    LocalBroadcastManager broadcastManager;

    /**
     * Each outgoing event carries CATEGORY_DEFAULT and is sent only through the local broadcast
     * manager, so it stays inside the app.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This uses the same ERROR action as broadcastErrorFor, but with an empty FILE extra and no
     * ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI", key);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source URI and stored path. It is sent for results from
     * both the downloader and the updater.
     */
    void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI", key);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI", key);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FROM_URI", key);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key in FILE and a message in ERROR_MESSAGE, so listeners can tell which item
     * failed.
     */
    void broadcastErrorFor(String key, String error) {

        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name string, with the key in the FILE extra.
     */
    void broadcastStatusChange(String key, CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.STATUS", cacheState.name());
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a plain load of the current file or a completed merge.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlevex.remixamo.djterbaru.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }
}
