/*
 * A runnable that removes Audio567650's dialog 3 and shows a long toast saying the track info
 * could not be got.
 */
package com.garlevex.remixamo.djterbaru;

import android.widget.Toast;

final class Audio567650_TrackInfoFailure implements Runnable
{
	
  final Audio567650 audio;
  
  Audio567650_TrackInfoFailure(final Audio567650 audio)
  {
	this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
