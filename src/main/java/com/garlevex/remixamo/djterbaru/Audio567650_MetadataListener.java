/*
 * Passes one item's metadata result back to Audio567650. Received metadata goes to showTrackInfo
 * together with the item, and an error only records its response.
 */
package com.garlevex.remixamo.djterbaru;

final class Audio567650_MetadataListener implements MetadataRequest.TrackInfoListener {
    
	final Audio567650 audio;
    final AudioItem item;

    Audio567650_MetadataListener(final Audio567650 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;        
    }

    @Override
    public final void onMetadataReceived(final MetadataInfo metadataInfo) {
        this.audio.showTrackInfo(this.item, metadataInfo);
    }

    @Override
    public final void onErrorOccurred(final String response, final int errorCode) {
        // Only error codes -3 and -1 keep the response in lastBadHtml. Any other code returns with
        // no change, so no dialog or message follows here.
        switch (errorCode) {
		case -3:
		case -1:{	        
	        this.audio.lastBadHtml = response;
	        return;
	    }
        }
    }
}
