/*
 * Runnable that shows the track-info dialog from the item alone: it removes dialog 3, clears old
 * info and starts the refresh, fills only title and description, blanks the rest, then shows
 * dialog 2.
 */
package com.garlevex.remixamo.djterbaru;

final class Audio567651_ItemInfoFallback
    implements Runnable
{
    final Audio567650 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.startTrackInfoRefresh();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio567651_ItemInfoFallback(Audio567650 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
