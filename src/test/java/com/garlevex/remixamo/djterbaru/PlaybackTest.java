/*
 * Tests playback as a user drives it from the playlist screen: row taps, the pause, next and
 * repeat controls, the seek bar and the launching intent. Each is checked on the screen's views
 * and on AudioService's state. The screen is launched through AppHost, and host.run() or
 * host.pass(...) moves queued work and time forward before each check. The rows used here are
 * Sunrise, Evening, Night Drive and Live Radio at indices 0 to 3.
 */
package com.garlevex.remixamo.djterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The music controls and the player service, as the screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh host and the player
     * taken from it.
     */
    private final AppHost host = new AppHost();
    private final AudioService player = host.service(AudioService.class);

    /**
     * Clicks a view by id and runs queued work, so the screen and player have answered before the
     * caller checks.
     */
    private void press(Audio567650 screen, int control) {
        screen.findViewById(control).performClick();
        host.run();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        Audio567650 screen = host.launch(null).get();
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Evening", AppHost.text(screen, R.id.track_title));
        // 3:07 is the total time shown for Evening, that is 187 seconds.
        assertEquals("3:07", AppHost.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(player.isPlaying());

        press(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current-time view blinks: two readings 500 ms apart must differ in
        // visibility.
        View time = screen.findViewById(R.id.time_current);
        host.pass(Duration.ofMillis(500));
        int shown = time.getVisibility();
        host.pass(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());

        press(screen, R.id.next);
        assertEquals("Night Drive", player.getCurrentItem().title);
        assertEquals("Night Drive", AppHost.text(screen, R.id.track_title));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        bar.setProgress(60000);
        // The listener is called by hand with fromUser true, as a drag would report it; 60000 ms
        // shows as 1:00 and becomes the player position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.run();
        assertEquals("1:00", AppHost.text(screen, R.id.time_current));
        assertEquals(60000, player.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Audio567650 screen = host.launch(null).get();
        // One press sets the mode that the restart test sees checked as repeat_mode_single, so
        // after 188 seconds Live Radio is still the current item and playing.
        press(screen, R.id.indicator_repeat);
        AppHost.row(screen, 3).performClick();
        host.pass(Duration.ofSeconds(188));
        assertEquals("Live Radio", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        // A second press changes the mode so that the end of Live Radio, the last row, wraps to
        // Sunrise.
        press(screen, R.id.indicator_repeat);
        host.pass(Duration.ofSeconds(187));
        assertEquals("Sunrise", player.getCurrentItem().title);

        // A third press gives a mode in which the end of the last row stops playback and the play
        // button shows again.
        press(screen, R.id.indicator_repeat);
        AppHost.row(screen, 3).performClick();
        host.pass(Duration.ofSeconds(188));
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSurviveARestart() {
        ActivityController<Audio567650> first = host.launch(null);
        press(first.get(), R.id.indicator_shuffle);
        press(first.get(), R.id.indicator_repeat);
        // The first screen is torn down fully before the second launch, so the modes seen
        // afterwards have come through the restart.
        first.pause().stop().destroy();
        host.run();

        Audio567650 screen = host.launch(null).get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void theLaunchingIntentCanPlayARow() {
        // AutoPlayTrack names a row index: 2 is Night Drive.
        host.launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(player.isPlaying());
        assertEquals("Night Drive", player.getCurrentItem().title);
    }

    @Test
    public void nextMovesTheLocalSelectionWhileAnotherPlaylistPlays() {
        Audio567650 screen = host.launch(null).get();
        // Once the player holds a different playlist, next only moves the screen's selection to
        // row 0 and starts nothing.
        player.setPlaylist(new Playlist.PlaylistBuilder("another", "Another").build());
        press(screen, R.id.next);
        assertTrue(AppHost.row(screen, 0).isActivated());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // The shadow media player throws this IOException when given Night Drive's URL, so that
        // row cannot start and its title shows the error.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/track.wav"), new IOException("unreachable"));
        Audio567650 screen = host.launch(null).get();
        AppHost.row(screen, 2).performClick();
        host.run();
        assertEquals("Unable to play Night Drive", AppHost.text(screen, R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }
}
