/*
 * Tests Playlist on its own: what next and previous return at the ends of the list under each
 * repeat mode, that shuffle visits each track once without reordering the items, and how
 * PlaylistLoader treats a malformed or missing file.
 */
package com.garlevex.remixamo.djterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The rules the player and the screen rest on: which track comes next, and reading a saved playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a three-track playlist, a b c titled A B C, with empty description and type arrays.
     */
    private static Playlist playlist(Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
        builder.repeatMode = repeat;
        return builder.setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[0], new String[0]).build();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat off, completing the last track returns -1 and keeps index 2, while a manual
        // next wraps to 0.
        assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 on completion, but a manual next still moves on to 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps 2 to 0 on completion, and previous from 0 wraps back to 2.
        assertEquals(0, all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, all.previous());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndKeepsTheListOrder() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        Set<Integer> played = new HashSet<>();
        // Loops until next returns -1; a second visit to any index fails the add, and the loop
        // must end with all three indices seen.
        for (int next; (next = shuffled.next(Playlist.AdvanceReason.COMPLETED)) != -1; ) {
            assertTrue(played.add(next));
        }
        assertEquals(Set.of(0, 1, 2), played);
        // Item 0 is still A, so shuffling changes the play order only, not the list.
        assertEquals("A", shuffled.getItem(0).title);
    }

    @Test
    public void aFileThatIsNoPlaylistIsInvalid() throws Exception {
        // tracks is a number here, so the file reads without an exception but the loader marks it
        // invalid.
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("bad.json").toPath(), "{\"tracks\": 3}".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(RuntimeEnvironment.getApplication(), "bad.json");
        assertTrue(loader.isInvalid());
        try {
            // A missing file throws FileNotFoundException instead of giving an invalid loader.
            loader.read(RuntimeEnvironment.getApplication(), "none.json");
            throw new AssertionError("read a missing file");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
    }
}
