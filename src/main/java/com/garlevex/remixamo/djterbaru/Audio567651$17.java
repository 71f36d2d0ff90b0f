package com.garlevex.remixamo.djterbaru;

final class Audio567651$17
    implements TrackDataListener
{
    final Audio567651 audio;
    final AudioItem item;

    @Override
    public final void onTrackData(TrackData trackData)
    {
        // Closes dialog 3 and clears the old info before filling fields, so stale values from a
        // previous track never show.
        audio.removeDialog(3);
        Audio567651.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null trackData still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackData != null)
        {
            audio.trackInfoArtist = trackData.artist;
            audio.trackInfoAlbum = trackData.album;
            audio.trackInfoYear = trackData.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are refreshed only after every field is set; showingTrackInfo and the refresh
        // start before dialog 2 opens.
        Audio567651.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio567651.startTrackInfoRefresh(audio);
        audio.showDialog(2);
    }

    Audio567651$17(Audio567651 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
