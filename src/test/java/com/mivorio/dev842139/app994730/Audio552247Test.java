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
import android.os.AsyncTask;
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
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio552247Test {
    private final AudioScreens screen = AudioScreens.start(Audio552247.class);

    @After
    public void closeScreens() {
        AudioScreens.closeAll();
    }

    /** The list comes through the manager (LOAD, EXPAND, SAVE) and is read back on the next start. */
    @Test
    public void theListIsExpandedSavedAndReadBackOnTheNextStart() {
        assertEquals("Audio 6", screen.activity.getTitle());
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().toString());
        assertEquals("[Tone F4 | 349 Hz, Tone G4 | 392 Hz, Tone B4 | From a list, Tone A5 | From a list]", screen.rows().toString());
        screen.close();
        assertEquals("PLAYLIST_SAVED", screen.managerActions().get(3));

        AudioScreens next = AudioScreens.start(Audio552247.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", next.managerActions().toString());
        assertEquals(4, next.rows().size());
        assertEquals("the launch extra plays its track", "Tone B4", next.text(R.id.track_title));
        next.pickOption(R.id.stop);
        next.controller.recreate();
        next.run();
        assertTrue("a rotation does not play the launch track again", next.service.isStopped());
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsShowIt() {
        screen.tapRow(1);
        assertEquals(1, screen.lastStarted(AudioService.class).getIntExtra(AudioScreens.APP + "extra.TRACK_INDEX", -1));
        assertTrue(screen.service.isPlaying());
        assertEquals("Tone G4", screen.text(R.id.track_title));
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
        assertEquals("Tone G4", screen.text(R.id.track_title));
        assertEquals(View.GONE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        screen.click(R.id.next);
        assertEquals("Tone B4", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("Tone G4", screen.text(R.id.track_title));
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

        AudioScreens next = AudioScreens.start(Audio552247.class);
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
        assertEquals("Listening to Tone F4", screen.shared());
        screen.tapRow(3);
        screen.pickOption(R.id.share);
        assertEquals("Listening to Tone A5", screen.shared());

        MenuItem refresh = screen.menu().findItem(R.id.refresh);
        screen.activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        screen.run();
        assertNull(refresh.getActionView());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", screen.managerActions().subList(3, 5).toString());
        assertEquals(4, screen.rows().size());
    }

    /**
     * The row's context menu: track info through Audio552247$17 (the list's title stays over a title
     * tag; the other tags are shown), set as sound through both permission flows, share.
     */
    @Test
    public void theRowMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = screen.activity.getAssets().openFd("Audio552247/playlist_5/tone_f4.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Middle F");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        screen.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> ((Audio552247) screen.activity).showingTrackInfo);
        assertEquals("Tone F4", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("349 Hz", dialogText(R.id.description_text));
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
        assertTrue(mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA).endsWith("tone_g4.wav"));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // ringtone: both permissions are held, so the sound is set at once
        screen.pickFromRowMenu(0, R.string.audio_context_menu_ringtone);
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertNotNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE));

        screen.pickFromRowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone B4", screen.shared());
    }

    /**
     * Track info of live streams through Audio552247$16, read back from a saved list: the server's
     * answer is shown; an answer that is no stream is remembered (an HTTP error is not), so the next
     * look-up of that stream shows its info at once without asking the server again.
     */
    @Test
    public void streamInfoIsShownAndAStreamThatGaveNoStreamIsNotAskedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> asked = new CopyOnWriteArrayList<>();
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().equals("/live")) {
                exchange.getResponseHeaders().add("icy-name", "Test Radio");
                exchange.getResponseHeaders().add("icy-br", "128");
            }
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        screen.close();
        try (OutputStream out = screen.app.openFileOutput("Audio552247_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"" + Audio552247.class.getName() + "\",\"tracks\":["
                    + "{\"title\":\"Radio\",\"uri\":\"" + base + "/live\",\"type\":\"LIVE_STREAM\"},"
                    + "{\"title\":\"Page\",\"uri\":\"" + base + "/page\",\"description\":\"A page\",\"type\":\"LIVE_STREAM\"},"
                    + "{\"title\":\"Gone\",\"uri\":\"" + base + "/gone\",\"type\":\"LIVE_STREAM\"}]}").getBytes("UTF-8"));
        }
        AudioScreens streams = AudioScreens.start(Audio552247.class);
        Audio552247 activity = (Audio552247) streams.activity;
        assertEquals("[Radio, Page | A page, Gone]", streams.rows().toString());

        streams.pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.showingTrackInfo);
        assertEquals("Radio\n\nTest Radio", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n"));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("\nBitrate: 128 kbps"));
        streams.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Robolectric prepares a managed dialog only when it creates it
        activity.removeDialog(2);

        streams.pickFromRowMenu(2, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.trackInfoTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(activity.lastBadHtml);
        AudioScreens.dialog().cancel();
        streams.run();
        streams.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        Broadcasts.waitFor(() -> activity.lastBadHtml != null);
        assertEquals(base + "/page", activity.lastBadHtml);
        AudioScreens.dialog().cancel();
        streams.run();
        assertNull("cancelling the progress dialog closes it", AudioScreens.dialog());

        streams.pickFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Page", dialogText(R.id.title_text));
        assertEquals(View.GONE, AudioScreens.dialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("[/live, /gone, /page]", asked.toString());
        server.stop(0);
    }

    /** A CANCEL started while the manager still has the screen's EXPAND ends it with an error. */
    @Test
    public void aCancelEndsTheManagersExpansion() {
        screen.activity.onOptionsItemSelected(screen.menu().findItem(R.id.refresh));
        screen.activity.startService(new Intent(AudioScreens.APP + "Audio552247.PlaylistManager.action.CANCEL", null,
                screen.activity, Audio552247_PlaylistManager.class));
        screen.run();
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR]", screen.managerActions().toString());
        assertEquals("CANCELLED_EXPANDING", screen.manager.received.get(3).getStringExtra(AudioScreens.APP + "PlaylistManager.extra.STATUS"));
    }
}
