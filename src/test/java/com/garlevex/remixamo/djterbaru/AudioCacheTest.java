/*
 * Tests the offline audio cache service end to end. A local StreamServer serves a WAV asset over
 * HTTP, and commands reach AudioCacheService as service intents built from an action prefix and an
 * extra prefix. All six result broadcasts are recorded in the order they arrive. Each test then
 * checks the stored file, the item state, the broadcast names or the cache file on disk. Several
 * tests name a cache file with setCurrentFile and call host.run() before going on, so later calls
 * act on that file.
 */
package com.garlevex.remixamo.djterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garlevex.remixamo.djterbaru.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The offline audio cache, driven by its intents as Android delivers them, against a local stream stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Command actions are this prefix plus a name such as DOWNLOAD, DELETE or SAVE_CACHE; send
     * joins the two.
     */
    private static final String ACTION = "com.garlevex.remixamo.djterbaru.AudioCache.action.";
    /**
     * Extra keys are this prefix plus FROM_URI or FILENAME.
     */
    private static final String EXTRA = "com.garlevex.remixamo.djterbaru.extra.";
    private StreamServer server;
    private AppHost host;
    private List<Intent> broadcasts;
    private String url;

    @Before
    public void start() throws Exception {
        // The server is opened before each test and closed in stop; its port is read back with
        // getPort, so the URL follows whatever port the server reports.
        server = new StreamServer(0, "src/main/assets/evening.wav", "Test Radio", 64, 10);
        url = "http://localhost:" + server.getPort() + "/song.wav";
        host = new AppHost();
        // Recording starts before any command, so AppHost.actions(broadcasts) lists every result
        // broadcast of a test in arrival order, by the last part of its action name.
        broadcasts = host.record("com.garlevex.remixamo.djterbaru.AudioCache.broadcast.DOWNLOADED",
                "com.garlevex.remixamo.djterbaru.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.garlevex.remixamo.djterbaru.AudioCache.broadcast.DELETED",
                "com.garlevex.remixamo.djterbaru.AudioCache.broadcast.ERROR",
                "com.garlevex.remixamo.djterbaru.AudioCache.broadcast.SAVED",
                "com.garlevex.remixamo.djterbaru.AudioCache.broadcast.LOADED");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /**
     * Starts the service with one string extra, then calls host.run() so the command's result is
     * in place before the caller's next assertion.
     */
    private void send(String action, String extra, String value) {
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.run();
    }

    @Test
    public void downloadKeepsTheFileAndDeleteRemovesIt() {
        send("DOWNLOAD", "FROM_URI", url);
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        // The stored file's size must equal the asset's, so a partial write fails this check.
        assertEquals(new File("src/main/assets/evening.wav").length(), file.length());
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertTrue(cache.getCacheItem(url).saved);

        // A second download of a URL already held gives ALREADY_IN_CACHE and leaves the item
        // READY, and the service leaves the foreground.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(CacheState.READY, cache.getCacheItem(url).state);
        assertTrue(org.robolectric.Shadows.shadowOf(cache).isForegroundStopped());

        // Delete removes both the file and the entry; the broadcasts then read DOWNLOADED,
        // ALREADY_IN_CACHE, DELETED in that order.
        send("DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), AppHost.actions(broadcasts));
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndNothingIsKept() {
        // This path ends in .html, and downloading it must end in ERROR with no file and no cache
        // entry left.
        String page = "http://localhost:" + server.getPort() + "/7.html";
        send("DOWNLOAD", "FROM_URI", page);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheState.ERROR, cache.getCacheItem(page).state);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertEquals(List.of("ERROR"), AppHost.actions(broadcasts));
    }

    @Test
    public void savedCacheComesBackInANewProcess() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache file is named first, and host.run() lets that take effect before the download
        // is recorded in it.
        cache.setCurrentFile("test_cache.dat");
        host.run();
        send("DOWNLOAD", "FROM_URI", url);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertTrue(AppHost.actions(broadcasts).contains("SAVED"));

        // A new process: nothing of the old service is left in memory.
        AudioCacheService.putCache("test_cache.dat", null);
        // This service is built directly by Robolectric, not through host, and reads the same file
        // name. It must rebuild the entry from disk, with state DOWNLOADED and the same file path.
        AudioCacheService next = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("test_cache.dat");
        host.run();
        assertEquals(CacheState.DOWNLOADED, next.getCacheItem(url).state);
        assertTrue(next.isCached(url));
        assertEquals(cache.getFilePath(url), next.getFilePath(url));
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // download is called directly without host.run(), so the item is still QUEUED; cancelling
        // before the queue runs leaves it CANCELLED and never cached.
        cache.download(url, false, false, null);
        assertEquals(CacheState.QUEUED, cache.getCacheItem(url).state);
        cache.cancelDownload(url);
        host.run();
        assertEquals(CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void anotherCacheFileIsMergedOnceAndDeleted() throws Exception {
        // A second cache file is written with one entry whose path points outside the app's files
        // and which is marked saved.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(url, "/sdcard/song.wav");
        other.setSaved(url, true);
        other.write(host.app, "Audio567650_cache.dat");
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        // Loading it into the current audio_cache.dat merges its entry, and afterwards the loaded
        // file no longer exists.
        cache.loadCache("Audio567650_cache.dat");
        host.run();
        assertTrue(cache.isCached(url));
        assertEquals("/sdcard/song.wav", cache.getFilePath(url));
        assertFalse(host.app.getFileStreamPath("Audio567650_cache.dat").exists());
        // With the file gone, a second load starts no service, so the merge happens once.
        cache.loadCache("Audio567650_cache.dat");
        assertEquals(null, org.robolectric.Shadows.shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("first.dat");
        host.run();
        // The download is queued while first.dat is current and only runs after the switch to
        // second.dat. Its result still goes to first.dat, read back from disk, and not to the map
        // now in use.
        cache.download(url, false, false, null);
        cache.setCurrentFile("second.dat");
        host.run();
        assertFalse(cache.isDownloaded(url));
        AudioCacheMap first = AudioCacheMap.read(host.app, "first.dat");
        assertEquals(CacheState.DOWNLOADED, first.getState(url));
        assertTrue(new File(first.getFilePath(url)).exists());
        assertTrue(AppHost.actions(broadcasts).contains("DOWNLOADED"));
    }

    @Test
    public void theScreenDownloadsATrackAndPlaysIt() throws Exception {
        // The saved playlist holds one remote track, Song, at the server's URL.
        host.savePlaylist("Audio567650_playlist.json", 0, "Song", url, "remote");
        Audio567650 screen = host.launch(null).get();
        android.view.MenuItem download = new org.robolectric.fakes.RoboMenuItem(0);
        ((org.robolectric.fakes.RoboMenuItem) download).setGroupId(11);
        // The context item with id 0 and group 11 goes to the screen's handler; after host.run()
        // the track is cached and AudioService is playing it.
        screen.onContextItemSelected(download);
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(url));
        assertEquals("Song", host.service(AudioService.class).getCurrentItem().title);
        assertTrue(host.service(AudioService.class).isPlaying());
    }
}
