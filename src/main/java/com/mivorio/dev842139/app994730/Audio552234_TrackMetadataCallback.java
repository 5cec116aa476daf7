/*
 * Fills the track-info fields from the metadata returned for an item, then shows dialog 2, after
 * closing dialog 3 and clearing the pending task and request.
 */
package com.mivorio.dev842139.app994730;

final class Audio552234_TrackMetadataCallback implements MetadataCallback
{
    final Audio552234 outer;
    final AudioItem item;
    
    Audio552234_TrackMetadataCallback(Audio552234 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, as in the runnable that
        // shows the same dialog without metadata.
        if (metadata != null)
        {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is blanked in both cases, and the title and description come from the
        // item rather than from the metadata.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.supportInvalidateOptionsMenu();
        outer.showDialog(2);
    }
}
