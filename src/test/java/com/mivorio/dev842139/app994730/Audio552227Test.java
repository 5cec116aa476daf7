package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static com.mivorio.dev842139.app994730.AudioScreens.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio552227Test {
    private final AudioScreens screen = AudioScreens.start(Audio552227.class);

    @After
    public void closeScreens() {
        AudioScreens.closeAll();
    }

    /** The list comes through the manager (LOAD, EXPAND, SAVE) and is read back on the next start. */
    @Test
    public void theListIsExpandedSavedAndReadBackOnTheNextStart() {
        assertEquals("Audio 1", screen.activity.getTitle());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().toString());
        assertEquals("[Tone A | 440 Hz, Tone B | 660 Hz, Tone C | From a list, tone_d.wav | From a list]", screen.rows().toString());
        screen.close();
        assertEquals("PLAYLIST_SAVED", screen.managerActions().get(3));

        AudioScreens next = AudioScreens.start(Audio552227.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", next.managerActions().toString());
        assertEquals(4, next.rows().size());
        assertEquals("the launch extra plays its track", "Tone C", next.text(R.id.track_title));
        // once only: a recreated screen (a rotation) does not play it again
        next.pickOption(R.id.stop);
        next.controller.recreate();
        next.run();
        assertTrue(next.service.isStopped());
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsShowIt() {
        screen.tapRow(1);
        assertEquals(1, screen.lastStarted(AudioService.class).getIntExtra(AudioScreens.APP + "extra.TRACK_INDEX", -1));
        assertTrue(screen.service.isPlaying());
        assertEquals("Tone B", screen.text(R.id.track_title));
        assertEquals("1:15", screen.text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", screen.text(R.id.time_current));
        assertTrue(screen.row(1).isSelected());
    }

    @Test
    public void theControlsPlayPauseStopMoveAndSeek() {
        screen.click(R.id.next);
        assertTrue("before playing, next moves the list's cursor", screen.row(1).isActivated());
        screen.click(R.id.play);
        assertEquals("Tone B", screen.text(R.id.track_title));
        assertEquals(View.GONE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.next);
        assertEquals("Tone C", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("Tone B", screen.text(R.id.track_title));
        screen.seek(R.id.seekbar, 61000);
        assertEquals(61000, screen.service.getCurrentPosition());
        assertEquals("1:01", screen.text(R.id.time_current));
        screen.pickOption(R.id.stop);
        assertTrue(screen.service.isStopped());
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesShowAndAreKeptAcrossRestarts() {
        ImageView shuffle = screen.view(R.id.indicator_shuffle);
        Object off = shuffle.getColorFilter();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertNotEquals(off, shuffle.getColorFilter());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", toast());
        assertTrue(screen.menu().findItem(R.id.shuffle_mode_on).isChecked());
        screen.pickOption(R.id.shuffle_mode_off);
        screen.pickOption(R.id.repeat_mode_single);
        assertEquals(off, shuffle.getColorFilter());
        screen.close();

        AudioScreens next = AudioScreens.start(Audio552227.class);
        Menu menu = next.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        ImageView repeat = next.view(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        next.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", toast());
    }

    @Test
    public void goToCurrentTrackShareAndRefresh() {
        screen.pickOption(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        screen.pickOption(R.id.share);
        assertEquals("Listening to Tone A", screen.shared());
        screen.tapRow(3);
        screen.pickOption(R.id.share);
        assertEquals("Listening to tone_d.wav", screen.shared());

        MenuItem refresh = screen.menu().findItem(R.id.refresh);
        screen.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        screen.run();
        assertNull(refresh.getActionView());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().subList(3, 5).toString());
        assertEquals(4, screen.rows().size());
    }

    /** The row's context menu: track info, set as sound through both permission flows, share. */
    @Test
    public void theRowMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = screen.activity.getAssets().openFd("Audio552227/playlist_0/tone_a.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        screen.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> ((Audio552227) screen.activity).trackInfoShowing);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("440 Hz", dialogText(R.id.description_text));
        assertEquals(View.GONE, AudioScreens.dialog().findViewById(R.id.album_heading).getVisibility());
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // alarm: the write-settings screen, then the storage rationale, then the request is denied
        screen.allowWriteSettings(false);
        screen.pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        screen.allowWriteSettings(true);
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals("package:" + screen.app.getPackageName(), screen.answerActivity(Activity.RESULT_OK, null).getDataString());
        assertEquals(screen.activity.getString(R.string.file_save_permission_request), dialogText(android.R.id.message));
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        screen.answerPermissions(false);
        assertNull(screen.lastStarted(SetRingtoneService.class));

        // notification: the storage request is granted and SetRingtoneService sets the sound
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = Robolectric.buildContentProvider(
                SetRingtoneServiceTest.MediaStoreProvider.class).create("media").get();
        screen.pickFromRowMenu(1, R.string.audio_context_menu_notification_sound);
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        screen.answerPermissions(true);
        assertTrue(mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA).endsWith("tone_b.wav"));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // ringtone: both permissions are held, so the sound is set at once
        screen.pickFromRowMenu(0, R.string.audio_context_menu_ringtone);
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE));

        screen.pickFromRowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", screen.shared());
    }

    /** A CANCEL started while the manager still has the screen's EXPAND ends it with an error. */
    @Test
    public void aCancelEndsTheManagersExpansion() {
        screen.activity.onOptionsItemSelected(screen.menu().findItem(R.id.refresh));
        screen.activity.startService(new Intent(AudioScreens.APP + "Audio552227.PlaylistManager.action.CANCEL", null,
                screen.activity, Audio552227_PlaylistManager.class));
        screen.run();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR]", screen.managerActions().toString());
        assertEquals("CANCELLED_EXPANDING", screen.manager.received.get(3).getStringExtra(AudioScreens.APP + "PlaylistManager.extra.STATUS"));
    }
}
