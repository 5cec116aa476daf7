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
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio552272Test {
    private final AudioScreens screen = AudioScreens.start(Audio552272.class);

    @After
    public void closeScreens() {
        AudioScreens.closeAll();
    }

    /** The list comes through the manager (LOAD, EXPAND, SAVE) and is read back on the next start. */
    @Test
    public void theListIsExpandedSavedAndReadBackOnTheNextStart() {
        assertEquals("Audio 8", screen.activity.getTitle());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().toString());
        assertEquals("[Bell A | 587 Hz, Bell B | 698 Hz, Bell C | From a list, bell_d.wav | From a list]", screen.rows().toString());
        screen.close();
        assertEquals("PLAYLIST_SAVED", screen.managerActions().get(3));

        AudioScreens next = AudioScreens.start(Audio552272.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", next.managerActions().toString());
        assertEquals(4, next.rows().size());
        assertEquals("the launch extra plays its track", "Bell C", next.text(R.id.track_title));
    }

    /** The launch extra plays its track once: a recreated screen (a rotation) does not play it again. */
    @Test
    public void theLaunchTrackIsNotPlayedAgainWhenTheScreenIsRecreated() {
        AudioScreens launched = AudioScreens.start(Audio552272.class, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Bell B", launched.text(R.id.track_title));
        launched.pickOption(R.id.stop);
        launched.controller.recreate();
        launched.run();
        assertTrue(launched.service.isStopped());
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsShowIt() {
        screen.tapRow(1);
        assertEquals(1, screen.lastStarted(AudioService.class).getIntExtra(AudioScreens.APP + "extra.TRACK_INDEX", -1));
        assertTrue(screen.service.isPlaying());
        assertEquals("Bell B", screen.text(R.id.track_title));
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
        assertEquals("Bell B", screen.text(R.id.track_title));
        assertEquals(View.GONE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.next);
        assertEquals("Bell C", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("Bell B", screen.text(R.id.track_title));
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

        AudioScreens next = AudioScreens.start(Audio552272.class);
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
        assertEquals("Listening to Bell A", screen.shared());
        screen.tapRow(3);
        screen.pickOption(R.id.share);
        assertEquals("Listening to bell_d.wav", screen.shared());

        MenuItem refresh = screen.menu().findItem(R.id.refresh);
        screen.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        screen.run();
        assertNull(refresh.getActionView());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().subList(3, 5).toString());
        assertEquals(4, screen.rows().size());
    }

    /** The row's context menu: track info (tags through $17), set as sound through both permission flows, share. */
    @Test
    public void theRowMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = screen.activity.getAssets().openFd("Audio552272/playlist_7/bell_b.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        screen.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> ((Audio552272) screen.activity).showingTrackInfo);
        assertEquals("Bell B", dialogText(R.id.title_text));
        assertEquals("Bell Ringers", dialogText(R.id.artist_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("698 Hz", dialogText(R.id.description_text));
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
        assertTrue(mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA).endsWith("bell_b.wav"));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // ringtone: both permissions are held, so the sound is set at once
        screen.pickFromRowMenu(0, R.string.audio_context_menu_ringtone);
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE));

        screen.pickFromRowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Bell C", screen.shared());
    }

    /**
     * Track info of a live stream comes from its server through $16; a stream whose server gave no
     * stream is remembered and not asked again; an asset that cannot be opened shows the item
     * through $18. The list is one the screen saved earlier, read back by LOAD.
     */
    @Test
    public void trackInfoOfStreamsAndOfAMissingAsset() throws Exception {
        AtomicInteger badAsked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/live", exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Bell Radio");
            exchange.getResponseHeaders().add("icy-br", "64");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            badAsked.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("hi".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        screen.close();
        try (OutputStream out = screen.app.openFileOutput("Audio552272_playlist.json", 0)) {
            out.write(("{\"id\":\"" + Audio552272.class.getName() + "\",\"name\":\"Audio552272/playlist_7\","
                    + "\"folder\":\"Audio552272/playlist_7\",\"tracks\":["
                    + "{\"title\":\"Lost bell\",\"uri\":\"lost.wav\",\"description\":\"Gone\",\"type\":\"ASSET\"},"
                    + "{\"title\":\"Radio\",\"uri\":\"" + base + "/live\",\"type\":\"LIVE_STREAM\"},"
                    + "{\"title\":\"Bad radio\",\"uri\":\"" + base + "/page\",\"type\":\"LIVE_STREAM\"}]}").getBytes("UTF-8"));
        }
        AudioScreens saved = AudioScreens.start(Audio552272.class);
        Audio552272 activity = (Audio552272) saved.activity;
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", saved.managerActions().toString());

        saved.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        assertEquals("Radio\n\nBell Radio", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n"));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        closeTrackInfo(saved);

        saved.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> (base + "/page").equals(activity.lastBadHtml));
        assertFalse(activity.showingTrackInfo);
        AudioScreens.dialog().cancel();
        saved.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Bad radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, AudioScreens.dialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("the bad stream was asked once", 1, badAsked.get());
        closeTrackInfo(saved);
        server.stop(0);

        saved.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(activity.showingTrackInfo);
        assertEquals("Lost bell", dialogText(R.id.title_text));
        assertEquals("Gone", dialogText(R.id.description_text));
        assertEquals(View.GONE, AudioScreens.dialog().findViewById(R.id.artist_text).getVisibility());
    }

    /**
     * Robolectric's showDialog prepares a managed dialog only when it creates it, where Android
     * prepares it on every show: the track-info dialog is dropped after use so that the next one
     * is prepared again.
     */
    @SuppressWarnings("deprecation")
    private static void closeTrackInfo(AudioScreens screen) {
        screen.answerDialog(DialogInterface.BUTTON_POSITIVE);
        screen.activity.removeDialog(2);
    }

    /** A CANCEL started while the manager still has the screen's EXPAND ends it with an error. */
    @Test
    public void aCancelEndsTheManagersExpansion() {
        screen.activity.onOptionsItemSelected(screen.menu().findItem(R.id.refresh));
        screen.activity.startService(new Intent(AudioScreens.APP + "Audio552272.PlaylistManager.action.CANCEL", null,
                screen.activity, Audio552272_PlaylistManager.class));
        screen.run();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR]", screen.managerActions().toString());
        assertEquals("CANCELLED_EXPANDING", screen.manager.received.get(3).getStringExtra(AudioScreens.APP + "PlaylistManager.extra.STATUS"));
    }
}
