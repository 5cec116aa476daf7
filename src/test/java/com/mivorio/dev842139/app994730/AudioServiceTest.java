/*
 * Drives AudioService under Robolectric through its start-command intents, then checks the local
 * broadcasts, player state, foreground notification and audio-focus handling that follow. Every
 * test starts from the setup: the service is bound as the screens bind it and holds a three-track
 * list (asset, live stream, asset) with auto-play off. The Broadcasts receiver is a field, so it
 * is registered before any command and records each state, position, text, track and error
 * broadcast in order. Commands go through send, which delivers the intent and drains the main
 * looper before the assertions run. idleFor advances looper time so that the one-second fake
 * tracks complete.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import com.mivorio.dev842139.app994730.AudioItem.TrackType;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the broadcast actions. The receiver below filters on the full action names built
     * from it.
     */
    private static final String BROADCAST = "com.mivorio.dev842139.app994730.broadcast.";
    /**
     * Prefix of every extra key the service reads from intents and writes into its broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app994730.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
            BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsTheScreensDo() {
        // Each data source reports a 1000 ms duration and no preparation delay. getDuration
        // therefore returns 1000, and idling the looper past 1001 ms completes a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent("com.mivorio.dev842139.app994730.audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's serviceRef gives the service instance itself, so the tests call its methods
        // directly as well as sending intents.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(start.putExtra(EXTRA + "PLAYER_TYPE", 0))).serviceRef.get();
        playlist = new Playlist("com.mivorio.dev842139.app994730.Audio552227", "Audio552227/playlist_0", new ArrayList<>(Arrays.asList(
                new AudioItem("Tone A", "tone_a.wav", null, TrackType.ASSET),
                new AudioItem("Radio", "http://localhost/live", null, TrackType.LIVE_STREAM),
                new AudioItem("Tone B", "tone_b.wav", null, TrackType.ASSET))));
        service.setPlaylist(playlist);
        service.startIndex = 0;
        // With auto-play off, nothing plays until a PLAY command arrives.
        service.setAutoPlay(false);
    }

    private void send(String action, int index) {
        // Commands that need no track pass index -1. startCommand(0, 1) uses flags 0 and start id
        // 1, and the withIntent call replaces the intent used for creation.
        controller.withIntent(new Intent(action, null, context, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", index)).startCommand(0, 1);
        // Running the posted main-thread work makes the command's preparation and its broadcasts
        // complete before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesSeeksAndStops() throws IOException {
        // Index 2 is Tone B, so the state goes Preparing then Playing, and the now-playing text
        // names that track.
        send(service.getPlayAction(), 2);
        assertEquals("[Preparing, Playing]", broadcasts.extras(BROADCAST + "STATE_CHANGED", EXTRA + "STATE").toString());
        assertEquals("[Tone B]", broadcasts.extras(BROADCAST + "NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT").toString());
        // The data source is the asset opened from the playlist's folder joined with the item's
        // uri.
        assertEquals(DataSource.toDataSource(context.getAssets().openFd("Audio552227/playlist_0/tone_b.wav")),
                shadowOf(service.player.mediaPlayer).getDataSource());
        assertTrue(shadowOf(service.player.mediaPlayer).isReallyPlaying());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone B (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent points at the class named by the playlist id, which is
        // the screen that owns the list.
        assertEquals(playlist.id, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // After 300 ms of playback, pausing reports the position as 300 in a POSITION_CHANGED
        // broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("[300]", broadcasts.extras(BROADCAST + "POSITION_CHANGED", EXTRA + "SEEK_POSITION").toString());
        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying());
        // 700 lies inside the 1000 ms track, so the position reads back unchanged.
        service.seekTo(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, service.getCurrentPosition());
        assertEquals("[Preparing, Playing, Paused, Playing]", broadcasts.extras(BROADCAST + "STATE_CHANGED", EXTRA + "STATE").toString());

        // Stopping drops the current track and has the service stop itself.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completedTracksFollowTheRepeatModeAndSkipAndRewindMove() {
        // Index 1 is the live stream.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        // A seek on a stream sends no POSITION_CHANGED broadcast.
        service.seekTo(500);
        assertTrue("a live stream does not seek", broadcasts.extras(BROADCAST + "POSITION_CHANGED", EXTRA + "SEEK_POSITION").isEmpty());
        // The shadow also completes the stream after 1000 ms. With repeat off, the list moves on
        // to Tone B, and when Tone B ends at the last index playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals("Tone B", service.getNowPlayingText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue("the list ends", service.isStopped());

        // ALL_TRACKS wraps from index 2 back to 0, so Tone A plays next.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals("Tone A", service.getNowPlayingText());
        // ONE_TRACK makes the completed Tone A start again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals("Tone A", service.getNowPlayingText());
        // Skip and rewind are manual moves, so they change track even under ONE_TRACK: first from
        // 0 to 1, then back to 0.
        send(service.getSkipAction(), -1);
        assertEquals("Radio", service.getNowPlayingText());
        send(service.getRewindAction(), -1);
        assertEquals("Tone A", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsIsReportedAndSkippedUntilAllHaveFailed() {
        // The shadow now throws an IOException whenever this source is set, so every attempt to
        // play the stream fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/live"), new IOException("offline"));
        send(service.getPlayAction(), 1);
        // The failure is reported as an ERROR broadcast with the track title, and playback moves
        // on to the next track, Tone B.
        assertEquals("[Unable to play Radio]", broadcasts.extras(BROADCAST + "ERROR", EXTRA + "ERROR_MESSAGE").toString());
        assertEquals("Tone B", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // This list holds only two copies of the failing stream. Under ALL_TRACKS, the count of
        // three errors (one from above plus one per copy) shows that the service stops once every
        // track has failed, instead of looping forever.
        service.setPlaylist(new Playlist(null, "Audio552227/playlist_0", new ArrayList<>(Arrays.asList(playlist.getItem(1), playlist.getItem(1)))));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 0);
        assertEquals(3, broadcasts.extras(BROADCAST + "ERROR", EXTRA + "ERROR_MESSAGE").size());
        assertTrue(service.isStopped());
    }

    @Test
    public void losingAudioFocusPausesAndAShortLossResumes() {
        send(service.getPlayAction(), 0);
        // ShadowAudioManager keeps the last focus request, which holds the service's listener. The
        // test calls that listener directly to simulate focus changes.
        ShadowAudioManager.AudioFocusRequest request = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.audioFocusRequest.getFocusGain());
        // A transient loss pauses playback and the next gain resumes it. After a permanent loss, a
        // later gain leaves playback paused.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    /** A PLAY for a list the service does not hold has its manager load it, then plays. */
    @Test
    public void playForAListNotYetLoadedPlaysOnceItsManagerLoadsIt() throws IOException {
        // The list is written to a file so the manager can load it later.
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
        // Clearing the list makes the PLAY refer to a list the service does not hold.
        service.setPlaylist(null);
        Intent load = Audio552227_PlaylistManager.createLoadIntent(context, "saved.json");
        Intent play = new Intent("com.mivorio.dev842139.app994730.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // The test runs the manager by hand with the sent intent. Loading completes off the main
        // thread, so waitFor polls until the service is playing.
        Robolectric.buildService(Audio552227_PlaylistManager.class, sent).create().startCommand(0, 1);
        Broadcasts.waitFor(() -> service.isPlaying());
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(playlist.id, service.getPlaylist().id);
    }
}
