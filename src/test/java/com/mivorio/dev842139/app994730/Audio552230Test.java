/*
 * Tests two things on Audio552230: its track-info dialog for the second row with album and year
 * tags supplied, and its row menu on a device without telephony.
 */
package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Adapter;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class Audio552230Test extends AudioScreenTest {
    public Audio552230Test() {
        super(Audio552230.class, Audio552230_PlaylistManager.class, "Audio 2", "Audio552230/playlist_1",
                "Tone E | 523 Hz", "Tone F | 587 Hz", "Tone G | From a list", "tone_h.wav | From a list");
    }

    /** The track info shows the asset's album and year tags. */
    @Test
    public void theTrackInfoShowsTheAlbumAndYearTags() throws Exception {
        showTrackInfo(1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertTrue(((Audio552230) screen.activity).showingTrackInfo);
        assertEquals("Tone F", dialogText(R.id.title_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        // No artist tag is supplied, so the artist heading should stay hidden.
        assertHidden(R.id.artist_heading);
    }

    /** Without a phone the row menu offers no ringtone. */
    @Test
    public void aDeviceWithoutAPhoneGetsNoRingtoneEntry() {
        TelephonyManager telephony = (TelephonyManager) screen.app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE makes the device report no phone.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.row(0).performLongClick();
        // Runs the pending main-looper work so that the menu's dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the framework shows the context menu as a list dialog of its items
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        // Four entries are expected, and the loop checks that none of them is the ringtone entry.
        assertEquals(4, items.getCount());
        for (int i = 0; i < items.getCount(); i++) {
            assertNotEquals(screen.activity.getString(R.string.audio_context_menu_ringtone), items.getItem(i).toString());
        }
    }
}
