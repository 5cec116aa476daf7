package com.mivorio.dev842139.app994730;

final class Audio552234$17 implements MetadataCallback
{
    final Audio552234 outer;
    final AudioItem item;
    
    Audio552234$17(Audio552234 audio552234, AudioItem audioItem)
    {
        outer = audio552234;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed rather than just dismissed, so it is not reused later.
        outer.removeDialog(3);
        Audio552234.access$5300(outer);
        outer.infoTitle = item.title;
        // Without metadata the fields are blanked, so nothing from a previously shown track
        // remains.
        if (metadata != null)
        {
            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoGenre = metadata.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared, because the metadata callback does not supply one.
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio552234.access$5100(outer);
        outer.trackInfoShown = true;
        Audio552234.access$5500(outer);
        outer.showDialog(2);
    }
}
