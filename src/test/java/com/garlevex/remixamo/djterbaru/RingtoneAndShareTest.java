/*
 * Tests the row menu's sound and share items on Audio567650. Setting a track as ringtone, alarm or
 * notification sound asks for the write-settings and storage grants, copies the track into the
 * media store and points the system default at it. A track that can't be set, or a missing grant
 * or storage, ends in an error broadcast or a toast with no sound added. Share sends an
 * ACTION_SEND text with the title, plus the URL for a remote track. Grants are answered through
 * host.answer, and host.run() lets each step finish before the next.
 */
package com.garlevex.remixamo.djterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The row menu's Ringtone, Notification sound and Alarm sound, and Share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {
    private final AppHost host = new AppHost();

    /**
     * External storage is marked mounted before launch, since the sound items give a toast and
     * start nothing without it.
     */
    private Audio567650 start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return host.launch(null).get();
    }

    @Test
    public void aBundledTrackBecomesTheRingtoneOnceBothGrantsAreGiven() throws Exception {
        // RINGTONE_SET is recorded to count how often the sound is set; it must be set exactly
        // once.
        List<Intent> results = host.record("com.garlevex.remixamo.djterbaru.SetRingtoneService.RINGTONE_SET");
        Audio567650 screen = start();
        host.hold(screen, 0, "Ringtone");
        // The write-settings grant comes first: a confirm dialog, then the system's settings screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        host.run();
        // The settings screen is started for a result; the first answer below is that result, and
        // the second answers the storage grant.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
        host.answer(screen, true);
        host.run();
        host.answer(screen, true);
        host.run();

        // The default ringtone URI must lead to a media row flagged as ringtone and not as alarm,
        // whose content is a byte-for-byte copy of sunrise.wav.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor entry = host.app.getContentResolver().query(ringtone, null, null, null, null)) {
            entry.moveToFirst();
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
        try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/sunrise.wav")), copy.readAllBytes());
        }
        assertEquals(1, results.size());
    }

    @Test
    public void withStorageRefusedNothingIsSetUntilItIsAllowedWhenAskedAgain() {
        // WRITE_SETTINGS is granted in advance, so storage is the only grant asked for.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_SETTINGS");
        Audio567650 screen = start();
        host.hold(screen, 1, "Alarm sound");
        // Refusing starts no service and sets no alarm sound.
        host.answer(screen, false);
        host.run();
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        host.hold(screen, 1, "Alarm sound");
        host.answer(screen, true);
        host.run();
        // Media id 1 shows this is the first sound inserted, so the refused try left none behind.
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM).toString());
    }

    @Test
    public void aTrackThatCannotBeReadLeavesNoSoundBehind() throws Exception {
        // The only row points to an asset that does not exist, and both grants are given in
        // advance.
        host.savePlaylist("Audio567650_playlist.json", 0, "Gone", "missing.wav", "asset");
        shadowOf(host.app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        List<Intent> errors = host.record("com.garlevex.remixamo.djterbaru.SetRingtoneService.ERROR");
        host.hold(start(), 0, "Alarm sound");
        // There is one ERROR broadcast, and the external audio table stays empty.
        assertEquals(1, errors.size());
        try (Cursor sounds = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, sounds.getCount());
        }
    }

    @Test
    public void aSoundThatCannotBeSetIsToldInAToast() {
        shadowOf(host.app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        Audio567650 screen = start();
        host.hold(screen, 3, "Notification sound");
        // Row 3 is the live stream, refused at once with a toast.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone, the row menu drops Ringtone.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(host.hold(screen, 0, null).contains("Ringtone"));
        // With storage removed, choosing Alarm sound shows a toast and starts no service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.hold(screen, 0, "Alarm sound");
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrackAndItsUrl() {
        Audio567650 screen = start();
        host.hold(screen, 2, "Share");
        // A remote track's share text adds its URL, while the bundled Sunrise shares its title
        // alone.
        assertEquals("Listening to Night Drive http://localhost:8000/track.wav", sent());
        host.hold(screen, 0, "Share");
        assertEquals("Listening to Sunrise", sent());

        AppHost.row(screen, 2).performClick();
        host.run();
        // The toolbar share item shares the track now playing, here Night Drive after its row was
        // tapped.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Night Drive http://localhost:8000/track.wav", sent());
    }

    /**
     * Takes the next started activity, so each call consumes one share, and checks that it is
     * ACTION_SEND before returning its text.
     */
    private String sent() {
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
