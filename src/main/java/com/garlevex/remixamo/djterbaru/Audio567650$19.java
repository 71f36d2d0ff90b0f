package com.garlevex.remixamo.djterbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio567650$19 implements Runnable
{
	
  final Audio567650 this$0;
  
  Audio567650$19(final Audio567650 this$0)
  {
	this.this$0 = this$0;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
