package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static com.mivorio.dev842139.app994730.AudioScreens.toast;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import org.junit.Test;

public class Audio552231Test extends AudioScreenTest {
    public Audio552231Test() {
        super(Audio552231.class, Audio552231_PlaylistManager.class, "Audio 3", "Audio552231/playlist_2",
                "Tone E | 494 Hz", "Tone F | 587 Hz", "Tone G | From a list", "tone_h.wav | From a list");
    }


    /**
     * Track info through the screen's own listeners: a live stream's status
     * (Audio552231_TrackDownloadListener), a stream that failed before shows without asking again,
     * a tone's tags (Audio552231_TrackMetadataCallback), an asset that cannot be
     * opened ends with a toast.
     */
    @Test
    public void trackInfoOfLiveStreamsAndTones() throws Exception {
        AudioScreens.Streams server = new AudioScreens.Streams("Test Radio", 96);
        // the list the screen saved last time, now with two live streams and a lost asset
        AudioScreens next = startWithSavedList(
                new AudioItem("Tone E", "tone_e.wav", "494 Hz", AudioItem.TrackType.ASSET),
                new AudioItem("Radio", server.base + "/live", "On air", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Page", server.base + "/page", "Not a stream", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Lost", "lost.wav", "Gone", AudioItem.TrackType.ASSET));
        Audio552231 activity = (Audio552231) next.activity;

        next.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        assertEquals("Radio\n\nTest Radio", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).matches("(?s)Stream is online\n.*Bitrate: 96 kbps"));
        assertEquals("On air", dialogText(R.id.description_text));
        assertHidden(R.id.artist_heading);
        next.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Robolectric prepares a managed dialog only when it creates it (Android does on every
        // show), so what the dialog shows next is read from the fields that onPrepareDialog shows.

        // a page that is no stream: its address is remembered, and the track's own info shows
        next.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        assertEquals(server.base + "/page", activity.lastBadHtml);
        next.answerDialog(DialogInterface.BUTTON_POSITIVE);
        server.stop();
        next.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertTrue("shown without asking the server again", activity.showingTrackInfo);
        assertNotNull(AudioScreens.dialog().findViewById(R.id.title_text));
        assertEquals("Page | | Not a stream", activity.trackInfoTitle + " |" + activity.trackInfoShoutcast + " | " + activity.trackInfoDescription);
        next.answerDialog(DialogInterface.BUTTON_POSITIVE);

        AudioScreens.tag(folder + "/tone_e.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        next.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        assertEquals("Tone E | Tone Maker | 494 Hz", activity.trackInfoTitle + " | " + activity.trackInfoArtist + " | " + activity.trackInfoDescription);
        next.answerDialog(DialogInterface.BUTTON_POSITIVE);

        next.pickFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Could not get the selected track", toast());
    }
}
