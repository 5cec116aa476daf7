package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static com.mivorio.dev842139.app994730.AudioScreens.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio552230Test {
    private static final String ROWS = "[Tone E | 523 Hz, Tone F | 587 Hz, Tone G | From a list, tone_h.wav | From a list]";

    @After
    public void closeScreens() {
        AudioScreens.closeAll();
    }

    /**
     * First start: LOAD finds no file, so the screen asks for EXPAND, which saves; the launch extra
     * plays its track once the expanded list arrives. The next start reads the saved file.
     */
    @Test
    public void theExpandedListPlaysTheLaunchTrackAndIsReadBackOnTheNextStart() {
        AudioScreens screen = AudioScreens.start(Audio552230.class, new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals("Audio 2", screen.activity.getTitle());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().toString());
        assertEquals(ROWS, screen.rows().toString());
        assertTrue(screen.service.isPlaying());
        assertEquals("tone_h.wav", screen.service.getCurrentItem().uri);
        // once only: a recreated screen (a rotation) does not play it again
        screen.pickOption(R.id.stop);
        screen.controller.recreate();
        screen.run();
        assertTrue(screen.service.isStopped());
        assertTrue(new File(screen.app.getFilesDir(), "Audio552230_playlist.json").exists());
        screen.close();

        AudioScreens next = AudioScreens.start(Audio552230.class);
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", next.managerActions().toString());
        assertEquals(ROWS, next.rows().toString());
    }

    /** A tap on another row while one plays switches the track, the marked row and the times. */
    @Test
    public void tappingAnotherRowSwitchesTheTrack() {
        AudioScreens screen = AudioScreens.start(Audio552230.class);
        screen.tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals("0:04", screen.text(R.id.time_current));
        screen.tapRow(2);
        assertEquals("Tone G", screen.text(R.id.track_title));
        assertEquals("Tone G", screen.service.getCurrentItem().title);
        assertEquals("1:15", screen.text(R.id.time_total));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertTrue(screen.row(2).isSelected());
        assertFalse(screen.row(0).isSelected());
    }

    /** Play starts the list's current track; a paused track's time blinks; stop clears the controls. */
    @Test
    public void theControlsStepSeekPauseWithABlinkingTimeAndStop() {
        AudioScreens screen = AudioScreens.start(Audio552230.class);
        screen.click(R.id.next);
        screen.click(R.id.next);
        screen.click(R.id.prev);
        assertTrue("before playing, the buttons move the list's cursor", screen.row(1).isActivated());
        screen.click(R.id.play);
        assertEquals("Tone F", screen.text(R.id.track_title));
        screen.click(R.id.next);
        assertEquals("Tone G", screen.text(R.id.track_title));
        screen.seek(R.id.seekbar, 42000);
        assertEquals("0:42", screen.text(R.id.time_current));
        assertEquals(42000, screen.service.getCurrentPosition());

        screen.click(R.id.pause);
        assertEquals(View.GONE, screen.view(R.id.pause).getVisibility());
        View time = screen.view(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("the time blinks while paused", shown, time.getVisibility());
        screen.click(R.id.prev);
        assertEquals("Tone F", screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.pickOption(R.id.stop);
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        assertTrue("stopped, not paused", screen.service.isStopped());
    }

    /** Modes picked in the menu show on the indicators, reach the service and outlive the screen. */
    @Test
    public void shuffleAndRepeatFromTheMenuShowAndAreKeptAcrossRestarts() {
        AudioScreens screen = AudioScreens.start(Audio552230.class);
        ImageView shuffle = screen.view(R.id.indicator_shuffle);
        ImageView repeat = screen.view(R.id.indicator_repeat);
        Object inactive = shuffle.getColorFilter();
        screen.pickOption(R.id.shuffle_mode_on);
        screen.pickOption(R.id.repeat_mode_all);
        assertNotEquals(inactive, shuffle.getColorFilter());
        assertNotEquals(inactive, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        screen.close();

        AudioScreens next = AudioScreens.start(Audio552230.class);
        ImageView nextShuffle = next.view(R.id.indicator_shuffle);
        assertNotEquals(inactive, nextShuffle.getColorFilter());
        Menu menu = next.menu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        next.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        next.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(inactive, nextShuffle.getColorFilter());
        assertTrue(next.menu().findItem(R.id.repeat_mode_off).isChecked());
    }

    /** Share takes the service's text while a track plays; refresh expands again and the track plays on. */
    @Test
    public void goToCurrentTrackShareWhilePlayingAndRefresh() {
        AudioScreens screen = AudioScreens.start(Audio552230.class);
        screen.pickOption(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        screen.tapRow(1);
        screen.pickOption(R.id.share);
        assertEquals("Listening to " + screen.service.getNowPlayingText(), screen.shared());

        MenuItem refresh = screen.menu().findItem(R.id.refresh);
        screen.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        screen.run();
        assertNull(refresh.getActionView());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().subList(3, 5).toString());
        assertEquals(ROWS, screen.rows().toString());
        assertTrue(screen.service.isPlaying());
        assertTrue(screen.row(1).isSelected());
    }

    /**
     * The row menu: track info from the asset's tags; the sound flows end without a sound when
     * write access or the storage rationale is refused, and set it once both are given; share.
     */
    @Test
    public void theRowMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        AudioScreens screen = AudioScreens.start(Audio552230.class);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = screen.activity.getAssets().openFd("Audio552230/playlist_1/tone_f.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        screen.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> ((Audio552230) screen.activity).showingTrackInfo);
        assertEquals("Tone F", dialogText(R.id.title_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals(View.GONE, AudioScreens.dialog().findViewById(R.id.artist_heading).getVisibility());
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);

        SetRingtoneServiceTest.MediaStoreProvider mediaStore = Robolectric.buildContentProvider(
                SetRingtoneServiceTest.MediaStoreProvider.class).create("media").get();
        // notification: back from the write-settings screen without access, nothing more happens
        screen.allowWriteSettings(false);
        screen.pickFromRowMenu(0, R.string.audio_context_menu_notification_sound);
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        screen.answerActivity(Activity.RESULT_CANCELED, null);
        assertNull(AudioScreens.dialog());
        // alarm: the storage rationale is refused
        screen.allowWriteSettings(true);
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.activity.getString(R.string.file_save_permission_request), dialogText(android.R.id.message));
        screen.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(screen.lastStarted(SetRingtoneService.class));
        // ringtone: storage is asked for without a rationale and granted
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        screen.pickFromRowMenu(1, R.string.audio_context_menu_ringtone);
        screen.answerPermissions(true);
        assertTrue(mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA).endsWith("tone_f.wav"));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE));
        // alarm again: with both permissions held the sound is set at once
        screen.pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));

        screen.pickFromRowMenu(3, R.string.audio_context_menu_share);
        assertEquals("Listening to tone_h.wav", screen.shared());
    }

    /** Without a phone the row menu offers no ringtone. */
    @Test
    public void aDeviceWithoutAPhoneGetsNoRingtoneEntry() {
        AudioScreens screen = AudioScreens.start(Audio552230.class);
        TelephonyManager telephony = (TelephonyManager) screen.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.row(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the framework shows the context menu as a list dialog of its items
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        assertEquals(4, items.getCount());
        for (int i = 0; i < items.getCount(); i++) {
            assertNotEquals(screen.activity.getString(R.string.audio_context_menu_ringtone), items.getItem(i).toString());
        }
    }

    /** A CANCEL started while the manager still has the screen's refresh ends it with an error; the list stays. */
    @Test
    public void aCancelEndsTheManagersExpansion() {
        AudioScreens screen = AudioScreens.start(Audio552230.class);
        screen.activity.onOptionsItemSelected(screen.menu().findItem(R.id.refresh));
        screen.activity.startService(new Intent(AudioScreens.APP + "Audio552230.PlaylistManager.action.CANCEL", null,
                screen.activity, Audio552230_PlaylistManager.class));
        screen.run();
        assertEquals("ERROR", screen.managerActions().get(3));
        assertEquals(4, screen.managerActions().size());
        assertEquals("CANCELLED_EXPANDING", screen.manager.received.get(3).getStringExtra(AudioScreens.APP + "PlaylistManager.extra.STATUS"));
        assertEquals(ROWS, screen.rows().toString());
    }
}
