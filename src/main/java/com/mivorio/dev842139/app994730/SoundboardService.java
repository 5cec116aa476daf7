/*
 * Plays soundboard audio on top of AudioService by mapping each action string in an incoming
 * intent to one of the base class's process methods. A receiver registered for the becoming-noisy
 * broadcast builds a pause intent and passes it straight to onStartCommand, so headphone removal
 * uses the same dispatch path as any other command. Audio focus goes through an AudioFocusRequest
 * on API 26 and above and through the stream-based helper call below that, with the audioFocus
 * field changing only when the helper reports success. The action getters return the same strings
 * that onStartCommand matches.
 */
package com.mivorio.dev842139.app994730;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;

public class SoundboardService extends AudioService {
    /**
     * Built once and reused, so the request passed to abandonFocusWith is the same instance
     * earlier passed to requestFocusWith.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver =
            new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // Pause audio when headphones or another external audio output are disconnected
                    if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        // The intent is never sent through the system; it is handed directly to
                        // onStartCommand, so the component class on it plays no part in routing.
                        final Intent pauseIntent = new Intent("com.mivorio.dev842139.app994730.soundboard.action.PAUSE", null, context, AudioService.class);

                        // Ignore pause command if playback is stopped
                        pauseIntent.putExtra("com.mivorio.dev842139.app994730.extra.IGNORE_PAUSE_IF_STOPPED", true);

                        // Flags and startId are zero because the intent did not come from the
                        // system; the call runs on the thread that delivers the broadcast.
                        onStartCommand(pauseIntent, 0, 0);
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();

        // Any exception is ignored so that onCreate still finishes even if the receiver cannot be
        // registered.
        try {
            // Registered on the application context, so unregistration in onDestroy must use that
            // same context.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case and any other failure are ignored here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; START_NOT_STICKY tells the system not to recreate the service
        // after killing it.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app994730.soundboard.action.PLAY".equals(action)) {
                processPlayRequest(intent);
            } else if ("com.mivorio.dev842139.app994730.soundboard.action.PAUSE".equals(action)) {
                // Without the extra this defaults to false, so a pause intent from elsewhere
                // always pauses, even when playback is stopped.
                processPauseRequest(intent.getBooleanExtra("com.mivorio.dev842139.app994730.extra.IGNORE_PAUSE_IF_STOPPED", false));
            } else if ("com.mivorio.dev842139.app994730.soundboard.action.SKIP".equals(action)) {
                processSkipRequest();
            } else if ("com.mivorio.dev842139.app994730.soundboard.action.STOP".equals(action)) {
                processStopRequest();
            } else if ("com.mivorio.dev842139.app994730.soundboard.action.REWIND".equals(action)) {
                processRewindRequest();
            } else if ("com.mivorio.dev842139.app994730.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.mivorio.dev842139.app994730.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                processPauseIfPlayingRequest();
            } else if ("com.mivorio.dev842139.app994730.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * The metadata, status and playback-lifecycle hooks below take no action in this service.
     */
    @Override
    protected final void updateMetadata(String extra, long value) {

    }
    @Override
    protected final void updateStatus(String extra) {

    }
    @Override
    protected final void onPlaybackPaused() { }
    @Override
    protected final void onPlaybackStopped() { }
    @Override
    protected final void onPlaybackReleased() { }
    @Override
    protected final void onPlaybackStarted() { }

    @Override
    final int getNotificationId() {
        return 1;
    }
    @Override
    final int getStartMode() {
        return 2;
    }

    /**
     * Callers can build intents from these getters and have them dispatched by onStartCommand to
     * the matching process method.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev842139.app994730.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev842139.app994730.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev842139.app994730.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev842139.app994730.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev842139.app994730.soundboard.action.REWIND";
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // State becomes Playing before the notification is updated and the player started. If the
        // now-playing text is "Bell" and the string resource reads "playing", the notification
        // shows "Bell (playing)".
        setState(PlaybackState.Playing);

        int title = R.string.audio_notification_playing;
        updateNotification(getNowPlayingText() + " (" + getString(title) + ")");
        startPlayer();
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // AUDIOFOCUS_GAIN asks for focus of unknown length; accepting delayed gain lets the
            // system grant focus later, and pausing when ducked means the system does not lower
            // the volume itself but reports the change to the listener. In this file it is reached
            // only from the API 26+ branches.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioService.AudioFocus.FOCUSED && audioFocusHelper != null) {
                // If abandoning fails, the state stays FOCUSED, so a later call tries again.
                if (audioFocusHelper.abandonFocusWith(getAudioFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.NO_FOCUS;
                }
            }
        } else {
            if (audioFocus == AudioService.AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioService.AudioFocus.NO_FOCUS;
                }
            }
        }
    }

    @Override
    final void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing is requested when focus is already held or no helper exists; the state
            // becomes FOCUSED only when the helper reports success.
            if (audioFocus != AudioService.AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocusWith(getAudioFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.FOCUSED;
                }
            }
        } else {
            if (audioFocus != AudioService.AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioService.AudioFocus.FOCUSED;
                }
            }
        }
    }

    // Restarts the current sound from the beginning when it is played again
    @Override
    final void processPlayRequest(Intent intent) {
        if (state == PlaybackState.Playing) {
            // Seeking is skipped when there is no player or it does not advertise seek support;
            // the base class handles the play request in every case.
            if (player != null && player.supports(PlaybackStateCompat.ACTION_SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.processPlayRequest(intent);
    }
}
