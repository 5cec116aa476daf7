package com.mivorio.dev842139.app994730;

final class Audio552230_TrackMetadataCallback
    implements MetadataCallback
{

    final Audio552230 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if(trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.supportInvalidateOptionsMenu();
        audio.showDialog(2);
    }

    Audio552230_TrackMetadataCallback(Audio552230 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
