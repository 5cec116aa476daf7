/*
 * Tests Audio552239's track info in two cases: a title tag overriding the list's title, and the
 * live-stream case shared through the inherited check.
 */
package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static org.junit.Assert.*;

import android.media.MediaMetadataRetriever;
import org.junit.Test;

public class Audio552239Test extends AudioScreenTest {
    public Audio552239Test() {
        super(Audio552239.class, Audio552239_PlaylistManager.class, "Audio 5", "Audio552239/playlist_4",
                "Tone C5 | 523 Hz", "Tone D5 | 587 Hz", "Tone F5 | From a list", "Tone G5 | From a list");
    }

    /** In the track info a title tag wins over the list's title. */
    @Test
    public void aTitleTagWinsInTheTrackInfo() throws Exception {
        // The list calls row 0 Tone C5, so supplying the title tag Middle C checks that the dialog
        // shows the tag.
        showTrackInfo(0, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker", MediaMetadataRetriever.METADATA_KEY_TITLE, "Middle C");
        assertTrue(((Audio552239) screen.activity).showingTrackInfo);
        assertEquals("Middle C", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("523 Hz", dialogText(R.id.description_text));
        assertHidden(R.id.album_heading);
    }

    /** Live streams through the screen's own lookup listener. */
    @Test
    public void streamInfoIsShownAndAStreamThatGaveNoStreamIsNotAskedAgain() throws Exception {
        // Runs the stream scenario inherited from the base test class against this screen.
        aStreamThatGaveNoStreamIsNotAskedAgain();
    }
}
