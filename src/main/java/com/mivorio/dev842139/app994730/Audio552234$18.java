package com.mivorio.dev842139.app994730;

final class Audio552234$18
    implements Runnable
{
    final Audio552234 outer;
    final AudioItem item;
    
    Audio552234$18(Audio552234 audio552234, AudioItem audioItem)
    {
        outer = audio552234;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // This fallback shows the same info dialog using only the item's title and location.
        outer.removeDialog(3);
        Audio552234.access$5300(outer);
        Audio552234.access$5500(outer);
        outer.infoTitle = item.title;
        // These fields are blanked so that values from an earlier track are not shown.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio552234.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
