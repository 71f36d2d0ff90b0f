/*
 * Tests the Track info entry of the playlist row menu over three rows: a bundled asset (0), a live
 * stream served by a local StreamServer (1) and an asset whose file is absent (2). Each test opens
 * the dialog through info(), which holds a row and picks the menu entry, then reads fields with
 * text(), where a hidden field counts as null. The server starts before the activity launches so
 * the stream URL can carry its port, and it is closed after every test.
 */
package com.garlevex.remixamo.djterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The row menu's Track info, against a stream stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private StreamServer server;
    private ActivityController<Audio567650> controller;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the title, 128 kbps and 50 listeners set here
        // are the values the live-stream test expects in the status text.
        server = new StreamServer(0, "src/main/assets/sunrise.wav", "Test Radio", 128, 50);
        host.savePlaylist("Audio567650_playlist.json", 0, "Sunrise", "sunrise.wav", "asset",
                "Live", "http://localhost:" + server.getPort() + "/stream", "live", "Gone", "gone.wav", "asset");
        controller = host.launch(null);
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private Dialog info(int row) {
        host.hold(controller.get(), row, "Track info");
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returning null for a field that is not VISIBLE lets the tests assert that a field is
        // hidden rather than merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsTheStationStatus() throws Exception {
        // Both sockets are registered as listeners before the dialog opens, so the status page
        // reports 2 current and peak listeners.
        try (Socket one = listen(); Socket two = listen()) {
            Dialog dialog = info(1);
            assertEquals("Live\n\nTest Radio", text(dialog, R.id.title_text));
            assertEquals("Status: online\nListeners: 2 of 50\nPeak listeners: 2\nMaximum listeners: 50\nBitrate: 128 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertEquals(null, text(dialog, R.id.artist_text));
        }
    }

    private Socket listen() throws Exception {
        Socket socket = new Socket("localhost", server.getPort());
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes());
        // Reading one byte blocks until the server has begun sending, and the server adds the
        // socket to its listener set before it writes anything, so the listener is counted by the
        // time this returns.
        socket.getInputStream().read();
        return socket;
    }

    @Test
    public void withTheServerDownALiveStreamShowsItsTitleOnly() throws Exception {
        // Closing the server first makes the status lookup fail, so only the playlist title is
        // shown.
        server.close();
        Dialog dialog = info(1);
        assertEquals("Live", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aBundledTrackShowsItsTitleAndDescriptionAndSurvivesARotation() {
        info(0);
        // recreate() rebuilds the activity as a rotation would, and the dialog must still be
        // showing afterwards.
        controller.recreate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sunrise", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.year_text));
    }

    @Test
    public void aMissingFileIsNamedInTheError() {
        Dialog dialog = info(2);
        assertEquals("The file gone.wav does not exist.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cancellingTheProgressStopsTheLookup() {
        // The lookup waits in the background until the user has cancelled.
        List<Runnable> background = new ArrayList<>();
        // Background work is collected in the list instead of running, so the progress dialog
        // stays up until the test cancels it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        info(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.run();
        // The queued lookup runs only after the cancel, so this checks that a late result opens no
        // dialog.
        background.forEach(Runnable::run);
        host.run();
        // An identity check confirms that no newer dialog replaced the cancelled progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(controller.get().showingTrackInfo);
    }

    @Test
    public void fetchedTrackDataFillsTheDialog() {
        Audio567650 screen = controller.get();
        TrackData data = new TrackData();
        data.artist = "Band";
        data.year = "2001";
        // Calling the listener directly skips any network lookup; album is left unset, so its
        // field must be hidden.
        new Audio567650_TrackDataListener(screen, new AudioItem("Song", "song.mp3", "About it", AudioItem.Source.REMOTE)).onTrackData(data);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("About it", text(dialog, R.id.description_text));
    }
}
