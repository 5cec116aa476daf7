package com.mivorio.dev842139.app994730;

final class Audio552247$18 implements Runnable {
    final /* synthetic */ Audio552247 audio;
    final /* synthetic */ AudioItem item;

    Audio552247$18(Audio552247 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio552247.access$5300(this.audio);
        Audio552247.access$5500(this.audio);
        // Opens the editor with only the URL and type. The text fields are cleared so nothing from
        // a previous edit shows.
        this.audio.newTrackUrl = this.item.url;
        this.audio.newTrackTitle = "";
        this.audio.newTrackArtist = "";
        this.audio.newTrackAlbum = "";
        this.audio.newTrackDescription = "";
        this.audio.newTrackType = this.item.type;
        Audio552247.access$5100(this.audio);
        this.audio.editingTrack = true;
        this.audio.showDialog(2);
    }
}
