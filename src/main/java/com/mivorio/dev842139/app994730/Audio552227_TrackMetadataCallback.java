/*
 * Receives the result of a track-metadata lookup and shows it in the activity's track-info dialog.
 * It removes dialog 3, clears the pending-lookup fields, and takes the title and description from
 * the item. Artist, album and year come from the metadata, or are emptied when it is null.
 */
package com.mivorio.dev842139.app994730;

final class Audio552227_TrackMetadataCallback
    implements MetadataCallback
{

    final Audio552227 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.trackInfoLoader = null;
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = item.title;
        if(metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before onPrepareDialog runs.
        audio.trackInfoShowing = true;
        audio.supportInvalidateOptionsMenu();
        // Dialog 2 opens only after every track-info field it displays has been set.
        audio.showDialog(2);
    }

    Audio552227_TrackMetadataCallback(Audio552227 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
