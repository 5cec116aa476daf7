/*
 * Receives metadata for one audio item, then dismisses dialog 3, clears the owner's pending
 * track-info request, fills the owner's track fields and opens dialog 2. Title and description
 * always come from the item, and artist, album and year come from the metadata when it is present.
 */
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
        this.owner.removeDialog(3);

        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;

        this.owner.trackTitle = this.item.title;

        // Null metadata sets artist, album and year to empty strings, so values left from an
        // earlier track are not shown.
        if (trackMetadata != null) {
            this.owner.trackArtist = trackMetadata.artist;
            this.owner.trackAlbum = trackMetadata.album;
            this.owner.trackYear = trackMetadata.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }

        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;

        this.owner.trackInfoScrollY = 0;

        this.owner.showingTrackInfo = true;

        this.owner.supportInvalidateOptionsMenu();

        this.owner.showDialog(2);
    }
}
