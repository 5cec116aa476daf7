/*
 * Checks Audio552234's track-info dialog for the first row with album and year tags supplied:
 * those two come from the tags, while the title and description come from the list.
 */
package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static org.junit.Assert.*;

import android.media.MediaMetadataRetriever;
import org.junit.Test;

public class Audio552234Test extends AudioScreenTest {
    public Audio552234Test() {
        super(Audio552234.class, Audio552234_PlaylistManager.class, "Audio 4", "Audio552234/playlist_3",
                "Chime A | 523 Hz", "Chime B | 784 Hz", "Chime C | From a list", "chime_d.wav | From a list");
    }

    /** This screen's lookup shows the file's album and year tags beside the item's own texts. */
    @Test
    public void theTrackInfoShowsTheAlbumAndYearTags() throws Exception {
        showTrackInfo(0, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertTrue(((Audio552234) screen.activity).showingTrackInfo);
        assertEquals("Chime A", dialogText(R.id.title_text));
        assertEquals("Bells", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("523 Hz", dialogText(R.id.description_text));
        // Without an artist tag, the artist heading is expected to be hidden.
        assertHidden(R.id.artist_heading);
    }
}
