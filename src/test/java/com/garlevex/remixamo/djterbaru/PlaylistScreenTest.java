/*
 * Tests what Audio567650 shows as it starts and which playlist file it keeps. Rows are read from
 * the RecyclerView's adapter, and savedFile reads Audio567650_playlist.json from app storage as
 * JSON. A fresh saved file is shown as it is, while a stale one, or none at all, makes the screen
 * show the shipped playlist and write it back. The refresh item rebuilds the list, and stopping
 * the screen writes its position and state to the file.
 */
package com.garlevex.remixamo.djterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist screen as it starts: the playlist it shows, its rows, and the saved playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    private final AppHost host = new AppHost();

    /**
     * Reads every row the adapter reports, in order, taking each row view as a TextView.
     */
    private static List<String> rows(Audio567650 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < list.getAdapter().getItemCount(); index++) {
            titles.add(((TextView) AppHost.row(screen, index)).getText().toString());
        }
        return titles;
    }

    /**
     * Reads the file again on each call, so checks after host.run() see what was last written.
     */
    private JSONObject savedFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath("Audio567650_playlist.json").toPath()), "UTF-8"));
    }

    @Test
    public void startsWithTheShippedPlaylistAndNoTrack() throws Exception {
        Audio567650 screen = host.launch(null).get();
        assertEquals("DJ Terbaru", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(List.of("Sunrise", "Evening", "Night Drive", "Live Radio"), rows(screen));
        assertEquals("No track", AppHost.text(screen, R.id.track_title));
        // With no track chosen, the total time reads 0:00 and only the play button is visible.
        assertEquals("0:00", AppHost.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The playlist has remote tracks, so it was expanded from the arrays and saved.
        assertEquals(PlaylistStatus.SAVED, Audio567650_PlaylistManager.getStatus(host.app));
        // Four tracks in the file match the four rows shown.
        assertEquals(4, savedFile().getJSONArray("tracks").length());
    }

    @Test
    public void aLongPressOpensTheRowMenu() {
        Audio567650 screen = host.launch(null).get();
        // hold is given null for row 2, so only the menu's titles are read and no item is chosen.
        assertEquals(List.of("Track info", "Ringtone", "Notification sound", "Alarm sound", "Share"), host.hold(screen, 2, null));
    }

    @Test
    public void aFreshSavedPlaylistIsShownAndAStaleOneIsRebuilt() throws Exception {
        // A file saved with second argument 1 counts as fresh, so its two rows are shown instead
        // of the shipped four.
        host.savePlaylist("Audio567650_playlist.json", 1, "Mine", "http://localhost:1/mine.mp3", "remote", "Yours", "yours.wav", "asset");
        ActivityController<Audio567650> first = host.launch(null);
        assertEquals(List.of("Mine", "Yours"), rows(first.get()));
        first.pause().stop().destroy();
        host.run();

        // The same file rewritten with 25 counts as stale. The shipped playlist is shown and
        // written back with Sunrise first, and its savedAt lies within the last 60000 ms, one
        // minute.
        host.savePlaylist("Audio567650_playlist.json", 25, "Old", "http://localhost:1/old.mp3", "remote");
        assertEquals(List.of("Sunrise", "Evening", "Night Drive", "Live Radio"), rows(host.launch(null).get()));
        assertEquals("Sunrise", savedFile().getJSONArray("tracks").getJSONObject(0).getString("title"));
        assertTrue(System.currentTimeMillis() - savedFile().getLong("savedAt") < 60000);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() throws Exception {
        host.savePlaylist("Audio567650_playlist.json", 1, "Mine", "http://localhost:1/mine.mp3", "remote");
        Audio567650 screen = host.launch(null).get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Clicking refresh expands its action view as a spinner until host.run() finishes the
        // work; then it collapses and the shipped rows replace Mine.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(List.of("Sunrise", "Evening", "Night Drive", "Live Radio"), rows(screen));
    }

    @Test
    public void thePlaylistIsSavedOnStop() throws Exception {
        ActivityController<Audio567650> controller = host.launch(null);
        // Row 1 is played, then paused before the screen pauses and stops, so the file records
        // index 1 and state Paused.
        AppHost.row(controller.get(), 1).performClick();
        host.run();
        controller.get().findViewById(R.id.pause).performClick();
        controller.pause().stop();
        host.run();
        assertEquals(1, savedFile().getInt("currentIndex"));
        assertEquals("Paused", savedFile().getString("playerState"));
    }
}
