package com.mivorio.dev842139.app994730;

final class Audio552247$17 implements MetadataCallback {
    final /* synthetic */ Audio552247 audio;
    final /* synthetic */ AudioItem item;

    Audio552247$17(Audio552247 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata trackInfo) {
        this.audio.removeDialog(3);
        Audio552247.access$5300(this.audio);
        this.audio.newTrackUrl = this.item.url;
        if (trackInfo != null) {
            this.audio.newTrackTitle = trackInfo.title;
            this.audio.newTrackArtist = trackInfo.artist;
            this.audio.newTrackAlbum = trackInfo.album;
        } else {
            // Without metadata the fields are blanked so values from an earlier track do not carry
            // into the edit dialog.
            this.audio.newTrackTitle = "";
            this.audio.newTrackArtist = "";
            this.audio.newTrackAlbum = "";
        }
        // The description is always cleared, whether or not metadata arrived.
        this.audio.newTrackDescription = "";
        this.audio.newTrackType = this.item.type;
        Audio552247.access$5100(this.audio);
        this.audio.editingTrack = true;
        Audio552247.access$5500(this.audio);
        // Dialog 3 is removed first; dialog 2 is opened only after all new-track fields are set.
        this.audio.showDialog(2);
    }
}
