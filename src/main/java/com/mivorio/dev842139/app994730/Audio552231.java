/*
 * Shows a fixed list of audio tracks and controls their playback through a bound AudioService,
 * keeping the on-screen player (seek bar, times, title, play/pause, shuffle and repeat indicators)
 * in step with the service. In onCreate the playlist is either built at once from resource arrays
 * or requested from Audio552231_PlaylistManager, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both and saves an expandable playlist. When the connection arrives, playerConnection
 * reconciles the activity's playlist with the service's, and AudioServiceReceiver plus a
 * one-second progress runnable keep the controls current. Each list row's context menu can set the
 * track as a system sound after the needed permission checks, share it, show its details through
 * two managed dialogs, or drive the download cache; repeat and shuffle modes are stored in shared
 * preferences.
 */
package com.mivorio.dev842139.app994730;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio552231 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {
    private static boolean sessionActive = true;
    /**
     * Shared across all instances; isParentReachable asks it whether the parent screen can be
     * reached under the "material" key.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Toolbar background color taken from onToolbarSwatchReady and painted behind the music
     * controls; it is only set when the swatch gives a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text written by setTrackTitle, kept even when the title view is missing. It is saved
     * and restored across recreation and compared with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; while it is null, most
     * playback actions do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Cache service reached through cacheConnection; while it is null, the cache actions in the
     * context menu fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog, then filled in
     * onPrepareDialog and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved on recreation and reapplied after the description
     * is laid out. showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts written by setTrackInfo, saved and restored by the instance-state methods,
     * and drawn by onPrepareDialog; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved as a parcelable, so after recreation
     * onPrepareDialog for the progress dialog (id 3) can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL for which no live-stream metadata query is made; isNewHtml compares against it. It is
     * volatile so that a write from another thread is seen here. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager instead of straight from resources;
     * onStop saves the playlist only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag.
     */
    private boolean expandPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item that shows a spinning progress bar while the playlist manager works; it is null
     * when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * show the progress bar once the item is there.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean refreshPending;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only then, and the value is saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be the same instance the service plays, since
     * onServiceConnected and the manager receiver swap in or hand over instances.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme id from ThemeResolver, looked up once in onCreate; the share actions use it to get the
     * app name for fallback text.
     */
    int appIconId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index kept while a
     * permission dialog or the settings screen is open; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one shown.
     */
    private Toast toast = null;
    /**
     * Color for active controls and its dimmer counterpart for inactive indicators; both start at
     * the same value until applyToolbarColors derives them from the theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound is set when the connection arrives and serviceBindRequested when bindService is
     * called. onStop unbinds if either is set, then clears both, so each bind gets one matching
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity, used to post dialog changes so they run after the current
     * callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * it is consumed by the first service connection or list refresh that can play it, then reset
     * to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Runs when AudioService binds. It picks up the service, redraws the player, and reconciles
     * the two playlists: the activity adopts the service's instance if it holds the same list, or
     * hands its own list over if the service has none. It then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to the service; get() may return null, which the null
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service already paused on this playlist starts the time display blinking, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist alternate = audioService.getPlaylist();
                if (alternate != null && alternate.size() != 0) {
                    if (playlist.isSameList(alternate)) {
                        // the service already plays this playlist, so switch to its instance
                        playlist = alternate;
                        // Reset the service's start index and turn auto-play off, so that the
                        // later play intent chooses the track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(alternate);
                        }
                    }
                } else {
                    // service playlist is empty, give it the current one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track from the launching intent takes precedence over expandPending; either
                // way, both pending markers are cleared so the start happens once. Example: with
                // autoPlayIndex 3, track 3 plays and autoPlayIndex becomes -1.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }
            // Refresh the indicators even without a playlist, using the saved or default modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the download cache. On connection it calls select and then mergeAndDelete with these
     * two file names, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio552231_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache request is tied to the lost connection.
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. startTimeBlink runs it
     * while paused, and resetTimeBlink stops it and makes the label visible again.
     */
    private TextBlinker blinkController = new TextBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips only when the label exists, so the first tick after a missing
                // label still shows the state it missed.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself after 1000
     * ms while the service is playing. When playback stops, or there is no seek bar or service,
     * the chain ends until refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item: its title, then artist, album and year in parentheses,
     * skipping any that are missing, then the URI for a remote item. A missing title uses the URI
     * alone. Example: title "Song", artist "A", no album, year "1999", remote URI U gives "Song
     * (A, 1999) U". That text is passed to the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;
            // Without a title the metadata is skipped and only the URI is used, even for a remote
            // item.
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                nowPlayingText = "";
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The list inside the parentheses has no trailing separator: a comma goes before
                // each part that follows one already written.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        // A null item formats the string with an empty text.
        return getString(R.string.listening_to, nowPlayingText);
    }

    // request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void handleSoundPermission(int requestCode, int itemId) {
        // Saved first so that the rationale dialog and onRequestPermissionsResult, which run
        // later, know which sound and track the request was for.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemId;

        // Without storage permission, the user sees the system prompt, or first the rationale
        // dialog when the platform says one should be shown. The request code passed on is the
        // sound type, so onRequestPermissionsResult can finish the job.
        if (ContextCompat.checkSelfPermission(Audio552231.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio552231.this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the saved field rather than the parameter because
                                        // the listener runs after this method has returned.
                                        ActivityCompat.requestPermissions(Audio552231.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                // The sound is set later, in onRequestPermissionsResult, if the user grants the
                // permission.
                return;
            }
            ActivityCompat.requestPermissions(Audio552231.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission already held: set the sound now and clear the pending request.
        switch (requestCode) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * StreamMetadata.empty() is compared by identity. Artist, album and year are always cleared here,
     * so onPrepareDialog hides those rows. The description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String newDescription;
        // StreamMetadata.empty() counts as no metadata, so a live stream skipped through
        // lastBadHtml shows only the item's title.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getTitle().length() > 0) {
                // Example: item title "Station" and stream title "Now" give "Station", two line
                // separators, then "Now".
                trackInfoTitle = item.title + newline + newline + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status is shown as online. The listener counts, peak, maximum and bitrate
            // follow, one per line.
            newDescription = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            newDescription = "";
        }
        trackInfoShoutcast = newDescription;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for a metadata fetch. It first clears the task and pending item so a later
     * save does not start the fetch again. Then, through the handler, it removes the progress
     * dialog (id 3), fills the fields, resets the scroll and shows the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value restore the shuffle icon in the inactive tint. SHUFFLE only
     * switches to the active tint and leaves the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity's playlist is shuffled first. The service's playlist is shuffled only when
     * hasSameOrder reports it differs from ours, or when there is no playlist of our own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is stored on the playlist before shuffling, so a shuffle happens only for
        // SHUFFLE. Switching back to SEQUENTIAL only changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService == null ? null : audioService.getPlaylist();
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back first. commit writes
                // synchronously, so the value is on disk before this returns.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the active tint, and
     * OFF uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist where they exist, redraws the indicator and
     * stores it under REPEAT_MODE. The menu items pass a null message, so only the toolbar button
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart through its "which" argument; a
     * back press or touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only when the service is playing this activity's own playlist; otherwise play
     * is shown, even if the service is playing a different list. The buttons are looked up lazily
     * and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * A null URL counts as not new, so no stream query is made for it.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * On Android M and later, changing a system sound needs the write-settings grant, which only
     * the system settings screen can give. Request code 50 brings the user back to
     * onActivityResult, which continues with the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemId;
        // a separate settings screen grants the permission, so ask the user first
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // Points the settings screen at this app's own package entry.
                                goToSettings.setData(Uri.parse("package:com.mivorio.dev842139.app994730"));
                                startActivityForResult(goToSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. If the service's list
     * does not match ours and is also a different list from newPlaylist, the method returns and
     * the service is left alone. Otherwise the current track is carried over and the playback
     * state copied before the hand-over. A service with no playlist gets newPlaylist directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Called before the comparisons below.
                Playlist.clearCompareCache();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in
                    // newPlaylist, first as an item and then by URI.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            index = newPlaylist.indexOf(currItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, for example -1, leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Reset the start index so the service does not resume from an earlier value.
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are dropped. The toast is created once and reused, so rapid changes
     * overwrite the text instead of queuing separate toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio552231.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. A color of -1 means none was given, so it is resolved from the
     * toolbar theme; if that theme attribute is missing, the previous activeColor is kept.
     * tintColor is the theme's inactive variant of activeColor, or activeColor itself when there
     * is no toolbar theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // no swatch color was given; take it from the toolbar style
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        tintColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        txt = findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when a mode is on.
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        txt = findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and, for a ringtone only, that the device has a phone. The first failed
     * check ends the method with a long toast. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the sound type, and reports back through the
     * SetRingtoneService broadcasts registered in onStart.
     */
    private void setAsSound(int iItem, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio552231.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio552231.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(iItem) ? playlist.getItem(iItem) : null;
        if (item == null) {
            Toast.makeText(Audio552231.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(Audio552231.this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio552231.this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(Audio552231.this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track by index. It moves the playlist cursor, hands the list to the service and
     * sends a play intent with the index. The intent goes through startService, so playback does
     * not depend on this activity's binding. Nothing happens without an adapter item or a
     * connected service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is indexed the same way as the playlist it was given.
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Audio552231.this, audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", index);
            startService(playTrackIntent);
            // Dropping the cached title view makes refreshPlayerUi write the new track's title,
            // because it rewrites the title whenever that field is null.
            trackTitleView = null;
            // After a disconnect the activity binds again with the same intent. The UI is then
            // redrawn by onServiceConnected, so it returns here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Only the ringtone, notification and alarm
     * types are valid; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * against no_track see the intended text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to expand the track list. The builder has only the key, modes and
     * owner; the track data goes as resource-array ids for the service to read. The service saves
     * the result to the playlist file after expanding, and answers with a PLAYLIST_EXPANDED or
     * ERROR broadcast. The progress indicator is shown meanwhile.
     */
    private void openPlaylistManager() {
        Intent intent = new Intent("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552231_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio552231/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Handed over through a static setter, not an intent extra.
        Audio552231_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552231_track_files);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552231_track_titles);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552231_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552231_track_types);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", "Audio552231_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the scroll position. With a playlist and a connected service, a pending auto-play
     * or expand start is carried out. Example: with autoPlayIndex 2 and the service stopped, track
     * 2 plays.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio552231.this, Audio552231.this, Audio552231.this,
                    playlist, R.layout.audio_list_row_audio552231));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist == null || audioService == null) {
            return;
        }
        boolean isPlaying;
        if (autoPlayIndex >= 0) {
            isPlaying = playlist.isSameList(audioService.getPlaylist());
            // && binds tighter than ||, so a track is started when isStopped() is true, or when the
            // service is paused and not on this playlist. A service paused on this same playlist
            // stays paused.
            if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                playTrackAt(autoPlayIndex);
            }
            // The auto-play index is used up even when the start is skipped, so a later refresh
            // does not start that track.
            autoPlayIndex = -1;
        } else if (expandPending) {
            isPlaying = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        expandPending = false;
    }

    /**
     * Named preferences for the modes, separate from the activity-private preferences that hold
     * the list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app994730.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. loadSavedRepeatMode returns null only when there is no preferences
     * object, and otherwise returns the stored value or OFF, so the playlist and service fallbacks
     * below apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value first, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first-visible index saved by saveListState, or to the top when none is
     * stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int playIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(playIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, together with
     * the playlist's playback state and current index. commit writes before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Core test for "the service is playing our list": every control that talks to the running
     * player checks it first.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no separate write-settings grant, so this is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, as on a device without
     * a cellular radio, hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the progress bar is shown now; otherwise progressPending asks
     * onCreateOptionsMenu to show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears both the shown action view and any pending request, so a menu created later does not
     * show the bar.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Redraws the player from the service. The seek bar is looked up again on each call because
     * onStop drops it. Only when the service plays our playlist is the bar enabled and set to the
     * track's duration and position, with the progress loop started if playing. In every other
     * case the controls go back to the "no track" state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it has not been drawn yet or still says
                    // no_track, so text set by a broadcast, such as an error, is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service still plays this list; changes
                // made by the code just move the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            // The list is redrawn in this branch only; the active branch returns earlier.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the current playlist to the manager to write to the playlist file; its PLAYLIST_SAVED
     * answer reaches PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.action.SAVE", null,
                this, Audio552231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", "Audio552231_playlist.json");
        Audio552231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Needs the label to exist. Stopping alone could leave the label hidden mid-blink, so it is
     * made visible again.
     */
    private void resetTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing at that index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row position;
     * onContextItemSelected reads both back. Sound entries appear only when enabled, and the
     * ringtone entry only on devices with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552231_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant is now present and a
     * request is still pending, the flow goes on to the storage-permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    handleSoundPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons. Play, pause and stop become service intents; prev and next go to
     * the service only when it plays our list, and otherwise just move the playlist's cursor. The
     * shuffle button toggles the mode, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Audio552231.this, audioService.getClass());
                // Starts from the playlist's current index, or from 0 when there is no playlist.
                playTrackIntent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playTrackIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
                startService(playTrackIntent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio552231.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio552231.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, Audio552231.this, audioService.getClass()));
            } else if (playlist != null) {
                // With no service playing this list, only the highlighted row moves; nothing
                // starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio552231.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, Audio552231.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio552231.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the row context menu, where the group id selects the action and the item id is the
     * row index. An item id of -1 and any unhandled group are passed to the superclass. Every
     * handled group returns true, even when its action does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int iItem = item.getItemId();
        if (iItem == -1) {
            return super.onContextItemSelected(item);
        }
        Intent sendIntent;
        switch (item.getGroupId()) {
            case 1:   // ringtone
                if (ringtoneEnabled) {
                    // A sound can be set only after the write-settings grant and then the storage
                    // permission; each step may pause the flow in a dialog and resume through a
                    // callback.
                    if (canWriteSettings()) {
                        handleSoundPermission(1, iItem);
                    } else {
                        requestWriteSettingsPermission(1, iItem);
                    }
                }
                break;
            case 2:   // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(2, iItem);
                    } else {
                        requestWriteSettingsPermission(2, iItem);
                    }
                }
                break;
            case 3:   // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(3, iItem);
                    } else {
                        requestWriteSettingsPermission(3, iItem);
                    }
                }
                break;
            case 4:   // share
                if (shareEnabled) {
                    sendIntent = null;
                    if (playlist == null) {
                        Toast.makeText(Audio552231.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(iItem);
                        if (audioItem == null) {
                            Toast.makeText(Audio552231.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            // Falls back to naming the app when the track text is empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ThemeResolver.getAppName(this, appIconId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:   // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(iItem);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // Only records the item and opens the progress dialog; onPrepareDialog
                        // starts the actual fetch.
                        showDialog(3);
                    }
                }
                break;
            case 11:  // download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(iItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents that differ only in extras and share a request code would
                        // otherwise resolve to the same one, and later downloads would overwrite
                        // earlier ones.
                        int code = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app994730.audio.action.PLAY", null, Audio552231.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", iItem);
                        playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_MANAGER_PREFIX", Audio552231_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app994730.extra.TITLE", title);
                        }
                        // The play intent carries a second PendingIntent that loads the saved
                        // playlist file, so playback can start even when the list is not in
                        // memory.
                        Intent loadPlaylistIntent = Audio552231_PlaylistManager.createLoadIntent(Audio552231.this, "Audio552231_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio552231.this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Audio552231.this, code, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service, the download is requested directly;
                            // otherwise AudioCacheService is started with the same URI and
                            // play-when-done intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:  // download for later use
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(iItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same two paths as above, but without a play-when-done intent.
                        if (audioCacheService == null) {
                            Intent startIntent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", false);
                            startService(startIntent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:  // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(iItem);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:  // play
                playTrackAt(iItem);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:  // pause
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing, so a menu opened on another row does nothing.
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(iItem)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    sendIntent = new Intent(audioService.getPauseAction(), null, Audio552231.this, audioService.getClass());
                    startService(sendIntent);
                }
                break;
            case 17:  // stop
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(iItem)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    sendIntent = new Intent(audioService.getStopAction(), null, Audio552231.this, audioService.getClass());
                    startService(sendIntent);
                }
                break;
            case 18:  // go to start
                // Rewinds the chosen track. If it is the service's current track, the player seeks
                // to 0; in both cases the cache's stored progress is reset if the cache is bound.
                // The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(iItem)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(iItem), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(iItem), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:  // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(iItem);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent startIntent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the player views and list, restores saved state, and gets the playlist. If the
     * manager is not busy, it either asks the manager to load the saved file or builds the list
     * from resources. Otherwise the activity waits for the manager's broadcasts. Fields that the
     * service connection will need later are prepared here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552231_activity_title);

        // Inflates the music controls in place of the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconId == -1) {
            appIconId = ThemeResolver.getThemeId(this);
        }

        // Tracks whether a track-info dialog or fetch was in progress before recreation; this sets
        // the maximum age of the playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress also counts as pending info, so the progress dialog can restart
            // it.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;
        if (!Audio552231_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio552231_track_types,
                    R.array.Audio552231_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // a saved playlist may be a day old unless track info is being restored
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.action.LOAD",
                        null, this, Audio552231_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME",
                        "Audio552231_playlist.json");
                loadIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio552231/playlist_2";
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio552231_track_files,
                        R.array.Audio552231_track_titles,
                        R.array.Audio552231_track_descriptions,
                        R.array.Audio552231_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start,
            // because a restored instance already has it from the bundle.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552231_track_types,
                        R.array.Audio552231_track_files);
            }
            if (Audio552231_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdLoader.load();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Sets theme-based colors until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog, whose view is kept for onPrepareDialog, and
     * id 3 is the indeterminate progress dialog shown while details are fetched. Both are filled
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog resultDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                resultDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showingTrackInfo is cleared on any button or on cancel, so the
                                // dialog is not saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
                resultDialog = trackInfoProgressDialog;
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the task
                        if (trackInfoTask != null) {
                            // Removing dialog 3 drops it completely.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                resultDialog = super.onCreateDialog(id);
                break;
        }
        return resultDialog;
    }

    /**
     * Inflates the options menu. The share item is forced into the toolbar when sharing is on,
     * otherwise removed. The refresh item is kept only while refreshPending holds; it then
     * receives any progress display that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            // With the refresh item removed, refreshMenuItem is null, so showRefreshAction only
            // records a pending request.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    /**
     * The fetch is cancelled and the pending item dropped before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. The repeat items need a playlist, and the shuffle items leave result false, so
     * the superclass also receives them. Share builds text from the service's current track, or
     * from the playlist's current item when the service has no track, and names the app when
     * neither gives any text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll first so the rebuilt list reopens at the same rows.
                saveListState();
                openPlaylistManager();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The service's now-playing text is used as it is, without the artist, album and
                // year that getNowPlayingText adds; a remote track's URI is appended after it.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += mediaItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeResolver.getAppName(this, appIconId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the saved fields. Dialog 3 starts the fetch for
     * pendingTrackInfoItem: a stream metadata query for live streams, an asset query for packaged
     * files and a local query otherwise. Each fetch ends in showTrackInfo through its callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The contents are filled only while showingTrackInfo is true. Each optional section,
            // with its heading, rule line and text, is hidden when its text is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tex = trackInfoView.findViewById(R.id.title_text);
                if (tex != null) {
                    tex.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View lab = trackInfoView.findViewById(R.id.artist_heading);
                View vline = trackInfoView.findViewById(R.id.artist_line);
                tex = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (lab != null) {
                        lab.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (tex != null) {
                        tex.setText(trackInfoArtist);
                        tex.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lab != null) {
                        lab.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (tex != null) {
                        tex.setVisibility(View.GONE);
                    }
                }
                lab = trackInfoView.findViewById(R.id.album_heading);
                vline = trackInfoView.findViewById(R.id.album_line);
                tex = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (lab != null) {
                        lab.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (tex != null) {
                        tex.setText(trackInfoAlbum);
                        tex.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lab != null) {
                        lab.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (tex != null) {
                        tex.setVisibility(View.GONE);
                    }
                }
                lab = trackInfoView.findViewById(R.id.year_heading);
                vline = trackInfoView.findViewById(R.id.year_line);
                tex = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (lab != null) {
                        lab.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (tex != null) {
                        tex.setText(trackInfoYear);
                        tex.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lab != null) {
                        lab.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (tex != null) {
                        tex.setVisibility(View.GONE);
                    }
                }
                lab = trackInfoView.findViewById(R.id.shoutcast_heading);
                vline = trackInfoView.findViewById(R.id.shoutcast_line);
                tex = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (lab != null) {
                        lab.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (tex != null) {
                        tex.setText(trackInfoShoutcast);
                        tex.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lab != null) {
                        lab.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (tex != null) {
                        tex.setVisibility(View.GONE);
                    }
                }
                lab = trackInfoView.findViewById(R.id.description_heading);
                vline = trackInfoView.findViewById(R.id.description_line);
                tex = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (lab != null) {
                        lab.setVisibility(View.VISIBLE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.VISIBLE);
                    }
                    if (tex != null) {
                        tex.setText(trackInfoDescription);
                        tex.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so the scroll is applied after the description has
                                    // been laid out.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (lab != null) {
                        lab.setVisibility(View.GONE);
                    }
                    if (vline != null) {
                        vline.setVisibility(View.GONE);
                    }
                    if (tex != null) {
                        tex.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is queried with MetadataTask unless its url equals lastBadHtml.
                // In that case the info shows at once with StreamMetadata.empty(), which setTrackInfo
                // treats as no metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        DownloadCallbacks.DownloadListener streamCallback = new Audio552231_TrackDownloadListener(this, item);
                        MetadataTask streamTask = new MetadataTask(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                MetadataCallback trackCallback = new Audio552231_TrackMetadataCallback(this, item);
                if (item.isAsset()) {
                    // Packaged tracks are opened from the app's assets under the playlist folder.
                    // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; with no folder,
                    // the URI is the path.
                    AssetMetadataTask infoTask = new AssetMetadataTask(trackCallback);
                    trackInfoTask = infoTask;
                    try {
                        String fileName = item.uri;
                        // No list yet when Android shows this dialog again after a rotation: the open fails below.
                        String dataFolder = playlist != null ? playlist.folder : null;
                        String path = dataFolder != null && !"".equals(dataFolder) ? dataFolder + "/" + fileName : fileName;
                        infoTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // The removal is posted so it runs after showDialog has finished showing
                        // the progress dialog.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio552231.this,
                                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item is passed to the local task by its URI.
                LocalTrackInfoTask infoTask = new LocalTrackInfoTask(trackCallback);
                trackInfoTask = infoTask;
                infoTask.execute(item.uri);
                return;
            }
            // With no item to fetch, for example after a rotation with nothing pending, the
            // progress dialog is removed with an error toast.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio552231.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu
     * opens; anything other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                MenuItem checkedItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                int repeatModeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = sub.findItem(repeatModeId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by handleSoundPermission. The sound is set
     * only when the first result is granted, and the pending request is cleared whatever the
     * outcome, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Notes that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the progress flags and the title so onCreate can restore
     * them. The scroll offset is read from the live dialog only while it is showing; otherwise the
     * previous value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start and registers the three local receivers if they are
     * not already registered. The player is drawn at once, showing the no-track state until the
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent names AudioService with the START action and player type 0;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev842139.app994730.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter flt = new IntentFilter("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED");
            flt.addAction("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED");
            flt.addAction("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED");
            flt.addAction("com.mivorio.dev842139.app994730.broadcast.TRACK_CHANGED");
            flt.addAction("com.mivorio.dev842139.app994730.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, flt);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter flt = new IntentFilter("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_SET");
            flt.addAction("com.mivorio.dev842139.app994730.SetRingtoneService.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, flt);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter flt = new IntentFilter("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            flt.addAction("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            flt.addAction("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            flt.addAction("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            flt.addAction("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, flt);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels cache
     * reconciliation, unbinds the player, unregisters the receivers and hides the progress bar.
     * Cached views are dropped so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio552231_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds after a bindService call even if the connection has not arrived yet, since each
        // bind needs one unbind.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Called when the current and background colors for the toolbar are found
     *
     * @param bgColor the background color
     * @param fgColor the foreground color
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 means none was found, so the controls keep their background; the
        // foreground is passed on, where -1 means the theme color is used.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app994730.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the activity's, keeps the
     * user's modes, and is synchronized with the service and redrawn. A missing saved list
     * triggers an expand request, and an expand error hides the progress bar.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and
                // either has no playlist or holds the same list as the old one. Example: a service
                // playing another screen's list gives false, and that list is left alone.
                boolean syncNeeded = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio552231_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // the loaded playlist does not know the user's current repeat and shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is expanded from the resource arrays.
                openPlaylistManager();
                return;
            }
            if ("com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncNeeded = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio552231_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // the expanded playlist does not know the user's current repeat and shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // No savePlaylist call here, since the expand request asked the manager to
                    // save after expanding.
                    updateModeIndicators();
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player-service broadcasts to the controls, but only while the service is playing
     * this activity's playlist; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException when it is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title, shows the pause button early and resets the
                    // time to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // After a stop, the title is blanked unless it already says no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi restarts the one-second progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev842139.app994730.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
                return;
            }
            if ("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real title is replaced by an
                // empty one unless the label already reads no_track, matching the Stopped case
                // above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
                return;
            }
            if (!"com.mivorio.dev842139.app994730.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app994730.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title.
                String errorText = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of each playlist track with the files on disk and with
     * playback, off the main thread. An entry marked complete whose file is gone, or with caching
     * off, is marked incomplete. A DOWNLOADED entry becomes complete or goes back to NONE. Queued
     * entries are sent for download when auto-download is on, and play states are corrected. The
     * result reports whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads its fields directly.
         */
        Audio552231 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no row
                    // counts as current.
                    AudioItem currentAudioItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Cancellation is checked before each track, so a cancelled task stops partway
                    // through the list.
                    for (int iItem = 0; iItem < size && !isCancelled(); iItem++) {
                        AudioItem audioItem = activity.playlist.getItem(iItem);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentAudioItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.complete) {
                                if (!(keepCached && activity.isCacheFileAvailable(item.fileName))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.isCacheFileAvailable(item.fileName)) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = item.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other state it is left as it is.
                        if (isServicePlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service, only file availability is reconciled; play states
                    // are left alone.
                    int size = activity.playlist.size();
                    for (int iItem = 0; iItem < size && !isCancelled(); iItem++) {
                        AudioItem audioItem = activity.playlist.getItem(iItem);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.complete) {
                                if (keepCached && activity.isCacheFileAvailable(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setComplete(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.isCacheFileAvailable(item.fileName)) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
