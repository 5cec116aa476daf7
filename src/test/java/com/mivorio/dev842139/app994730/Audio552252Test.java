/*
 * Runs the shared audio-screen tests against the Audio552252 screen and its playlist manager, then
 * checks this screen's own track info: the description comes from the file's genre tag, and failed
 * look-ups of a saved list's stream or file end in a toast.
 */
package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static com.mivorio.dev842139.app994730.AudioScreens.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class Audio552252Test extends AudioScreenTest {
    public Audio552252Test() {
        // file() turns "Tone 1" into tone_1.wav in the folder, which is the asset that
        // showTrackInfo tags.
        super(Audio552252.class, Audio552252_PlaylistManager.class, "Audio 7", "Audio552252/playlist_6",
                "Tone 1 | 523 Hz", "Tone 2 | 784 Hz", "Tone 3 | From a list", "Tone 4 | From a list");
    }

    /** This screen's track-info description is the file's own (genre) tag. */
    @Test
    public void theTrackInfoDescriptionIsTheGenreTag() throws Exception {
        // No title tag is given, so the title comes from the row, while the description comes from
        // the genre tag and not from the row's 523 Hz.
        showTrackInfo(0, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker", MediaMetadataRetriever.METADATA_KEY_GENRE, "Sine");
        assertTrue(((Audio552252) screen.activity).showingTrackInfo);
        assertEquals("Tone 1", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("Sine", dialogText(R.id.description_text));
        assertHidden(R.id.album_heading);
    }

    /**
     * This screen's own track-info rules: a stream's status shows under its title; a stream whose
     * lookup failed gives a toast and is not asked again; unreadable tags give a toast.
     */
    @Test
    public void streamInfoAndFailedLookupsOfASavedList() throws Exception {
        AudioScreens.Streams server = new AudioScreens.Streams("Test Radio", 64);
        AudioScreens saved = startWithSavedList(
                new AudioItem("Radio", server.base + "/live", null, AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Gone", server.base + "/gone", null, AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Broken", "/broken.wav", null, AudioItem.TrackType.FILE));
        Audio552252 activity = (Audio552252) saved.activity;
        // A list read back by LOAD is saved again but not expanded.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", saved.managerActions().toString());

        saved.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        assertTrue(dialogText(R.id.title_text).endsWith("Test Radio"));
        // The test server answers for /live with its name and 64 kbps, and both show in the
        // shoutcast text.
        assertTrue(dialogText(R.id.shoutcast_text).contains("Stream is online"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
        saved.answerDialog(DialogInterface.BUTTON_POSITIVE);

        saved.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        // /gone gives no stream, so the look-up ends in a toast, the progress dialog 3 is removed
        // and showingTrackInfo stays false.
        Broadcasts.waitFor(() -> toast() != null);
        assertEquals("Unable to get track info", toast());
        assertNull("the progress dialog is removed", shadowOf(activity).getDialogById(3));
        assertFalse("the null result after the failure is dropped", activity.showingTrackInfo);
        // The second ask for the failed stream shows the item's info at once, and the server's log
        // shows /gone requested only once.
        saved.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        // Robolectric prepares a managed dialog only when it creates it, so the fields are read
        assertTrue(activity.showingTrackInfo);
        assertEquals("Gone", activity.trackInfoTitle);
        assertEquals("the stream is not asked again", 1, Collections.frequency(server.asked, "/gone"));
        saved.answerDialog(DialogInterface.BUTTON_POSITIVE);
        server.stop();

        // Clears the earlier toast, so the next wait sees only a new one.
        ShadowToast.reset();
        // Makes Robolectric's metadata retriever throw for /broken.wav, so reading its tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/broken.wav"), new IllegalArgumentException());
        saved.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> toast() != null);
        assertEquals("Unable to get track info", toast());
        assertFalse(activity.showingTrackInfo);
    }
}
