/*
 * Keeps at most one MediaPlayer at a time, wrapped in Player, and moves a state field through
 * Stopped, Preparing, Playing and Paused. playItem releases the old player and builds a new one
 * that prepares asynchronously; onPrepared, onCompletion and onError then decide what comes next.
 * Every state change is copied onto the current Playlist and broadcast, and the foreground
 * notification is rebuilt whenever playback starts or pauses. Audio focus is sought before each
 * play request and given up on stop, while AudioFocusHelper pauses and later resumes on focus
 * changes. A static instance lets the playlist managers hand loaded lists back on the main thread,
 * where a PLAY that was waiting for that list is carried out.
 */
package com.mivorio.dev842139.app994730;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;
import java.util.Collections;


/**
 * Plays the bound screen's playlist with MediaPlayer: assets of the playlist folder, files and
 * URLs. The screens bind it (action START), hand it their list with setPlaylist and start it with
 * the PLAY, PAUSE, STOP, SKIP (next) and REWIND (previous) actions. It reports to them by local
 * broadcasts (category DEFAULT), holds audio focus while it plays and shows a notification then.
 * SoundboardService overrides its hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Its name is what STATE_CHANGED carries in STATE, and setState also copies the value onto the
     * playlist.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Tracked here rather than queried each time: tryToGetAudioFocus and giveUpAudioFocus call
     * AudioManager only when this says the opposite, and startPlayer pauses instead of starting
     * while it is NO_FOCUS.
     */
    enum AudioFocus { FOCUSED, NO_FOCUS }

    /**
     * Action, extra and broadcast names are built from these prefixes, so screens must use these
     * same constants to match them.
     */
    private static final String ACTION = "com.mivorio.dev842139.app994730.audio.action.";
    private static final String EXTRA = "com.mivorio.dev842139.app994730.extra.";
    private static final String BROADCAST = "com.mivorio.dev842139.app994730.broadcast.";
    static final String STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    static final String POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    static final String ERROR = BROADCAST + "ERROR";
    static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA + "TITLE";
    static final String EXTRA_STATE = EXTRA + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";
    /**
     * Set on a PAUSE so that a pause arriving while nothing plays does not stop and end the
     * service.
     */
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = EXTRA + "IGNORE_PAUSE_IF_STOPPED";
    /**
     * The channel is registered in onCreate, and updateNotification posts to it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /**
     * Starts as Stopped, so a pause request that does not ignore a stopped state ends the service,
     * and a stop only leaves the foreground.
     */
    PlaybackState state = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    /**
     * Created in onCreate because its AudioManager field needs the service's context.
     */
    AudioFocusHelper audioFocusHelper;
    /**
     * null whenever no track is loaded: releasePlayer sets it so, and a Player constructor that
     * throws leaves it so.
     */
    Player player;
    /** Tracks that failed one after another; playing gives up when all have failed. */
    public int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Taken from PLAYER_TYPE on every bind and start command, keeping the old value when the extra
     * is absent, and sent back in each STATE_CHANGED.
     */
    private int playerType;
    /**
     * Built once by getAudioFocusRequest, so the same object is used both to request focus and to
     * abandon it.
     */
    private AudioFocusRequest playbackFocusRequest;
    /**
     * True only after a transient focus loss paused a playing track; the next focus gain resumes
     * that track and then clears this.
     */
    private boolean pausedForFocusLoss;
    /** A PLAY for a list not yet here: played when its manager has loaded it. */
    private boolean autoPlay;
    /**
     * The id and track index of the list a deferred PLAY waits for; playAwaited compares each
     * loaded list's id with this id.
     */
    private String awaitedPlaylistId;
    private int awaitedIndex;

    /**
     * Registering the channel with IMPORTANCE_LOW keeps the playback notification silent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This is the field the runnable posted by onPlaylistLoaded reads to reach the service.
        instance = this;
        audioFocusHelper = new AudioFocusHelper();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        // Releases the player before giving up focus, then clears instance only if it still points
        // here, so a newer service is not cut off.
        releasePlayer();
        giveUpAudioFocus();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this START_STICKY service after killing it,
        // so nothing is played in that case.
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Actions are compared through the getters, so a subclass that overrides them answers
            // to its own action names.
            if (getPlayAction().equals(action)) {
                processPlayRequest(intent);
            } else if (getPauseAction().equals(action)) {
                processPauseRequest(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getSkipAction().equals(action)) {
                processSkipRequest();
            } else if (getRewindAction().equals(action)) {
                processRewindRequest();
            }
        }
        return getStartMode();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /**
     * startForeground always uses this id, so repeated updateNotification calls replace one
     * notification rather than add new ones.
     */
    int getNotificationId() {
        return 2;
    }

    /**
     * START_STICKY has the system recreate the service after it is killed and call onStartCommand
     * with a null intent.
     */
    int getStartMode() {
        return START_STICKY;
    }

    /**
     * Plays TRACK_INDEX (else the current track) of the playlist; the track already playing goes
     * on and a paused one resumes. With PLAYLIST_ID of a list that is not here and a
     * PLAYLIST_LOAD_INTENT, it has that list's manager load it and plays once it arrives.
     */
    void processPlayRequest(Intent intent) {
        // -1 means no index was given, and the playlist's current index is used below.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Defers only when the named list differs from the one held; a PLAY for the held list, or
        // one without a load intent, goes on at once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            try {
                // The manager reached through this PendingIntent later calls onPlaylistLoaded,
                // which finishes the request in playAwaited.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent means no list will arrive, so the wait is dropped.
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // An index the playlist has no item for ends the request without touching playback.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Focus is sought before the checks below; if it is denied, resume and onPrepared leave
        // the track paused.
        tryToGetAudioFocus();
        // Same uri and type with a loaded player: a playing track goes on and a paused one
        // resumes. While the track is still Preparing, hasTrack is false, so it is started again
        // from the beginning.
        if (item.matches(currentItem) && hasTrack()) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playItem(item);
    }

    /** Pauses playback; a pause that finds playback stopped ends the service unless told to ignore it. */
    void processPauseRequest(boolean ignoreIfStopped) {
        // Only a playing track pauses; Preparing and Paused are left as they are.
        if (state == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            setState(PlaybackState.Paused);
            // The notification loses its playing marker but stays, keeping the service in the
            // foreground while paused.
            updateNotification(getNowPlayingText());
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped && !ignoreIfStopped) {
            processStopRequest();
        }
    }

    void processPauseIfPlayingRequest() {
        if (state == PlaybackState.Playing) {
            processPauseRequest(true);
        }
    }

    /**
     * Only a paused service takes the play request, so a stopped or preparing one is left alone.
     */
    void processPlayIfPausedRequest(Intent intent) {
        if (state == PlaybackState.Paused) {
            processPlayRequest(intent);
        }
    }

    void processSkipRequest() {
        // When Playlist.advance returns false, playback is left as it is.
        if (playlist != null && playlist.advance(Playlist.TrackAdvanceReason.MANUAL)) {
            tryToGetAudioFocus();
            playItem(playlist.getCurrentItem());
        }
    }

    void processRewindRequest() {
        // An empty list is skipped because there would be no current item to play.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            tryToGetAudioFocus();
            playItem(playlist.getCurrentItem());
        }
    }

    void processStopRequest() {
        // A service that is already stopped skips the teardown but still leaves the foreground and
        // stops itself.
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            giveUpAudioFocus();
            onPlaybackStopped();
        }
        // true removes the notification as well.
        stopForeground(true);
        stopSelf();
    }

    /** Plays the URL in the intent's data (title in TITLE) as a list of its own. */
    void processUrlRequest(Intent intent) {
        String uri = intent.getDataString();
        // With a null type name, TrackType.of works from the address: a :// address not starting
        // with file: becomes REMOTE, a path starting with / or file: becomes FILE, and anything
        // else becomes ASSET.
        AudioItem item = new AudioItem(intent.getStringExtra(EXTRA_TITLE), uri, null, AudioItem.TrackType.of(null, uri));
        // The single-item list has no id, so updateNotification attaches no screen to the
        // notification.
        setPlaylist(new Playlist(null, null, Collections.singletonList(item)));
        tryToGetAudioFocus();
        playItem(item);
    }

    private void playItem(AudioItem item) {
        // Releasing first broadcasts an empty now-playing text, which onPlaybackStarted then
        // replaces with the new track's text.
        releasePlayer();
        currentItem = item;
        // Preparing makes hasTrack false until onPrepared, so the position and duration read -1 in
        // the meantime.
        setState(PlaybackState.Preparing);
        onPlaybackStarted();
        try {
            // Preparation runs asynchronously: success arrives at onPrepared and failure at
            // onError.
            player = new Player(item);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A constructor failure takes the same path as a player error, so the next track is
            // tried; player stays null because the assignment never happened.
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A track that prepared ends the run of failures counted by startIndex.
        startIndex = 0;
        resume();
    }

    private void resume() {
        // The state is set to Playing before startPlayer, which may turn it straight to Paused
        // when focus is missing, so two STATE_CHANGED broadcasts go out.
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Starts the prepared player while the service holds audio focus; without it, pauses. */
    void startPlayer() {
        // A pause caused here leaves pausedForFocusLoss false, so a later focus gain does not
        // resume this track.
        if (audioFocus == AudioFocus.FOCUSED) {
            player.mediaPlayer.start();
        } else {
            setState(PlaybackState.Paused);
            updateNotification(getNowPlayingText());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance reports no next track, the service stops and ends itself.
        if (playlist != null && playlist.advance(Playlist.TrackAdvanceReason.TRACK_COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            processStopRequest();
        }
    }

    /** Reports the failed track and goes on with the next one until every track has failed. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Intent error = new Intent(ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, getNowPlayingText()));
        broadcast(error);
        // startIndex counts failures in a row: with 3 tracks that each fail in turn it goes to 1,
        // then 2, then 3, which is not below size 3, so it resets to 0 and playback stops.
        startIndex++;
        if (playlist != null && startIndex < playlist.size() && playlist.advance(Playlist.TrackAdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        } else {
            startIndex = 0;
            processStopRequest();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            // The player is released before the field is cleared, so onPlaybackReleased runs with
            // no player left.
            player.mediaPlayer.release();
            player = null;
            onPlaybackReleased();
        }
    }

    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied onto the list so that code holding only the Playlist can read the playback
            // state.
            playlist.playbackState = newState;
        }
        updateStatus(newState.name());
    }

    /** Shows the playback notification with the text and keeps the service in the foreground. */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // Without a playlist id the notification has no tap action.
        if (playlist != null && playlist.id != null) {
            // The playlist id is the class name of the screen that owns the list.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        Notification notification = builder.build();
        startForeground(getNotificationId(), notification);
    }

    // Hooks that report to the screens; SoundboardService, which has no screen, silences them.

    /** Sends STATE_CHANGED with the state's name. */
    protected void updateStatus(String stateName) {
        // The state name is paired with playerType so that a receiver can tell which kind of
        // player sent it.
        Intent changed = new Intent(STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, stateName);
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(changed);
    }

    /** Sends POSITION_CHANGED with the value under the extra. */
    protected void updateMetadata(String extra, long value) {
        Intent changed = new Intent(POSITION_CHANGED);
        // Sent as an int, so receivers read it with getIntExtra.
        changed.putExtra(extra, (int) value);
        broadcast(changed);
    }

    /** A new track is being prepared. */
    protected void onPlaybackStarted() {
        broadcast(new Intent(TRACK_CHANGED));
        broadcastNowPlayingText(getNowPlayingText());
    }

    protected void onPlaybackPaused() {
        // Reports the position at which playback paused; a stop reports 0.
        updateMetadata(EXTRA_SEEK_POSITION, getCurrentPosition());
    }

    protected void onPlaybackStopped() {
        updateMetadata(EXTRA_SEEK_POSITION, 0);
    }

    /** The player is gone, so nothing is loaded any more. */
    protected void onPlaybackReleased() {
        broadcastNowPlayingText("");
    }

    private void broadcastNowPlayingText(String text) {
        Intent changed = new Intent(NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // With a category on the intent, a receiver's IntentFilter matches only if it also lists
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built lazily because audioFocusHelper exists only after onCreate; the cached object is
        // also what abandonAudioFocusRequest needs in order to drop the same request.
        if (playbackFocusRequest == null) {
            playbackFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return playbackFocusRequest;
    }

    void tryToGetAudioFocus() {
        // A denied request leaves the state at NO_FOCUS; the caller still goes on, and startPlayer
        // then keeps the track paused.
        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper.requestFocusWith(getAudioFocusRequest())) {
            audioFocus = AudioFocus.FOCUSED;
        }
    }

    void giveUpAudioFocus() {
        // If abandoning focus is not granted, the field stays FOCUSED.
        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper.abandonFocusWith(getAudioFocusRequest())) {
            audioFocus = AudioFocus.NO_FOCUS;
        }
    }

    /** Called by the playlist managers on their worker threads when they have loaded a list. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Managers call this from worker threads, so the work is posted to the main looper and
        // playAwaited runs on the main thread instead.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read only when the runnable runs; if the service has been destroyed
                // by then, the list is dropped.
                AudioService service = instance;
                if (service != null) {
                    service.playAwaited(loaded);
                }
            }
        });
    }

    /** Called by the playlist managers with the list they have expanded. */
    public static void onPlaylistExpanded(Playlist expanded) {
        // An expanded list takes the same path, so it plays only if a PLAY was waiting for its id.
        onPlaylistLoaded(expanded);
    }

    /** Plays the track that a PLAY asked for before its list was here. */
    private void playAwaited(Playlist loaded) {
        // Every check must pass; an invalid index or a different id leaves the wait pending for a
        // later list.
        if (autoPlay && loaded != null && awaitedPlaylistId.equals(loaded.id) && loaded.isValidIndex(awaitedIndex)) {
            autoPlay = false;
            // The list is taken over only when it was awaited, so a list loaded for another screen
            // does not replace the one being played.
            setPlaylist(loaded);
            loaded.setCurrentIndex(awaitedIndex);
            tryToGetAudioFocus();
            playItem(loaded.getCurrentItem());
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false drops a PLAY still waiting for its list. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded (playing or paused), so it has a duration and position. */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** ms, or -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.mediaPlayer.getDuration() : -1;
    }

    /** ms, or -1 without a track. */
    public int getCurrentPosition() {
        return hasTrack() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Live streams report no seek support, so a seek during one is ignored, as is any seek
        // without a loaded track.
        if (hasTrack() && player.supports(PlaybackStateCompat.ACTION_SEEK_TO)) {
            player.seekTo(ms);
            updateMetadata(EXTRA_SEEK_POSITION, ms);
        }
    }

    /** The title of the current track, else its address; "" without one. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty title falls back to the address, which may itself be null.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** A MediaPlayer preparing one track. */
    class Player {
        /**
         * A new one is created for each track, and releasePlayer releases it rather than reusing
         * it.
         */
        final MediaPlayer mediaPlayer = new MediaPlayer();
        private final boolean seekable;

        Player(AudioItem item) throws IOException {
            // Only live streams are treated as unseekable.
            seekable = !item.type.isLiveStream();
            mediaPlayer.setAudioAttributes(getAudioAttributes());
            mediaPlayer.setOnPreparedListener(AudioService.this);
            mediaPlayer.setOnCompletionListener(AudioService.this);
            mediaPlayer.setOnErrorListener(AudioService.this);
            if (item.isAsset()) {
                // Assets are resolved against the playlist's folder, so a playlist must be set;
                // the descriptor can be closed once setDataSource returns.
                try (AssetFileDescriptor file = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri))) {
                    mediaPlayer.setDataSource(file);
                }
            } else {
                // Files and remote tracks are opened by their address string.
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once, and onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        }

        boolean supports(long action) {
            return action == PlaybackStateCompat.ACTION_SEEK_TO && seekable;
        }

        void seekTo(int ms) {
            mediaPlayer.seekTo(ms);
        }
    }

    /** Audio focus through AudioManager; losing it pauses, a short loss resumes afterwards. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocusWith(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusWith(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int stream) {
            return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Any value other than AUDIOFOCUS_GAIN is handled as a loss, ducking included, so
            // playback pauses rather than lowering its volume.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.FOCUSED;
                // Resumes only what a transient loss paused; a track the user paused stays paused.
                if (pausedForFocusLoss && state == PlaybackState.Paused) {
                    resume();
                }
                pausedForFocusLoss = false;
            } else {
                audioFocus = AudioFocus.NO_FOCUS;
                if (state == PlaybackState.Playing) {
                    // A permanent loss leaves this false, so regaining focus later does not
                    // restart playback; a transient loss sets it to true.
                    pausedForFocusLoss = change != AudioManager.AUDIOFOCUS_LOSS;
                    // true keeps the service alive, since a stopped state would otherwise end it;
                    // the state is Playing here in any case.
                    processPauseRequest(true);
                }
            }
        }
    }
}
