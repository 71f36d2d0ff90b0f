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
    Audio567650.access$5300(this.this$0);
    
    // The title always comes from the audio item, not from the fetched track data.
    this.this$0.infoTitle = this.audioItem.title;

    // Null track data still shows the dialog, with empty artist, album and genre.
    if (trackData != null) {
    	this.this$0.infoArtist = trackData.artist;
	    this.this$0.infoAlbum = trackData.album;
	    this.this$0.infoGenre = trackData.genre;
    } else {
    	this.this$0.infoArtist = "";
	    this.this$0.infoAlbum = "";
	    this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.audioItem.description;
    Audio567650.access$5100(this.this$0);
    // The ready flag is set before the dialog is shown so dialog setup sees complete info.
    this.this$0.trackInfoReady = true;
    Audio567650.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
