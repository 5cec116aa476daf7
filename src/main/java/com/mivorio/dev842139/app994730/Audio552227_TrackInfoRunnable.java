/*
 * Fills the activity's track-info fields from an AudioItem alone: it keeps the item's title and
 * description, clears artist, album, year and shoutcast text, resets the scroll position, and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev842139.app994730;

final class Audio552227_TrackInfoRunnable
    implements Runnable
{

    final Audio552227 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoLoader = null;
        audio.gettingTrackItem = null;
        // The loader and pending item are cleared first, so the refreshed options menu sees that
        // no lookup is still in progress.
        audio.supportInvalidateOptionsMenu();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }

    Audio552227_TrackInfoRunnable(Audio552227 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
