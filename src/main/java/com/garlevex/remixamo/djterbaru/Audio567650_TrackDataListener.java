/*
 * Fills Audio567650's track fields from a TrackData result for one item and opens dialog 2 after
 * removing dialog 3. The title and description always come from the item, not from the track data.
 */
package com.garlevex.remixamo.djterbaru;

final class Audio567650_TrackDataListener implements TrackDataListener
{
	
  final Audio567650 audio;
  final AudioItem item;
  
  Audio567650_TrackDataListener(final Audio567650 audio, final AudioItem item)
  {
	this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackData(final TrackData trackData)
  {	  
    // Dialog 3 is removed on both paths, whether or not track data arrived.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    
    this.audio.trackTitle = this.item.title;

    // Null track data still shows the dialog, with empty artist, album and year.
    if (trackData != null) {
    	this.audio.trackArtist = trackData.artist;
	    this.audio.trackAlbum = trackData.album;
	    this.audio.trackYear = trackData.year;
    } else {
    	this.audio.trackArtist = "";
	    this.audio.trackAlbum = "";
	    this.audio.trackYear = "";
    }
    // The shoutcast text is blanked whatever the track data holds, because TrackData supplies only
    // artist, album and year here.
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.startTrackInfoRefresh();
    this.audio.showDialog(2);
  }
}
