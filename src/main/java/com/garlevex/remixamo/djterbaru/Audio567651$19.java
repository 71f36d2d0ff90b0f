package com.garlevex.remixamo.djterbaru;

import android.widget.Toast;

final class Audio567651$19
    implements Runnable
{
    final Audio567650 audio;

    @Override
    public final void run()
    {
        // Closes dialog 3 first, so the failure toast is the only feedback left.
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio567651$19(Audio567650 audio)
    {
        this.audio = audio;
    }
}
