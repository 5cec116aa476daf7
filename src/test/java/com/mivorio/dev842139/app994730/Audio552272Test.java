/*
 * Runs the shared audio-screen tests against the Audio552272 screen and its playlist manager, then
 * checks its track info: tags read from a file, a live stream's server answer, a remembered answer
 * that was no stream, and an asset that cannot be opened.
 */
package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static org.junit.Assert.*;

import android.media.MediaMetadataRetriever;
import java.util.Collections;
import org.junit.Test;

public class Audio552272Test extends AudioScreenTest {
    public Audio552272Test() {
        // file() keeps "bell_d.wav" as it is, since the title already ends in .wav.
        super(Audio552272.class, Audio552272_PlaylistManager.class, "Audio 8", "Audio552272/playlist_7",
                "Bell A | 587 Hz", "Bell B | 698 Hz", "Bell C | From a list", "bell_d.wav | From a list");
    }

    /** The track info shows the artist and year tags (through Audio552272_TrackMetadataCallback). */
    @Test
    public void theTrackInfoShowsTheArtistAndYearTags() throws Exception {
        // Row 1 is Bell B, asset bell_b.wav; its description, 698 Hz, comes from the row text.
        showTrackInfo(1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertTrue(((Audio552272) screen.activity).showingTrackInfo);
        assertEquals("Bell B", dialogText(R.id.title_text));
        assertEquals("Bell Ringers", dialogText(R.id.artist_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("698 Hz", dialogText(R.id.description_text));
        assertHidden(R.id.album_heading);
    }

    /**
     * Track info of a live stream comes from its server through
     * Audio552272_TrackDownloadListener; a stream whose server gave no stream is remembered and not
     * asked again; an asset that cannot be opened shows the item through
     * Audio552272_TrackInfoRunnable. The list is one the screen saved earlier, read back by LOAD.
     */
    @Test
    public void trackInfoOfStreamsAndOfAMissingAsset() throws Exception {
        AudioScreens.Streams server = new AudioScreens.Streams("Bell Radio", 64);
        AudioScreens saved = startWithSavedList(
                new AudioItem("Lost bell", "lost.wav", "Gone", AudioItem.TrackType.ASSET),
                new AudioItem("Radio", server.base + "/live", null, AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Bad radio", server.base + "/page", null, AudioItem.TrackType.LIVE_STREAM));
        Audio552272 activity = (Audio552272) saved.activity;
        // Read back by LOAD, the list is saved again without an expansion.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", saved.managerActions().toString());

        saved.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        // The list's title and the station's name are joined by a blank line.
        assertEquals("Radio\n\nBell Radio", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n"));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        saved.closeTrackInfo();

        saved.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        // Waits until the screen has recorded the /page URL in lastBadHtml and then until the info
        // dialog is up.
        Broadcasts.waitFor(() -> (server.base + "/page").equals(activity.lastBadHtml));
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        saved.closeTrackInfo();
        // Asked again, the remembered stream shows the list's own info with no stream text, and
        // the server's log holds /page only once.
        saved.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Bad radio", dialogText(R.id.title_text));
        assertHidden(R.id.shoutcast_text);
        assertEquals("the bad stream was asked once", 1, Collections.frequency(server.asked, "/page"));
        saved.closeTrackInfo();
        server.stop();

        // lost.wav cannot be opened, so the info shows at once with the item's own description,
        // Gone, and no artist line.
        saved.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(activity.showingTrackInfo);
        assertEquals("Lost bell", dialogText(R.id.title_text));
        assertEquals("Gone", dialogText(R.id.description_text));
        assertHidden(R.id.artist_text);
    }
}
