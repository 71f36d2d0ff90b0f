/*
 * Tests the two playlist manager services through the intents they receive and the broadcasts they
 * send: load, expand from resource arrays, save and cancel. Outcomes are read from each
 * broadcast's action name and its STATUS extra. Both managers are recorded into one list, so where
 * both are driven, the assertions follow the order in which they answer. expand gives each manager
 * a current playlist with storage key 567651 before the EXPAND intent goes out, and that key comes
 * back as the loaded playlist's id.
 */
package com.garlevex.remixamo.djterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

/** Audio567651_PlaylistManager, and Audio567650_PlaylistManager where both share a rule, driven by their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.garlevex.remixamo.djterbaru.Audio567651.PlaylistManager.";
    /**
     * Audio567650_PlaylistManager supplies its own prefix. Both managers form actions as prefix +
     * "action." + name and broadcasts as prefix + "broadcast." + name.
     */
    private static final String SCREEN_PREFIX = Audio567650_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.garlevex.remixamo.djterbaru.PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    /**
     * The recorder covers five outcomes of Audio567651_PlaylistManager and the two of the screen's
     * manager that these tests expect.
     */
    private final List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR",
            SCREEN_PREFIX + "broadcast.PLAYLIST_NOT_LOADED", SCREEN_PREFIX + "broadcast.ERROR");

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio567651_PlaylistManager.class);
    }

    private Intent screenIntent(String action) {
        return new Intent(SCREEN_PREFIX + "action." + action, null, host.app, Audio567650_PlaylistManager.class);
    }

    /**
     * Builds two playlists from the same builder, one per manager, and adds the four array
     * resource ids for files, titles, descriptions and track types.
     */
    private Intent expand(Intent intent) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.storageKey = "567651";
        Audio567651_PlaylistManager.setCurrentPlaylist(builder.build());
        Audio567650_PlaylistManager.setCurrentPlaylist(builder.build());
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio567650_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio567650_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio567650_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio567650_track_types);
    }

    /**
     * Reads the STATUS extra of the n-th recorded broadcast, counting from 0 in arrival order.
     */
    private String status(int broadcast) {
        return broadcasts.get(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadOfAMissingFileIsNotLoaded() {
        // A missing file gives PLAYLIST_NOT_LOADED with status NOT_FOUND rather than ERROR.
        host.app.startService(Audio567651_PlaylistManager.createLoadIntent(host.app, "none.json"));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), AppHost.actions(broadcasts));
        assertEquals("NOT_FOUND", status(0));
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() {
        host.app.startService(expand(intent("EXPAND")));
        // EXPAND and SAVE are queued together, and the saved file must hold the expanded tracks.
        host.app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "567651.json"));
        host.run();
        // Clearing the current playlist makes the checks below read only what the load restored.
        Audio567651_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(Audio567651_PlaylistManager.createLoadIntent(host.app, "567651.json"));
        host.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), AppHost.actions(broadcasts));
        Playlist loaded = Audio567651_PlaylistManager.getCurrentPlaylist();
        assertEquals("567651", loaded.id);
        // Index 3 of the array-built playlist is the live track.
        assertEquals("Live Radio", loaded.getItem(3).title);
        assertEquals(AudioItem.Source.LIVE, loaded.getItem(3).source);
    }

    @Test
    public void aPlayWaitingForItsPlaylistPlaysTheExpandedOne() {
        AudioService player = host.service(AudioService.class);
        // The play request carries a pending load of a missing file, so that load cannot supply
        // the playlist. The later expand does, and the player starts its first item, Sunrise.
        PendingIntent load = PendingIntent.getService(host.app, 1, Audio567651_PlaylistManager.createLoadIntent(host.app, "none.json"), 0);
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.garlevex.remixamo.djterbaru.extra.PLAYLIST_LOAD_INTENT", load));
        host.run();
        host.app.startService(expand(intent("EXPAND")));
        host.run();
        assertEquals("Sunrise", player.getCurrentItem().title);
    }

    @Test
    public void aFileThatIsNoPlaylistIsALoadError() throws Exception {
        // tracks holds a number, not a list, so the file parses as JSON but is no playlist. Both
        // managers report PLAYLIST_NOT_LOADED with ERROR_LOADING, and neither is left loading.
        Files.write(host.app.getFileStreamPath("bad.json").toPath(), "{\"tracks\": 1}".getBytes("UTF-8"));
        host.app.startService(Audio567651_PlaylistManager.createLoadIntent(host.app, "bad.json"));
        host.app.startService(Audio567650_PlaylistManager.createLoadIntent(host.app, "bad.json"));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), AppHost.actions(broadcasts));
        assertEquals(List.of("ERROR_LOADING", "ERROR_LOADING"), List.of(status(0), status(1)));
        assertFalse(Audio567650_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() {
        // Each manager gets CANCEL before any work is queued. The EXPAND that follows is reported
        // once by each manager, as ERROR with CANCELLED_EXPANDING.
        host.app.startService(intent("CANCEL"));
        host.app.startService(screenIntent("CANCEL"));
        host.app.startService(expand(intent("EXPAND")));
        host.app.startService(expand(screenIntent("EXPAND")));
        host.run();
        assertEquals(List.of("ERROR", "ERROR"), AppHost.actions(broadcasts));
        assertEquals(List.of("CANCELLED_EXPANDING", "CANCELLED_EXPANDING"), List.of(status(0), status(1)));
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        // A LOAD intent with no FILENAME extra is an ERROR with ERROR_LOADING, unlike a named
        // missing file, which is NOT_FOUND.
        host.app.startService(intent("LOAD"));
        host.run();
        assertEquals(List.of("ERROR"), AppHost.actions(broadcasts));
        assertEquals("ERROR_LOADING", status(0));
    }

    @Test
    public void aCancelStopsTheQueuedLoad() {
        host.app.startService(Audio567651_PlaylistManager.createLoadIntent(host.app, "none.json"));
        // The cancel is started before host.run(), so the queued load of none.json gives no
        // PLAYLIST_NOT_LOADED, only an ERROR with CANCELLED_LOADING.
        host.app.startService(intent("CANCEL"));
        host.run();
        assertEquals(List.of("ERROR"), AppHost.actions(broadcasts));
        assertEquals("CANCELLED_LOADING", status(0));
    }

    @Test
    public void aFileOlderThanADayIsStale() throws Exception {
        // savePlaylist's second argument is what makes this file older than a day;
        // PlaylistScreenTest passes 1 for a file that still counts as fresh. Here the result is
        // PLAYLIST_NOT_LOADED with STALE.
        host.savePlaylist("old.json", 25, "Old", "http://localhost:1/old.mp3", "remote");
        host.app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), AppHost.actions(broadcasts));
        assertEquals("STALE", status(0));
    }
}
