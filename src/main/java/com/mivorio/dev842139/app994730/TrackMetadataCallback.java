package com.mivorio.dev842139.app994730;

final class TrackMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audio552239 owner;

    TrackMetadataCallback(Audio552239 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed first. Dialog 2 is shown only after every info field is filled, so
        // it reads this track's values.
        this.owner.removeDialog(3);

        Audio552239.access$5300(this.owner);

        this.owner.infoTitle = this.item.title;

        if (trackMetadata != null) {
            this.owner.infoArtist = trackMetadata.artist;
            this.owner.infoAlbum = trackMetadata.album;
            this.owner.infoGenre = trackMetadata.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;

        Audio552239.access$5100(this.owner);

        this.owner.showingTrackInfo = true;

        Audio552239.access$5500(this.owner);

        this.owner.showDialog(2);
    }
}
