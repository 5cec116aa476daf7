/*
 * Shows dialog 2 with track info built only from the item's title and description, after closing
 * dialog 3 and clearing the pending track-info task and request.
 */
package com.mivorio.dev842139.app994730;

final class Audio552234_TrackInfoRunnable
    implements Runnable
{
    final Audio552234 outer;
    final AudioItem item;
    
    Audio552234_TrackInfoRunnable(Audio552234 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfo = null;
        outer.supportInvalidateOptionsMenu();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast text are blanked, so nothing from an earlier track
        // carries over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position goes back to the top for the new track.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
