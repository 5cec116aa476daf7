/*
 * Checks Audio552227's track-info dialog for the first row once an artist tag is supplied: the
 * title and description come from the list, and the artist comes from the tag.
 */
package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static org.junit.Assert.*;

import android.media.MediaMetadataRetriever;
import org.junit.Test;

public class Audio552227Test extends AudioScreenTest {
    public Audio552227Test() {
        super(Audio552227.class, Audio552227_PlaylistManager.class, "Audio 1", "Audio552227/playlist_0",
                "Tone A | 440 Hz", "Tone B | 660 Hz", "Tone C | From a list", "tone_d.wav | From a list");
    }

    /** The track info shows the file's artist tag beside the item's own texts. */
    @Test
    public void theTrackInfoShowsTheArtistTag() throws Exception {
        showTrackInfo(0, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        assertTrue(((Audio552227) screen.activity).trackInfoShowing);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("440 Hz", dialogText(R.id.description_text));
        // No album tag is supplied, so the album heading is expected to be hidden.
        assertHidden(R.id.album_heading);
    }
}
