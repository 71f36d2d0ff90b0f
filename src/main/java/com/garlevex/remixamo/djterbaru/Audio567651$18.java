package com.garlevex.remixamo.djterbaru;

final class Audio567651$18
    implements Runnable
{
    final Audio567651 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows only the item's title and description, with every other info field blank, then
        // opens dialog 2.
        audio.removeDialog(3);
        Audio567651.clearTrackInfo(audio);
        Audio567651.startTrackInfoRefresh(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio567651.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio567651$18(Audio567651 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
