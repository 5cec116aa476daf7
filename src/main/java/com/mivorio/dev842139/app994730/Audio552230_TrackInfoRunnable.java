/*
 * Opens dialog 2 for an item, showing only its title and description, after closing dialog 3.
 */
package com.mivorio.dev842139.app994730;

final class Audio552230_TrackInfoRunnable
    implements Runnable
{

    final Audio552230 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The task and pending item are cleared, so no lookup counts as running once the info
        // shows.
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.supportInvalidateOptionsMenu();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are set to empty strings so no values from an earlier
        // item remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio552230_TrackInfoRunnable(Audio552230 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
