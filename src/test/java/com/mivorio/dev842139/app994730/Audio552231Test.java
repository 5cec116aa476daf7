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
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio552231Test {
    private final AudioScreens screen = AudioScreens.start(Audio552231.class);

    @After
    public void closeScreens() {
        AudioScreens.closeAll();
    }

    /** The list comes through the manager (LOAD, EXPAND, SAVE) and is read back on the next start. */
    @Test
    public void theListIsExpandedSavedAndReadBackOnTheNextStart() {
        assertEquals("Audio 3", screen.activity.getTitle());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().toString());
        assertEquals("[Tone E | 494 Hz, Tone F | 587 Hz, Tone G | From a list, tone_h.wav | From a list]", screen.rows().toString());
        screen.close();
        assertEquals("PLAYLIST_SAVED", screen.managerActions().get(3));

        AudioScreens next = AudioScreens.start(Audio552231.class, new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", next.managerActions().toString());
        assertEquals(4, next.rows().size());
        assertEquals("the launch extra plays its track", "tone_h.wav", next.text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsShowIt() {
        screen.tapRow(2);
        assertEquals(2, screen.lastStarted(AudioService.class).getIntExtra(AudioScreens.APP + "extra.TRACK_INDEX", -1));
        assertTrue(screen.service.isPlaying());
        assertEquals("Tone G", screen.text(R.id.track_title));
        assertEquals("1:15", screen.text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", screen.text(R.id.time_current));
        assertTrue(screen.row(2).isSelected());
    }

    @Test
    public void theControlsPlayPauseStopMoveAndSeek() {
        screen.click(R.id.next);
        assertTrue("before playing, next moves the list's cursor", screen.row(1).isActivated());
        screen.click(R.id.play);
        assertEquals("Tone F", screen.text(R.id.track_title));
        assertEquals(View.GONE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.prev);
        assertEquals("Tone E", screen.text(R.id.track_title));
        screen.click(R.id.next);
        assertEquals("Tone F", screen.text(R.id.track_title));
        screen.seek(R.id.seekbar, 42000);
        assertEquals(42000, screen.service.getCurrentPosition());
        assertEquals("0:42", screen.text(R.id.time_current));
        screen.pickOption(R.id.stop);
        assertTrue(screen.service.isStopped());
        assertEquals("No track", screen.text(R.id.track_title));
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
        screen.pickOption(R.id.repeat_mode_all);
        screen.close();

        AudioScreens next = AudioScreens.start(Audio552231.class);
        Menu menu = next.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        ImageView repeat = next.view(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        next.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        next.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
    }

    @Test
    public void goToCurrentTrackShareAndRefresh() {
        screen.pickOption(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        screen.tapRow(1);
        screen.pickOption(R.id.share);
        assertEquals("Listening to Tone F", screen.shared());

        MenuItem refresh = screen.menu().findItem(R.id.refresh);
        screen.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        screen.run();
        assertNull(refresh.getActionView());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().subList(3, 5).toString());
        assertEquals(4, screen.rows().size());
    }

    /**
     * Track info through the screen's own listeners: a live stream's status ($16), a stream that
     * failed before shows without asking again, a tone's tags ($17), an asset that cannot be
     * opened ends with a toast.
     */
    @Test
    public void trackInfoOfLiveStreamsAndTones() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Test Radio");
            exchange.getResponseHeaders().add("icy-br", "96");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the list the screen saved last time, now with two live streams and a lost asset
        screen.close();
        new Playlist.PlaylistLoader(new Playlist(Audio552231.class.getName(), "Audio552231/playlist_2", Arrays.asList(
                new AudioItem("Tone E", "tone_e.wav", "494 Hz", AudioItem.TrackType.ASSET),
                new AudioItem("Radio", base + "/live", "On air", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Page", base + "/page", "Not a stream", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("Lost", "lost.wav", "Gone", AudioItem.TrackType.ASSET))))
                .save(screen.app, "Audio552231_playlist.json");
        AudioScreens next = AudioScreens.start(Audio552231.class);
        Audio552231 activity = (Audio552231) next.activity;

        next.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        assertEquals("Radio\n\nTest Radio", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).matches("(?s)Stream is online\n.*Bitrate: 96 kbps"));
        assertEquals("On air", dialogText(R.id.description_text));
        assertEquals(View.GONE, AudioScreens.dialog().findViewById(R.id.artist_heading).getVisibility());
        next.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Robolectric prepares a managed dialog only when it creates it (Android does on every
        // show), so what the dialog shows next is read from the fields that onPrepareDialog shows.

        // a page that is no stream: its address is remembered, and the user stops waiting
        next.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.lastBadHtml != null);
        assertEquals(base + "/page", activity.lastBadHtml);
        AudioScreens.dialog().cancel();
        next.run();
        assertNull(AudioScreens.dialog());
        server.stop(0);
        next.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertTrue("shown without asking the server again", activity.showingTrackInfo);
        assertNotNull(AudioScreens.dialog().findViewById(R.id.title_text));
        assertEquals("Page | | Not a stream", activity.trackInfoTitle + " |" + activity.trackInfoShoutcast + " | " + activity.trackInfoDescription);
        next.answerDialog(DialogInterface.BUTTON_POSITIVE);

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = activity.getAssets().openFd("Audio552231/playlist_2/tone_e.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        next.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        assertEquals("Tone E | Tone Maker | 494 Hz", activity.trackInfoTitle + " | " + activity.trackInfoArtist + " | " + activity.trackInfoDescription);
        next.answerDialog(DialogInterface.BUTTON_POSITIVE);

        next.pickFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Could not get the selected track", toast());
    }

    /** The row's context menu sets a track as a sound through both permission flows, and shares it. */
    @Test
    public void theRowMenuSetsSoundsAndShares() {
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
        assertTrue(mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA).endsWith("tone_f.wav"));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // ringtone: both permissions are held, so the sound is set at once
        screen.pickFromRowMenu(2, R.string.audio_context_menu_ringtone);
        assertTrue(mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA).endsWith("tone_g.wav"));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE));

        screen.pickFromRowMenu(3, R.string.audio_context_menu_share);
        assertEquals("Listening to tone_h.wav", screen.shared());
    }

    /** A CANCEL started while the manager still has the screen's EXPAND ends it with an error. */
    @Test
    public void aCancelEndsTheManagersExpansion() {
        screen.activity.onOptionsItemSelected(screen.menu().findItem(R.id.refresh));
        screen.activity.startService(new Intent(AudioScreens.APP + "Audio552231.PlaylistManager.action.CANCEL", null,
                screen.activity, Audio552231_PlaylistManager.class));
        screen.run();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR]", screen.managerActions().toString());
        assertEquals("CANCELLED_EXPANDING", screen.manager.received.get(3).getStringExtra(AudioScreens.APP + "PlaylistManager.extra.STATUS"));
    }
}
