/*
 * Listener that fills the track-info dialog with fetched data for one item. Title and description
 * come from the item; artist, album and year come from the data, or are empty when it is null. The
 * views are updated before the refresh starts and dialog 2 opens.
 */
package com.garlevex.remixamo.djterbaru;

final class Audio567651_TrackDataListener
    implements TrackDataListener
{
    final Audio567650 audio;
    final AudioItem item;

    @Override
    public final void onTrackData(TrackData trackData)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        if (trackData != null)
        {
            audio.trackArtist = trackData.artist;
            audio.trackAlbum = trackData.album;
            audio.trackYear = trackData.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.startTrackInfoRefresh();
        audio.showDialog(2);
    }

    Audio567651_TrackDataListener(Audio567650 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
