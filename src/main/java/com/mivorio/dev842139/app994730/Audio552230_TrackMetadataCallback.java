/*
 * Takes the tags read for one item and closes dialog 3. It clears the pending lookup, fills the
 * track info fields and opens dialog 2.
 */
package com.mivorio.dev842139.app994730;

final class Audio552230_TrackMetadataCallback
    implements MetadataCallback
{

    final Audio552230 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, never to null.
        if(trackMetadata != null)
        {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Emptied on every call, whatever the metadata holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The menu is invalidated only after every field and the flag are set.
        audio.supportInvalidateOptionsMenu();
        audio.showDialog(2);
    }

    Audio552230_TrackMetadataCallback(Audio552230 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
