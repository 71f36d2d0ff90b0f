package com.garlevex.remixamo.djterbaru;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio567650$18 implements Runnable {
    
    final Audio567650 this$0;
    final AudioItem audioItem;

    Audio567650$18(final Audio567650 this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;        
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.startTrackInfoRefresh();
        // Every field other than title and description is blanked so values from a previous track
        // never show.
        this.this$0.trackTitle = this.audioItem.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
