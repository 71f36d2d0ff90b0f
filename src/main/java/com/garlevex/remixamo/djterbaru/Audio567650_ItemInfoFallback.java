/*
 * A runnable that shows Audio567650's dialog 2 for an item using only the item's own data. It
 * first removes dialog 3, then takes the title and description from the item and leaves artist,
 * album, year and shoutcast empty.
 */
package com.garlevex.remixamo.djterbaru;

final class Audio567650_ItemInfoFallback implements Runnable {
    
    final Audio567650 audio;
    final AudioItem item;

    Audio567650_ItemInfoFallback(final Audio567650 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;        
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.startTrackInfoRefresh();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        // The views are updated only after all six fields are assigned. showingTrackInfo is set
        // before dialog 2 opens.
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
