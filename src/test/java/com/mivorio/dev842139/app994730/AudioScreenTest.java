package com.mivorio.dev842139.app994730;

import static com.mivorio.dev842139.app994730.AudioScreens.dialogText;
import static com.mivorio.dev842139.app994730.AudioScreens.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The jobs every audio screen does alike, run through the screen its subclass gives: the list
 * through the playlist manager, the player controls, the modes, the options menu and the row menu's
 * sounds. Each subclass gives its screen's data and tests what its screen does otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {
    final Class<? extends Activity> type;
    final Class<? extends IntentService> manager;
    final String title;
    /** The asset folder of the screen's list. */
    final String folder;
    /** The texts of the rows of the expanded list. */
    final List<String> rows;
    final AudioScreens screen;

    AudioScreenTest(Class<? extends Activity> type, Class<? extends IntentService> manager, String title, String folder,
            String... rows) {
        this.type = type;
        this.manager = manager;
        this.title = title;
        this.folder = folder;
        this.rows = Arrays.asList(rows);
        screen = AudioScreens.start(type);
    }

    @After
    public void closeScreens() {
        AudioScreens.closeAll();
    }

    /** The title of a row's track. */
    String title(int row) {
        return rows.get(row).split(" \\| ")[0];
    }

    /** The file of a row's track: the test assets are named after their titles ("Tone A" is tone_a.wav). */
    String file(int row) {
        String name = title(row).toLowerCase(Locale.ROOT).replace(' ', '_');
        return name.endsWith(".wav") ? name : name + ".wav";
    }

    /** Tags the row's asset (key, value, …), asks the row menu for its track info and waits for the dialog. */
    void showTrackInfo(int row, Object... tags) throws IOException {
        AudioScreens.tag(folder + "/" + file(row), tags);
        screen.pickFromRowMenu(row, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> {
            Dialog dialog = AudioScreens.dialog();
            return dialog != null && dialog.findViewById(R.id.title_text) != null;
        });
    }

    static void assertHidden(int id) {
        assertEquals(View.GONE, AudioScreens.dialog().findViewById(id).getVisibility());
    }

    /** Closes the screen and starts it again on a saved list of these tracks, which LOAD reads back. */
    AudioScreens startWithSavedList(AudioItem... tracks) throws IOException {
        screen.close();
        new Playlist.PlaylistLoader(new Playlist(type.getName(), folder, Arrays.asList(tracks)))
                .save(screen.app, type.getSimpleName() + "_playlist.json");
        return AudioScreens.start(type);
    }

    /**
     * The list comes through the manager (LOAD, EXPAND, SAVE) and is read back on the next start,
     * where the launch extra plays its track once.
     */
    @Test
    public void theListIsExpandedSavedAndReadBackOnTheNextStart() {
        assertEquals(title, screen.activity.getTitle());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().toString());
        assertEquals(rows.toString(), screen.rows().toString());
        assertTrue(new File(screen.app.getFilesDir(), type.getSimpleName() + "_playlist.json").exists());
        screen.close();
        assertEquals("PLAYLIST_SAVED", screen.managerActions().get(3));

        AudioScreens next = AudioScreens.start(type, new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", next.managerActions().toString());
        assertEquals(rows.toString(), next.rows().toString());
        assertEquals("the launch extra plays its track", title(3), next.text(R.id.track_title));
        assertTrue(next.service.isPlaying());
        assertEquals(file(3), next.service.getCurrentItem().uri);
        // once only: a recreated screen (a rotation) does not play the launch track again
        next.pickOption(R.id.stop);
        next.controller.recreate();
        next.run();
        assertTrue(next.service.isStopped());
    }

    /** A tap plays the row's track; a tap on another row while one plays switches the track, the marked row and the times. */
    @Test
    public void tappingARowPlaysItsTrackAndAnotherRowSwitchesIt() {
        screen.tapRow(1);
        assertEquals(1, screen.lastStarted(AudioService.class).getIntExtra(AudioScreens.APP + "extra.TRACK_INDEX", -1));
        assertTrue(screen.service.isPlaying());
        assertEquals(title(1), screen.text(R.id.track_title));
        assertEquals("1:15", screen.text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", screen.text(R.id.time_current));
        assertTrue(screen.row(1).isSelected());

        screen.tapRow(2);
        assertEquals(2, screen.lastStarted(AudioService.class).getIntExtra(AudioScreens.APP + "extra.TRACK_INDEX", -1));
        assertEquals(title(2), screen.text(R.id.track_title));
        assertEquals(title(2), screen.service.getCurrentItem().title);
        assertEquals("1:15", screen.text(R.id.time_total));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertTrue(screen.row(2).isSelected());
        assertFalse(screen.row(1).isSelected());
    }

    /** Before playing the buttons move the list's cursor; play starts it; a paused track's time blinks; stop clears the controls. */
    @Test
    public void theControlsStepPlaySeekPauseWithABlinkingTimeAndStop() {
        screen.click(R.id.next);
        assertTrue("before playing, next moves the list's cursor", screen.row(1).isActivated());
        screen.click(R.id.next);
        screen.click(R.id.prev);
        assertTrue("and so does prev", screen.row(1).isActivated());
        screen.click(R.id.play);
        assertEquals(title(1), screen.text(R.id.track_title));
        assertEquals(View.GONE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.next);
        assertEquals(title(2), screen.text(R.id.track_title));
        screen.seek(R.id.seekbar, 61000);
        assertEquals(61000, screen.service.getCurrentPosition());
        assertEquals("1:01", screen.text(R.id.time_current));

        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.view(R.id.pause).getVisibility());
        View time = screen.view(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("the time blinks while paused", shown, time.getVisibility());
        screen.click(R.id.prev);
        assertEquals(title(1), screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.click(R.id.next);
        assertEquals(title(2), screen.text(R.id.track_title));

        screen.pickOption(R.id.stop);
        assertTrue("stopped, not paused", screen.service.isStopped());
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
    }

    /** Modes set in the menu or on the indicators show on both, reach the service and outlive the screen. */
    @Test
    public void shuffleAndRepeatModesShowAndAreKeptAcrossRestarts() {
        ImageView shuffle = screen.view(R.id.indicator_shuffle);
        ImageView repeat = screen.view(R.id.indicator_repeat);
        Object off = shuffle.getColorFilter();
        screen.pickOption(R.id.shuffle_mode_on);
        screen.pickOption(R.id.repeat_mode_all);
        assertNotEquals(off, shuffle.getColorFilter());
        assertNotEquals(off, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        screen.close();

        AudioScreens next = AudioScreens.start(type);
        shuffle = next.view(R.id.indicator_shuffle);
        repeat = next.view(R.id.indicator_repeat);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Menu menu = next.menu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        next.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        next.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        assertEquals(off, shuffle.getColorFilter());
        assertTrue(next.menu().findItem(R.id.repeat_mode_off).isChecked());
        next.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertNotEquals(off, shuffle.getColorFilter());
        next.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        next.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", toast());
        assertTrue(next.menu().findItem(R.id.shuffle_mode_on).isChecked());
        next.pickOption(R.id.shuffle_mode_off);
        next.pickOption(R.id.repeat_mode_single);
        assertEquals(off, shuffle.getColorFilter());
        next.close();

        AudioScreens last = AudioScreens.start(type);
        menu = last.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        repeat = last.view(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        last.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", toast());
    }

    /** Share names the list's track, or the service's while one plays; refresh expands again and the track plays on. */
    @Test
    public void goToCurrentTrackShareAndRefresh() {
        screen.pickOption(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        screen.pickOption(R.id.share);
        assertEquals("Listening to " + title(0), screen.shared());
        screen.tapRow(3);
        screen.pickOption(R.id.share);
        String shared = screen.shared();
        assertEquals("Listening to " + title(3), shared);
        assertEquals("Listening to " + screen.service.getNowPlayingText(), shared);

        MenuItem refresh = screen.menu().findItem(R.id.refresh);
        screen.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        screen.run();
        assertNull(refresh.getActionView());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().subList(3, 5).toString());
        assertEquals(rows.toString(), screen.rows().toString());
        assertTrue(screen.service.isPlaying());
        assertTrue(screen.row(3).isSelected());
    }

    /**
     * The row menu sets a track as a sound: no sound is set when write access, the storage rationale
     * or the storage request is refused; it is set once both are given, and at once while both are
     * held. Share names the row's track.
     */
    @Test
    public void theRowMenuSetsSoundsAndShares() {
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = Robolectric.buildContentProvider(
                SetRingtoneServiceTest.MediaStoreProvider.class).create("media").get();
        // notification: back from the write-settings screen without access, nothing more happens
        screen.allowWriteSettings(false);
        screen.pickFromRowMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        screen.answerActivity(Activity.RESULT_CANCELED, null);
        assertNull(AudioScreens.dialog());
        // alarm: the write-settings screen, then the storage rationale, then the request is denied
        screen.pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        screen.allowWriteSettings(true);
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals("package:" + screen.app.getPackageName(), screen.answerActivity(Activity.RESULT_OK, null).getDataString());
        assertEquals(screen.activity.getString(R.string.file_save_permission_request), dialogText(android.R.id.message));
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        screen.answerPermissions(false);
        // alarm again: the storage rationale is refused
        screen.pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.activity.getString(R.string.file_save_permission_request), dialogText(android.R.id.message));
        screen.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(screen.lastStarted(SetRingtoneService.class));

        // notification: storage is asked for without a rationale and granted, and SetRingtoneService sets the sound
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        screen.pickFromRowMenu(1, R.string.audio_context_menu_notification_sound);
        screen.answerPermissions(true);
        assertTrue(mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA).endsWith(file(1)));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // ringtone and alarm: both permissions are held, so the sound is set at once
        screen.pickFromRowMenu(2, R.string.audio_context_menu_ringtone);
        assertTrue(mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA).endsWith(file(2)));
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE));
        screen.pickFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));

        screen.pickFromRowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to " + title(2), screen.shared());
    }

    /** A CANCEL started while the manager still has the screen's refresh ends it with an error; the list stays. */
    @Test
    public void aCancelEndsTheManagersExpansion() {
        screen.activity.onOptionsItemSelected(screen.menu().findItem(R.id.refresh));
        screen.activity.startService(new Intent(AudioScreens.APP + type.getSimpleName() + ".PlaylistManager.action.CANCEL", null,
                screen.activity, manager));
        screen.run();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR]", screen.managerActions().toString());
        assertEquals("CANCELLED_EXPANDING", screen.manager.received.get(3).getStringExtra(AudioScreens.APP + "PlaylistManager.extra.STATUS"));
        assertEquals(rows.toString(), screen.rows().toString());
    }

    /** A screen left before the player service connects lets go of its binding all the same. */
    @Test
    public void aScreenLeftBeforeThePlayerConnectsUnbinds() {
        int bound = shadowOf(screen.app).getBoundServiceConnections().size();
        Robolectric.buildActivity(type).create().start().stop().destroy();
        assertEquals(bound, shadowOf(screen.app).getBoundServiceConnections().size());
    }

    /**
     * A rotation while a track's info is read: Android shows the progress dialog again as the new
     * screen starts, before its list is back (Robolectric keeps no managed dialogs, so the test
     * shows it). The screen goes on and the dialog closes.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void aRotationWhileTrackInfoIsReadKeepsTheScreen() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(AudioScreens.dialog() instanceof ProgressDialog);
        Bundle state = new Bundle();
        screen.controller.saveInstanceState(state);
        Activity rotated = Robolectric.buildActivity(type).create(state).get();
        rotated.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(rotated).getDialogById(3));
    }

    /**
     * Track info of live streams, read back from a saved list: the server's answer is shown; a
     * failed look-up shows the track's own info in place of the progress dialog; an answer that is
     * no stream is remembered (an HTTP error is not), so the next look-up of that
     * stream shows its info at once without asking the server again. A test of the screens whose
     * lookups keep only those answers calls it.
     */
    @SuppressWarnings("deprecation")
    void aStreamThatGaveNoStreamIsNotAskedAgain() throws Exception {
        AudioScreens.Streams server = new AudioScreens.Streams("Test Radio", 128);
        AudioScreens streams = startWithSavedList(
                new AudioItem("Radio", server.base + "/live", null, AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Page", server.base + "/page", "A page", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Gone", server.base + "/gone", null, AudioItem.TrackType.LIVE_STREAM));
        assertEquals("[Radio, Page | A page, Gone]", streams.rows().toString());

        streams.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> streams.<Boolean>field("showingTrackInfo"));
        assertEquals("Radio\n\nTest Radio", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n"));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("\nBitrate: 128 kbps"));
        streams.closeTrackInfo();

        streams.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> streams.<Boolean>field("showingTrackInfo"));
        assertNull("the progress dialog is removed", shadowOf(streams.activity).getDialogById(3));
        assertEquals("Gone", dialogText(R.id.title_text));
        assertHidden(R.id.shoutcast_text);
        assertNull(streams.field("lastBadHtml"));
        streams.closeTrackInfo();
        streams.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> streams.<Boolean>field("showingTrackInfo"));
        assertEquals(server.base + "/page", streams.field("lastBadHtml"));
        assertEquals("A page", dialogText(R.id.description_text));
        streams.closeTrackInfo();

        streams.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Page", dialogText(R.id.title_text));
        assertHidden(R.id.shoutcast_text);
        assertEquals("[/live, /gone, /page]", server.asked.toString());
    }
}
