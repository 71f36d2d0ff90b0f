/*
 * IntentService that loads, expands and saves one shared playlist, running LOAD, EXPAND and SAVE
 * intents one at a time on its worker thread in onHandleIntent, while CANCEL is caught earlier in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so other components read progress through the static getStatus
 * helpers. Results go out as local broadcasts whose STATUS extra copies the field. A loaded or
 * expanded playlist is kept in a static field, and EXPAND and SAVE work on whatever that field
 * holds, so they depend on a prior load or setCurrentPlaylist.
 */
package com.garlevex.remixamo.djterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio567651_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives a single service instance; it is replaced only by a successful load
     * or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by CANCEL and read on the worker thread; once set it stays true
     * for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so CANCEL and onDestroy, on another thread, can reach the builder or loader
     * that is currently running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value given to setStatus and feeds the STATUS extra of broadcasts.
     */
    private volatile PlaylistStatus status;

    public Audio567651_PlaylistManager()
    {
        super("Audio567651_PlaylistManager");
        // UNKNOWN here lives only in the field; nothing is persisted until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.action.LOAD", null, context, Audio567651_PlaylistManager.class);
        intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check; without this extra, onHandleIntent would
        // use one day.
        intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. A cancelled load leaves
     * LOADING for the caller to resolve; an invalid file is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // The time is taken before reading, so the age is measured from when the read
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isInvalid())
                {
                    // Example: saved 30 minutes ago gives age 1,800,000 ms, within the one-day
                    // default of 86,400,000 ms, so FRESH; a negative age, a save time in the
                    // future, counts as STALE.
                    long age = currentTimeMillis - loader.savedAtMillis;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService is told about the playlist before the caller sees it or any
                    // broadcast is sent.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                    return playlist;
                }
                if (loader.isInvalid())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before IOException, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both failure paths persist their status and then return null.
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance; a
     * missing key gives UNKNOWN, and a stored name that is no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            PlaylistStatus storedStatus = playlistStatus;
            if (sharedPreferences.contains("STATUS"))
                storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            return storedStatus;
        } else
        {
            return playlistStatus;
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
     * true.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws
     * IOException, it persists ERROR_SAVING and sends an error broadcast. On success it persists
     * SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so onDestroy can see the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus in other components sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and a name; the
     * extra keys use a different prefix that lacks the Audio567651 segment.
     */
    public static String getActionPrefix()
    {
        return "com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The STATUS extra comes from the field, so callers call setStatus first; filename and
     * playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class depends on this having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load or save is marked cancelled, except while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isStarted() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing and leaves the persisted status unchanged.
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is persisted before the filename is checked, so an empty filename still
            // passes through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel flags wins, even over a loaded playlist: the result is
                // dropped and CANCELLED_LOADING is reported. This also resolves the LOADING status
                // that loadPlaylist leaves on cancel.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static field is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // Reached for stale, missing, invalid or unreadable files; the STATUS extra
                    // tells which, e.g. NOT_FOUND for a missing file.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null or empty filename ends here without any read.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if ("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
                String playlistId = playlist.id;
                // Missing extras give 0, which names no resource, so all four IDs must be
                // supplied.
                int filesResId = intent.getIntExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this check, since "".equals(null) is false; the save then
                // fails in savePlaylist with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // A CANCEL that arrived before expansion started ends it here with the playlist ID
                // in the error broadcast.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before building, so CANCEL or onDestroy can cancel
                        // it mid-build.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // Copies the source playlist's origin, timestamp, source and version, so
                            // the expanded playlist keeps the same identity.
                            expander.origin = playlist.origin;
                            expander.timestamp = playlist.timestamp;
                            expander.source = playlist.source;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
                // A cancelled builder overrides any playlist it returned, and the current playlist
                // is left unchanged.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if (expandedPlaylist != null)
                {
                    // Order: status EXPANDED, AudioService notified, static field replaced,
                    // broadcast sent, then the optional save, which moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else
                {
                    // The builder produced no playlist, or resources were unavailable.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            {
                // There was no current playlist, so the error broadcast carries no ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }
        if ("com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.action.SAVE".equals(action))
        {
            // With no current playlist or no filename, savePlaylist replaces this with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.garlevex.remixamo.djterbaru.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so CANCEL can stop a long load
        // or expand that is already running on the worker thread.
        if (intent != null && "com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent still reaches super and is queued; onHandleIntent ignores it because
        // it matches no handled action.
        return super.onStartCommand(intent, flags, startId);
    }

}
