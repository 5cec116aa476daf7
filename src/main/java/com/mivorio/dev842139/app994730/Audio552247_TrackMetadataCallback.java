package com.mivorio.dev842139.app994730;

final class Audio552247_TrackMetadataCallback implements MetadataCallback {
    final Audio552247 audio;
    final AudioItem item;

    Audio552247_TrackMetadataCallback(Audio552247 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            // Without metadata the fields are blanked so values from an earlier track do not carry
            // into the track info dialog.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The stream status is always cleared, whether or not metadata arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.supportInvalidateOptionsMenu();
        // Dialog 3 is removed first; dialog 2 is opened only after all new-track fields are set.
        this.audio.showDialog(2);
    }
}
