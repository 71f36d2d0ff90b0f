/*
 * Handles the result of a track-info fetch for one item by passing loaded metadata to
 * showTrackInfo.
 */
package com.garlevex.remixamo.djterbaru;

final class Audio567651_TrackInfoListener
    implements TrackInfoFetcher.TrackInfoListener
{
    final Audio567650 audio;
    final AudioItem item;

    @Override
    public final void onInfoError(String response, int errorCode)
    {
        // Codes -3 and -1 keep the response text in lastBadHtml; -2 and any other code are
        // ignored.
        switch (errorCode)
        {
        case -2:
        default:
            return;

        case -3:
        case -1:
            audio.lastBadHtml = response;
            break;
        }
    }

    @Override
    public final void onInfoLoaded(MetadataInfo metadataInfo)
    {
        audio.showTrackInfo(item, metadataInfo);
    }

    Audio567651_TrackInfoListener(Audio567650 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
