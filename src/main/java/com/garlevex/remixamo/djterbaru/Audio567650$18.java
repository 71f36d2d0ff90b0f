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
        Audio567650.access$5300(this.this$0);
        Audio567650.access$5500(this.this$0);
        // Every field other than title and description is blanked so values from a previous track
        // never show.
        this.this$0.infoTitle = this.audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.audioItem.description;
        Audio567650.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
