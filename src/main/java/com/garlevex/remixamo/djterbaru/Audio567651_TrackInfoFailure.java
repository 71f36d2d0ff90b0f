/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.garlevex.remixamo.djterbaru;

import android.widget.Toast;

final class Audio567651_TrackInfoFailure
    implements Runnable
{
    final Audio567650 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio567651_TrackInfoFailure(Audio567650 audio)
    {
        this.audio = audio;
    }
}
