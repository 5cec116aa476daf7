/*
 * Runs the shared audio-screen tests of AudioScreenTest against the Audio552247 screen and its
 * playlist manager, and adds this screen's track-info check and the shared live-stream check,
 * which its look-ups pass.
 */
package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static org.junit.Assert.*;

import android.media.MediaMetadataRetriever;
import org.junit.Test;

public class Audio552247Test extends AudioScreenTest {
    public Audio552247Test() {
        super(Audio552247.class, Audio552247_PlaylistManager.class, "Audio 6", "Audio552247/playlist_5",
                "Tone F4 | 349 Hz", "Tone G4 | 392 Hz", "Tone B4 | From a list", "Tone A5 | From a list");
    }

    /**
     * The track info through Audio552247_TrackMetadataCallback: the list's title stays over a title
     * tag; the other tags are shown.
     */
    @Test
    public void theListTitleStaysInTheTrackInfo() throws Exception {
        // The row's asset, tone_f4.wav, gets a title tag of Middle F, yet the dialog keeps the
        // list's Tone F4; the description, 349 Hz, comes from the row text after " | ".
        showTrackInfo(0, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker", MediaMetadataRetriever.METADATA_KEY_TITLE, "Middle F",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertTrue(((Audio552247) screen.activity).showingTrackInfo);
        assertEquals("Tone F4", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("349 Hz", dialogText(R.id.description_text));
        assertHidden(R.id.album_heading);
    }

    /** Live streams through Audio552247_TrackDownloadListener. */
    @Test
    public void streamInfoIsShownAndAStreamThatGaveNoStreamIsNotAskedAgain() throws Exception {
        // The shared check is called only by screens whose look-ups remember just the answers that
        // were no stream.
        aStreamThatGaveNoStreamIsNotAskedAgain();
    }
}
