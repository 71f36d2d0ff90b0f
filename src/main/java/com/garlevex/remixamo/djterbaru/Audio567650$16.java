package com.garlevex.remixamo.djterbaru;

/**
 * Receives metadata for one audio item and forwards success to the owning activity.
 */
final class Audio567650$16 implements MetadataRequest.TrackInfoListener {
    
	final Audio567650 this$0;
    final AudioItem audioItem;

    Audio567650$16(final Audio567650 this$0, final AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;        
    }

    @Override
    public final void onMetadataReceived(final MetadataInfo metadataInfo) {
        this.this$0.showTrackInfo(this.audioItem, metadataInfo);
    }

    @Override
    public final void onErrorOccurred(final String s, final int n) {
        // Only error codes -3 and -1 record the message; any other code is ignored with no state
        // change.
        switch (n) {
		case -3:
		case -1:{	        
	        this.this$0.lastBadHtml = s;
	        return;
	    }
        }
    }
}
