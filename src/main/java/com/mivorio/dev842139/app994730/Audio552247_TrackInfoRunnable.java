package com.mivorio.dev842139.app994730;

final class Audio552247_TrackInfoRunnable implements Runnable {
    final Audio552247 audio;
    final AudioItem item;

    Audio552247_TrackInfoRunnable(Audio552247 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.supportInvalidateOptionsMenu();
        // Opens the track info with only the title and description. The other fields are cleared
        // so nothing from a previous track shows.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
