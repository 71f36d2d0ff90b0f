package com.garlevex.remixamo.djterbaru;

/**
 * Fills the track-info fields from fetched track data and then shows dialog 2.
 */
final class Audio567650$17 implements TrackDataListener
{
	
  final Audio567650 this$0;
  final AudioItem audioItem;
  
  Audio567650$17(final Audio567650 this$0, final AudioItem audioItem)
  {
	this.this$0 = this$0;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackData(final TrackData trackData)
  {	  
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    
    // The title always comes from the audio item, not from the fetched track data.
    this.this$0.trackTitle = this.audioItem.title;

    // Null track data still shows the dialog, with empty artist, album and year.
    if (trackData != null) {
    	this.this$0.trackArtist = trackData.artist;
	    this.this$0.trackAlbum = trackData.album;
	    this.this$0.trackYear = trackData.year;
    } else {
    	this.this$0.trackArtist = "";
	    this.this$0.trackAlbum = "";
	    this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.audioItem.description;
    this.this$0.updateTrackInfoViews();
    // The ready flag is set before the dialog is shown so dialog setup sees complete info.
    this.this$0.showingTrackInfo = true;
    this.this$0.startTrackInfoRefresh();
    this.this$0.showDialog(2);
  }
}
