/*
 * Runs the soundboard service under Robolectric by sending it start commands, each an intent whose
 * action is a shared prefix plus a command name, and idling the main looper after each so posted
 * work finishes before the asserts. Looper time drives playback time, so idling for a span moves
 * the shadow player's position by that much. The tests cover the playback commands, the foreground
 * notification, the audio focus request and what an unplugged-headphones broadcast does.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.mivorio.dev842139.app994730.soundboard.action.";
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void create() {
        // Every data source reports a 1000 ms length and no preparation delay, so a sound is ready
        // at once and positions up to 1000 can be reached.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    private void send(String action) {
        // Every command carries the same URL and the title "Bell", which is why the notification
        // text below reads "Bell (playing)".
        Intent intent = new Intent(ACTION + action, Uri.parse("http://localhost/bell.mp3"), context, SoundboardService.class);
        controller.withIntent(intent.putExtra("com.mivorio.dev842139.app994730.extra.TITLE", "Bell")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAUrlAndPlayingAgainStartsItOver() {
        // The last assertion needs this list to stay empty, so none of the commands below may send
        // the state-changed broadcast.
        Broadcasts screenReports = new Broadcasts("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED");
        send("URL");
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Bell (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        // 400 ms into playback, PLAY must start the sound over at 0 rather than carry on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send("PLAY");
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // Paused near 0, this resumes; 400 ms later the second PLAY_IF_PAUSED finds the sound
        // playing and must leave it alone, so the position reads 400, not 0.
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send("PLAY_IF_PAUSED");
        assertEquals(400, service.getCurrentPosition());
        send("PAUSE");
        // REWIND on a paused sound both resets it to 0 and plays it.
        send("REWIND");
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
        send("SKIP");
        assertTrue("a single sound has no next one", service.isPlaying());
        send("STOP");
        assertTrue(service.isStopped());
        assertTrue(screenReports.received.isEmpty());
    }

    @Test
    public void unpluggedHeadphonesPauseAndAreIgnoredWhenStopped() {
        // Sent before any sound is loaded, the broadcast must not make the service stop itself.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        send("URL");
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        send("STOP");
        // A fresh service that has run only onCreate, given PAUSE with no data URI, is expected to
        // stop itself.
        ServiceController<SoundboardService> idle = Robolectric.buildService(SoundboardService.class).create();
        idle.withIntent(new Intent(ACTION + "PAUSE", null, context, SoundboardService.class)).startCommand(0, 1);
        assertTrue("a pause sent to a stopped sound ends the service", shadowOf(idle.get()).isStoppedBySelf());
    }
}
