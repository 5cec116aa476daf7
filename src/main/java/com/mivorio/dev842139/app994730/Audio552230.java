/*
 * Runs an Android screen that lists a playlist of audio tracks and plays them through a bound
 * AudioService. From here a track can also be set as the ringtone, notification sound or alarm
 * sound, shared, inspected for metadata, or downloaded to and removed from the cache. The playlist
 * is built directly from resource arrays. When it is expandable, it comes instead from the
 * Audio552230_PlaylistManager service, which replies with broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop unregisters them and unbinds. When the connection arrives, the screen's
 * playlist is reconciled with the one the service already holds. The seek bar, times, title and
 * play/pause buttons follow the service's state broadcasts and a one-second polling loop, gated by
 * isPlayingOwnPlaylist. Shuffle and repeat modes are stored in shared preferences and pushed to
 * both the local and the service playlist.
 */
package com.mivorio.dev842139.app994730;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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

/**---------------------------------------------
 *  Audio activity implementation.
 * ---------------------------------------------
 */
public class Audio552230 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached with the
     * "material" argument; being static, one instance serves every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    /**
     * Theme resource id, resolved once in onCreate while still -1. When a share has no track text,
     * it is passed to ThemeResolver.getAppName to build the fallback text.
     */
    int appIconRes = -1;

    // When requesting permission to write, this is the type: ringtone (1), notification (2) or alarm (3).
    private int pendingPermissionType = -1;
    // Pending track index when waiting for permission.
    private int pendingTrackIndex = -1;
    /**
     * Uri compared by isDifferentFromLastBad. A live stream whose uri equals it skips the metadata
     * download, and the info dialog opens with empty metadata instead. It is carried across
     * recreation under the "LastBad7Html" bundle key and is volatile because it may be read off
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * List shown by the adapter. It is null until it is built from resources or delivered by the
     * playlist manager, which is why nearly every user of it checks for null first. On service
     * connect it may be swapped for the service's own instance when both hold the same list.
     */
    private Playlist playlist;
    /**
     * Set from the binder in playlistConnection and cleared in onDestroy. Clicks and broadcasts
     * can arrive before binding completes, so callers test it for null.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * One toast is reused by showToast, so a rapid series of messages replaces the text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;
    private CacheRequest cacheRequest;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colors start at the same value and are recomputed in applyThemeColors. activeColor
     * tints the enabled controls and inactiveColor tints the shuffle and repeat indicators when
     * their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before
     * onServiceConnected runs; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * True when the track resources need expanding by the playlist manager. It is restored from
     * the saved state, decides whether onStop saves the playlist, and decides whether onRestart
     * refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * These menu flags gate both the adding of the matching context or options menu entry and the
     * handling of its selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the next blink tick applies; the tick flips it afterwards, so the current time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and remembers it in refreshMenuItem;
     * otherwise the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * Records that a spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu then starts the spinner, and the flag is saved with the instance state
     * so a rotation does not lose the request.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When true and no autoPlayTrack is pending, setupList or the service connection plays track 0
     * once both playlist and service exist, then clears it.
     */
    private boolean pendingRefresh;
    /**
     * Last text passed to setTrackTitle. It is kept so it can be restored after recreation and
     * compared with the no_track string.
     */
    private String statusText;
    /**
     * Created with the activity on the UI thread, so runnables posted to it, including those from
     * background metadata callbacks, run on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A receiver reference is non-null only while registered. onStart registers it only when null
     * and onStop unregisters and nulls it, so registrations stay paired.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Text and scroll position of the track info dialog. They are filled by populateTrackInfo and
     * written to the instance bundle, so onPrepareDialog can rebuild the dialog after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. The GET_TRACK_INFO_DIALOG preparation reads it, and it
     * is parcelled into the bundle so a recreated activity resumes the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup. It is cancelled when its progress dialog is cancelled or the
     * activity is destroyed, and nulled by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cancelled and dropped in onStop so a sync result cannot touch the list after the screen
     * stops.
     */
    private PlaylistSyncTask cacheSyncTask;

    // Settings
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the info dialog is shown; its OK and cancel handlers clear it. onCreate reads the
     * saved value to force a fresh playlist load instead of a cached one.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played once
     * both the service and the playlist exist, then reset to -1 so a reconnect does not start it
     * again.
     */
    private int autoPlayTrack = -1;

    private boolean retainedInstance;

    /**
     * Both are assigned in onCreate; several methods call recyclerView.getAdapter() without a null
     * check and rely on that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Ids for the managed dialogs shown with showDialog and discarded with removeDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids that select the action. Groups 1 to 4 are used directly for ringtone,
     * notification, alarm and share, so these start above them. The menu item id carries the track
     * index.
     */
    private static final int CONTEXT_GROUP_ID_CACHE_INFO = 6;
    private static final int CONTEXT_GROUP_ID_RESUME_PLAYLIST = 11;
    private static final int CONTEXT_GROUP_ID_CACHE_ITEM = 12;
    private static final int CONTEXT_GROUP_ID_REMOVE_CACHE_ITEM = 13;
    private static final int CONTEXT_GROUP_ID_PLAY_ONLY_CURRENT = 14;
    private static final int CONTEXT_GROUP_ID_PLAY_ONLY_CURRENT_LIVE = 15;
    private static final int CONTEXT_GROUP_ID_PLAYER_PAUSE_CURRENT = 16;
    private static final int CONTEXT_GROUP_ID_PLAYER_STOP_CURRENT = 17;
    private static final int CONTEXT_GROUP_ID_PLAYER_RESET_CURRENT = 18;
    private static final int CONTEXT_GROUP_ID_DELETE_CACHE_ITEM = 19;

    /**
     * On connect, adopts the service's playlist if it holds the same list; otherwise hands this
     * screen's playlist to the service. It then starts any pending auto-play and updates the
     * controls.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder is a ServiceBinder whose serviceRef refers to an AudioService;
            // get() may return null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before reconciling the playlists, so the seek bar and
            // title reflect what the service is doing at connect time.
            refreshPlaybackUi();
            // If the service is paused on this screen's list, the current time starts blinking
            // just as a Paused broadcast would make it.
            if (audioService != null && isPlayingOwnPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Check if playlist already playing...
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same list, the service's instance replaces the local one, so the
                    // index and state the service advances are what the adapter shows.
                    if (playlist.isSameList(servicePlaylist)) {
                        // Keep playing the same track.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Need to tell audio service about current playlist.
                    audioService.setPlaylist(playlist);
                    // The service is given this playlist with start index 0 and auto-play off, so
                    // handing it over does not start playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: launched with AutoPlayTrack 2, the connection plays index 2 and resets
                // autoPlayTrack to -1, so a later rebind does not restart that track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
            // calls may still reach the old object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service and selects its data store by the "audio_cache.dat" name,
            // then passes the "Audio552230_cache.dat" name to mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            String resourceType = "audio";
            audioCacheService.select(resourceType + "_cache.dat");
            String mainActivityName = "Audio552230";
            audioCacheService.mergeAndDelete(mainActivityName + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The outstanding cache request is dropped with the connection.
            cacheRequest = null;
        }
    };

    // Blinks the current time while paused.
    private TextBlinker blinkRunner = new TextBlinker(new Runnable() {
        @Override
        public final void run() {
            // The view can be missing before its first lookup, so the tick does nothing then and
            // leaves blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second. It reposts itself only while the service reports
     * playing, so a pause or stop ends the loop and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // onStop nulls seekBar, so a tick still queued after the stop ends here instead of
                // touching a released view.
                if (seekBar == null) {
                    return;
                }

                int pos = audioService.getCurrentPosition();
                // -1 means the player has no position; the bar is set to it and the time text
                // shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    String timeText = TimeFormatter.format(pos);
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // Loop progress if playing...
                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the next tick to that view's message
                    // queue.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    private void startBlink() {
        // Starts the blink ticks; the TextBlinker decides the tick timing.
        if (blinkRunner != null)
            blinkRunner.start();
    }

    private void stopBlink() {
        // Stopping needs the time view so it can be forced visible; otherwise it could stay hidden
        // after the last blink tick.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // onStop nulls seekBar, so it is looked up again here before resetting.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 means no color was found, and the controls background is left alone.
        // A foreground of -1 makes applyThemeColors take the color from the toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. Otherwise one reused toast gets the new text and is
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending type passed to requestPermissions and map to
        // RingtoneManager types. Example: choosing notification sound without storage permission
        // requests code 2, and a grant then calls setAsRingtone with TYPE_NOTIFICATION.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or refused, so a later unrelated
        // result cannot reuse a stale track index.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestRingtonePermission(int type, int index) {
        // The type and index are stored before any dialog or system prompt, because the answer
        // arrives later in a callback that has only the request code.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale dialog comes first when Android says one should be shown. OK
                // requests the permission with pendingPermissionType as the request code; cancel
                // or dismiss clears the pending state.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Audio552230.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Storage permission is already granted, so the setting is applied at once and the
            // pending state is cleared. A type outside 1 to 3 does nothing.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by the which argument;
        // dismissing by back or outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void populateTrackInfo(AudioItem trackItem, StreamMetadata metaData) {
        // Builds the dialog text from a track and optional stream metadata. Example: track "Song"
        // and stream title "Live" give the title "Song", two line separators, then "Live". The
        // shoutcast block holds online status, current and unique listeners, peak, max and
        // bitrate, one per line. Artist, album and year are cleared here.
        String shoutcast;
        // Only the shared StreamMetadata.empty() instance counts as no metadata, since it is
        // compared by reference. getTitle() must not return null here.
        if (metaData != null && metaData != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            String title = metaData.getTitle();
            if (title.length() > 0) {
                // An empty stream title leaves just the track title, without trailing separators.
                title = trackItem.title + newLine + newLine + title;
            } else {
                title = trackItem.title;
            }
            trackInfoTitle = title;
            StringBuilder value = new StringBuilder();
            // A non-zero status is shown as online and zero as offline.
            value.append(getString((metaData.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
            value.append(newLine);

            value.append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners));
            value.append(newLine);

            value.append(getString(R.string.metadata_peak_listeners, metaData.peakListeners));
            value.append(newLine);

            value.append(getString(R.string.metadata_max_listeners, metaData.maxListeners));
            value.append(newLine);

            value.append(getString(R.string.metadata_bitrate, metaData.bitrate));
            shoutcast = value.toString();
        } else {
            trackInfoTitle = trackItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item in both branches, so it shows even when the
        // metadata is missing.
        trackInfoDescription = trackItem.description;
    }

    void showTrackInfo(final AudioItem trackItem, final StreamMetadata metaData) {
        // The lookup is over once results reach this method, so the task and pending item are
        // cleared before the UI work is queued.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // Post results to the handler so the dialog is created on the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are not visible at once.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    populateTrackInfo(trackItem, metaData);
                    // A fresh result starts at the top; only a rotation restores a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(trackItem.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and unknown modes reset the icon and use the inactive tint. SHUFFLE keeps the
        // current icon and only switches to the active tint.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK shows
        // the repeat-one icon and ALL_TRACKS the plain icon, both ending in the active tint.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatPref() {
        // The stored name is converted with valueOf, which throws IllegalArgumentException for a
        // name that is not a RepeatMode. A missing key yields OFF, so null is returned only when
        // getPrefs gives no preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(value);
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        // Same rules as loadRepeatPref: a missing key yields SEQUENTIAL, an unknown name throws,
        // and null comes back only without preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(value);
        } else {
            return null;
        }
    }

    // Reconciles the cache state of the playlist items with the files and the player.
    final class PlaylistSyncTask extends AsyncTask {
        /**
         * Activity whose fields the background work reads. It must be set before execute, since
         * doInBackground dereferences it directly.
         */
        Audio552230 activity;

        /**
         * Returns true when any cache entry changed, so onPostExecute refreshes the list. The loop
         * checks cancellation before each item, so a cancel from onStop stops it part way.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Player reconciliation applies only when the service holds the same list as
                    // this screen.
                    boolean sameSequence = activity.playlist.isSameList(activity.audioService.getPlaylist());

                    // An empty item will not be equal to any other item.
                    AudioItem playingItem = AudioItem.empty();
                    if (sameSequence) {
                        playingItem = activity.audioService.getCurrentItem();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingThisItem = item.matches(playingItem);
                            // For a known item: complete but with the file missing, or downloads
                            // disabled, it is marked incomplete. Incomplete but in DOWNLOADED
                            // state, it becomes complete if the file exists and NONE if not.
                            // Example: with downloads disabled, fileExists stays false, so every
                            // complete entry becomes incomplete.
                            if (activity.audioCacheService.hasItem(uri)) {
                                // Make sure resource is still downloaded.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (downloadEnabled) {
                                        fileExists = activity.isFileCached(cacheItem.fileName);
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (downloadEnabled) {
                                            fileExists = activity.isFileCached(cacheItem.fileName);
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are enqueued only with auto download on, a
                                // downloadable item and no live stream. Otherwise a PLAYING or
                                // STREAMING entry for an item the player is not on is set to
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        // Player isn't playing this item, so reset it.
                                        if (!sameSequence || !playingThisItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The playing item's cache status copies the player state: STREAMING
                            // or PLAYING while playing, PAUSED when paused. When neither holds,
                            // for example after a stop, nothing is written.
                            if (sameSequence && playingThisItem) {
                                // Update the cache state to match the player state.
                                CacheItem.CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    activity.audioCacheService.setStatus(uri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service isn't bound yet so it isn't playing anything.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                // Make sure resource is still downloaded.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (downloadEnabled) {
                                        fileExists = activity.isFileCached(cacheItem.fileName);
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (downloadEnabled) {
                                            fileExists = activity.isFileCached(cacheItem.fileName);
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled task skips the refresh,
            // and an unchanged result avoids a needless full rebind of the list.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private boolean isFileCached(String from) {
        // False without a cache service or with a null or empty name. Otherwise the cache service
        // maps the name to a path and the file's existence decides.
        return audioCacheService != null && from != null && from.length() > 0
                && new File(audioCacheService.getPath(from)).exists();
    }

    private boolean isDifferentFromLastBad(String from) {
        // A null uri is treated as unchanged and returns false.
        return (from != null && !from.equals(lastBadHtml));
    }

    private static String getEventName() {
        // Lower-cases the prefix, so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552230_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**-----------------------------------------------------------------------
     * Show the items of the current playlist.
     * -----------------------------------------------------------------------
     */
    private void setupList() {
        // A missing list view means there is nothing to show, and auto-play is also skipped.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and then only given the new playlist, so row views and
        // listeners are reused.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,   // Context
                this,   // Item click listener
                this,   // Context menu listener
                playlist,
                R.layout.audio_list_row_audio552230
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        // Auto-play runs only when the service is stopped, or paused on a different list. It does
        // not interrupt playback in progress or resume a pause on this list. Example: paused on
        // this list with autoPlayTrack 3, nothing plays, but autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameSequence = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSequence)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean sameSequence = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSequence)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The list scroll uses
        // getPreferences, a separate per-activity file.
        return getSharedPreferences("com.mivorio.dev842139.app994730.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences win. Because a missing key yields SEQUENTIAL, the playlist, service and
        // SEQUENTIAL fallbacks apply only when no preferences object is available.
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: preferences, then the playlist, then the service, then
        // OFF, with the later ones reached only without preferences.
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private void restoreListScroll() {
        // Scrolls to the index saved by saveListScroll, or 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty list or no fully visible row, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // The playback state name and current index are written as well, and commit
                    // writes synchronously before onPause returns.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int selected = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", selected);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Save so we can restore on orientation change.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this screen's own list;
        // otherwise play shows. Example: the service plays another screen's list, so this screen
        // shows play.
        boolean alreadyPlaying = (isPlaying && isPlayingOwnPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (alreadyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (alreadyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // seekBar is looked up on each call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar works only for this screen's own list. Otherwise every control is reset
            // to the no-track state.
            if (audioService != null && isPlayingOwnPlaylist()) {
                seekBar.setEnabled(true);

                boolean isPlayerActive = audioService.hasTrack();
                if (isPlayerActive) {
                    seekBar.setMax(audioService.getDuration());

                    // Get filename and any metadata from player.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String timeText;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // -1 means the duration is unknown and is shown as 0:00.
                    int totalPos = audioService.getDuration();
                    if (totalPos != -1) {
                        timeText = TimeFormatter.format(totalPos);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Restarts the one-second polling loop that progressRunnable ends when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeking by the user moves the playback position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // A user drag seeks only when the service plays this list, though
                                // the time text follows the thumb either way.
                                if (isPlayingOwnPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Change time count.
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Erase current track values.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Assumes recyclerView was set in onCreate; the rows are redrawn so no row still
                // shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startRefreshSpinner() {
        // The refresh item's action view becomes a spinning ProgressBar. When the menu does not
        // exist yet, the request is deferred through progressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // Clearing the action view brings back the item's normal icon; the deferred request is
        // also dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void loadPlaylistFromManager() {
        // Use the playlist manager service to expand the playlist.
        Intent expandIntent = new Intent("com.mivorio.dev842139.app994730.Audio552230.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio552230_PlaylistManager.class);

        // Set the current playlist so the manager knows what's being expanded.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The manager takes the playlist to expand from a static slot, so it is set before
        // startService; the current shuffle and repeat modes go into the built playlist.
        builder.key = "Audio552230/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio552230_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552230_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552230_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552230_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552230_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME",
                "Audio552230_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Show progress on the refresh action.
        startRefreshSpinner();
    }

    private void refreshModeIndicators() {
        // Update the shuffle mode.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);

        // Update the repeat mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop for the in-app receivers; it must exist before onStart runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552230_activity_title);

        // Pull in music controls.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout. If nothing was inflated,
        // the stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next and both indicators all send clicks to onClick, which tells them
        // apart by view id.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this view; setHasFixedSize tells the RecyclerView that adapter
        // changes do not change its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfo = false;
        boolean getTrackInfo = false;
        if (appIconRes == -1) {
            appIconRes = ThemeResolver.getThemeId(this);
        }
        // After recreation, the dialog state, title, spinner request and expandable flag come from
        // the bundle instead of being recomputed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The restored value is copied to the field so the dialog handlers and
            // onSaveInstanceState see it.
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                getTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so rotating the screen does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Decides where the playlist comes from: the manager when it is already busy, a manager
        // load when expandable, or the resources directly otherwise.
        pendingRefresh = false;

        // Check if playlist is loading or otherwise.
        if (!Audio552230_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if it is expandable or not.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio552230_track_types,
                R.array.Audio552230_track_files);
            if (playlistExpandable) {
                // Playlist requires a refresh action.
                needRefreshAction = true;
                // Both the local copy and the field are checked; a shown or pending info dialog
                // makes the maximum age 0, so the manager will not reuse its saved copy.
                boolean canUseCache = (!this.showingTrackInfo && !showingTrackInfo && !getTrackInfo);
                // One day, or no cache while track info is shown.
                long expirationTime = (canUseCache) ? 86400000L : 0L;

                // Try to load the playlist for the activity.
                Intent loadIntent = new Intent("com.mivorio.dev842139.app994730.Audio552230.PlaylistManager.action.LOAD",
                        null, this, Audio552230_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME",
                        "Audio552230_playlist.json");
                loadIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        expirationTime);
                startService(loadIntent);
            } else {
                // A non-expandable playlist is built straight from the resource arrays with the
                // stored modes and shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio552230/playlist_1";
                builder = builder.fromResources(
                    this,
                    R.array.Audio552230_track_files,
                    R.array.Audio552230_track_titles,
                    R.array.Audio552230_track_descriptions,
                    R.array.Audio552230_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Show items in list.
                setupList();
            }
        } else {
            // The manager is already loading or expanding, and its broadcast will deliver the
            // list. The flags are only computed on a fresh start, since after recreation they came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio552230_track_types,
                    R.array.Audio552230_track_files);
                needRefreshAction = playlistExpandable;  // Playlist requires a refresh action.
            }
            if (Audio552230_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Allow volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdLoader.load();

        // Determine the orientation of the display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the display rotation from the window manager's default display.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int fgColor) {
        // -1 means the active color comes from the toolbar theme; any other value is used as the
        // active color directly.
        if (fgColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = fgColor;
        }
        // The inactive color defaults to the active one and is derived from it only when the
        // toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active for their modes.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdLoader.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. The START action and player type 0 go in
        // the bind intent, and bindRequested blocks a second bind until onStop.
        if (!serviceBound && !bindRequested) {
            // Need to get the audio service started so it can tie to the notification.
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev842139.app994730.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, BIND_AUTO_CREATE);
        }

        // Local broadcasts from the audio service: state, now-playing text, position, track change
        // and error.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994730.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994730.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // The ringtone service reports success or failure through these two actions.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app994730.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Every playlist manager action shares this prefix and is registered here: loaded, not
            // loaded, saved, expanded and error.
            String managerBroadcast = "com.mivorio.dev842139.app994730.Audio552230.PlaylistManager.broadcast";
            IntentFilter intentFilter = new IntentFilter(managerBroadcast + ".PLAYLIST_LOADED");
            intentFilter.addAction(managerBroadcast + ".PLAYLIST_NOT_LOADED");
            intentFilter.addAction(managerBroadcast + ".PLAYLIST_SAVED");
            intentFilter.addAction(managerBroadcast + ".PLAYLIST_EXPANDED");
            intentFilter.addAction(managerBroadcast + ".ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the state the service already has, even before the connection callback runs.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Audio552230_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToManager();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a bind still in progress, because bindRequested is set before
        // onServiceConnected fires.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so the next start finds them again; a queued progress tick sees
        // the null seekBar and stops.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The metadata lookup is cancelled so it cannot report into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void setAsRingtone(int trackIndex, int settingType) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live track, and a
        // phone when the type is ringtone. The work then goes to SetRingtoneService with the item,
        // the playlist folder and the RingtoneManager type. Each failed check shows its own long
        // toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(settingType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs a phone.
                        if (hasTelephony() || settingType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_TYPE", settingType);
                            startService(ringtoneIntent);
                        } else {
                            // No phone on this device.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(settingType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int settingType) {
        // Maps a RingtoneManager type to its display name. Types other than ringtone, notification
        // and alarm throw IllegalArgumentException.
        int typeRes;
        switch (settingType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + settingType);
        }
        return getString(typeRes);
    }

    private boolean hasTelephony() {
        // When the telephony manager is unavailable, the device is treated as having a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    private boolean canWriteSettings() {
        // Writing system settings needs this grant from Android M on; older versions are treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // First step of setting a sound when writing settings is not allowed. OK opens the app's
        // write-settings screen with request code 50, and onActivityResult picks up the saved type
        // and index afterwards.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the write settings screen for this app.
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri settingsUri = Uri.parse("package:com.mivorio.dev842139.app994730");
                            settingsIntent.setData(settingsUri);
                            startActivityForResult(settingsIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void playTrackAt(int trackIndex) {
        // The local selection moves first, so the list highlights the track even when no service
        // is bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so an index the adapter cannot resolve plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Set the playlist for the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes refreshPlaybackUi take the title from the service again,
            // since its title check passes when titleView is null.
            titleView = null;

            // Without a binding, it binds with the play intent and the connection callback
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        // Found lazily and kept; a missing view leaves the text unset.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // True when the audio service is playing this activity's playlist.
    private boolean isPlayingOwnPlaylist() {
        // isSameList compares the lists themselves, so this stays true when the service moves to
        // another track of the same list.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**---------------------------------------------
     *  Item menu handling
     * ---------------------------------------------
     */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. The group id picks the action and the item id
        // carries the position, so onContextItemSelected gets the track back. The ringtone entry
        // also needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Set the title for the context menu
                    menu.setHeaderTitle(item.title);

                    // The track info entry appears only when the item exists; a null item still
                    // gets the sound entries under a generic title.
                    menu.add(CONTEXT_GROUP_ID_CACHE_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // Set a generic title for the context menu
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int selectedIndex) {
        // Negative indices, such as a click on no row, are ignored.
        if (selectedIndex < 0) {
            return;
        }

        playTrackAt(selectedIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; read-only or removed storage counts as not mounted.
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    // Context menu handling.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 marks an item from
        // elsewhere, which goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_GROUP_ID_CACHE_INFO: {
                if (playlist != null) {
                    // Showing the progress dialog starts the lookup, because its preparation reads
                    // pendingTrackInfoItem.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            // Two steps: without the write-settings grant the settings screen comes first; with
            // it, the storage permission step and then setAsRingtone follow.
            case 1: // Set ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2: // Set notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3: // Set alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4: { // Share selected track
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // An empty share text falls back to "listening to" plus the app name;
                            // a missing item or playlist shows a toast and shares nothing.
                            String selectedText = buildNowPlayingText(trackItem);
                            if (selectedText.length() == 0) {
                                selectedText = getString(R.string.listening_to, ThemeResolver.getAppName(this, appIconRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, selectedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_ID_RESUME_PLAYLIST: {
                // Download the track and play it once downloaded.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int trackDownloadId = RequestCodes.next();
                        Playlist servicePlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev842139.app994730.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_ID",
                                    servicePlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552230_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev842139.app994730.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio552230_PlaylistManager.createLoadIntent(this, "Audio552230_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, trackDownloadId, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Both play-only entries simply play the selected track, for live streams too.
            case CONTEXT_GROUP_ID_PLAY_ONLY_CURRENT:
            case CONTEXT_GROUP_ID_PLAY_ONLY_CURRENT_LIVE:
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_ID_PLAYER_PAUSE_CURRENT:
                // Pause acts only when the service holds this list and the row is the list's
                // current index, so pausing a row that is not playing does nothing.
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.isSameList(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_GROUP_ID_PLAYER_STOP_CURRENT:
                // Stop follows the same rule as pause: same list and current index only.
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.isSameList(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_GROUP_ID_PLAYER_RESET_CURRENT: {
                // The current track is seeked to 0 and its cached progress reset. Any other track
                // only has its cached progress reset, which needs the cache service. The list
                // redraws when something changed.
                boolean madeChanges = false;
                if (audioService != null && playlist != null) {
                    // Reset the playback position.
                    boolean playlistMatches = playlist.isSameList(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        madeChanges = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        madeChanges = true;
                    }
                    if (madeChanges) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_GROUP_ID_CACHE_ITEM: {
                // Start cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_GROUP_ID_REMOVE_CACHE_ITEM: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_ID_DELETE_CACHE_ITEM: {
                // Deleting works with or without a binding: directly through the service, or
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)"; a remote item
        // then gets a space and its uri. With no title the uri is used. A null item yields an
        // empty value, and the result is always wrapped in listening_to.
        String metadataText = "";
        String filename;
        if (item != null) {
            filename = item.title;
            if (filename != null && filename.length() > 0) {
                // Check what metadata we got back.
                String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (!hasArtist && !hasAlbum && !hasYear) {
                    metadataText = filename;
                } else {
                    StringBuilder metadataBuffer = new StringBuilder();
                    metadataBuffer.append(filename);
                    metadataBuffer.append(" (");
                    if (hasArtist) {
                        metadataBuffer.append(artist);
                        if (hasAlbum) {
                            metadataBuffer.append(", ");
                            metadataBuffer.append(album);
                        }
                        if (hasYear) {
                            metadataBuffer.append(", ");
                            metadataBuffer.append(year);
                        }
                    } else if (hasAlbum) {
                        metadataBuffer.append(album);
                        if (hasYear) {
                            metadataBuffer.append(", ");
                            metadataBuffer.append(year);
                        }
                    } else if (hasYear) {
                        metadataBuffer.append(year);
                    }
                    metadataBuffer.append(")");
                    metadataText = metadataBuffer.toString();
                }
                boolean isShoutcast = item.isRemote();
                if (isShoutcast) {
                    if (metadataText.length() > 0) {
                        metadataText += " ";
                    }
                    metadataText += item.uri;
                }
            } else {
                filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    metadataText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, metadataText);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save the custom variables to the Bundle
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Save the track info scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll on each pause, so onStop and recreation find the latest position.
        saveListScroll();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing clear showingTrackInfo, so the next onCreate
                            // may use a cached playlist again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next request
                        // builds a fresh one; with no task, nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case SHOW_TRACK_INFO_DIALOG:
            // Each of the five sections shows its heading, line and text only when its value is
            // non-empty, and hides all three otherwise. Example: a stream with metadata has empty
            // artist, album and year, so only title, shoutcast and description show.
            if (showingTrackInfo && trackInfoView != null) {
                // Set title
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title string instead.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to last scroll position...
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
        case GET_TRACK_INFO_DIALOG:
            // Picks the lookup by source: live streams fetch stream metadata, assets read the
            // asset file, anything else goes to LocalTrackInfoTask. The stream lookup reports
            // through showTrackInfo, the tag lookups through Audio552230_TrackMetadataCallback,
            // which keeps their tags.
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream is looked up only when its uri differs from lastBadHtml;
                    // otherwise the dialog opens with empty metadata and no network fetch.
                    boolean linkChanged = isDifferentFromLastBad(trackItem.uri);
                    if (linkChanged) {
                        pendingTrackInfoItem = trackItem;
                        DownloadCallbacks.DownloadListener metadataReceiver = new Audio552230_TrackDownloadListener(this, trackItem);
                        MetadataTask metadataTask = new MetadataTask(metadataReceiver);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    MetadataCallback metadataReceiver = new Audio552230_TrackMetadataCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataReceiver);
                        trackInfoTask = assetTask;
                        try {
                            // The uri is taken as a path inside the assets. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // opens the uri as is.
                            String assetPath = trackItem.uri;
                            // No list yet when Android shows this dialog again after a rotation: the open fails below.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(metadataReceiver);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next handler
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    // Update global action bar menu.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Choose to display check next to shuffle and/or repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle sub-item: SEQUENTIAL checks "off" and any other mode checks "on".
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(checkId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // Show repeat checked item.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat defaults to the off item, and ONE_TRACK and ALL_TRACKS pick their own.
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(checkId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Display the menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action stays on the toolbar with its icon when enabled, and is removed
        // otherwise.
        if (shareOptionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist needs expanding. A spinner requested
        // before the menu existed starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handle when options menu items are clicked.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Shuffle selections leave handled false, so those items also go to the superclass. Repeat
        // selections count as handled only when a playlist exists.
        int selectedId = item.getItemId();
        switch (selectedId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll is saved before expanding, so setupList can restore it when the
                // expanded list arrives.
                saveListScroll();
                loadPlaylistFromManager();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                // With a track loaded in the service, shares its now-playing text, unless it is
                // empty or no_track, followed by the uri for remote items. Otherwise it shares the
                // playlist's current item. Example: text "Song" on a remote stream gives
                // listening_to("Song"), a space, then the stream uri.
                String selectedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        selectedText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (selectedText.length() > 0) {
                            selectedText += " ";
                        }
                        selectedText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    selectedText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (selectedText.length() == 0) {
                    selectedText = getString(R.string.listening_to, ThemeResolver.getAppName(this, appIconRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, selectedText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service, the local playlist and the indicator are updated first; the mode is then
        // committed to preferences so getRepeatMode returns it from now on.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the button's image.
        updateRepeatIndicator(mode);

        // Save the repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Update playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Update service.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If service is playing a playlist with the same shuffle,
                // keep the same shuffle sequence.
                boolean sameSequence = false;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        sameSequence = true;
                    }
                }
                if (!sameSequence) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the button's image.
        updateShuffleIndicator(mode);

        // Save the current mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id; play, pause and stop need a bound service, while prev
        // and next fall back to moving the local selection.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The local list goes to the service and plays from its current index, or 0
                    // without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int selectedTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intentPlay.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", selectedTrack);
                    intentPlay.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
                    startService(intentPlay);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intentPause);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, prev and next go to the service. Otherwise
                // they only move the local selection and redraw the list, without playing.
                if (isPlayingOwnPlaylist()) {
                    Intent intentPrevious = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intentPrevious);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    Intent intentNext = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intentNext);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode nextMode;
                String toastMessage;
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on.
                    nextMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    // Turn shuffle off.
                    nextMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(nextMode, toastMessage);
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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

    // Listen for responses from the playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread with LocalBroadcastManager, so it may touch views and fields
            // directly.
            String action = intent.getAction();

            String managerBroadcast = "com.mivorio.dev842139.app994730.Audio552230.PlaylistManager.broadcast";
            if ((managerBroadcast + ".PLAYLIST_LOADED").equals(action)) {
                // Only hand the loaded playlist to the service when it plays the same one or none.
                boolean hasMatchingPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        hasMatchingPlaylist = servicePlaylist.isSameList(playlist);
                    } else {
                        hasMatchingPlaylist = true;
                    }
                }
                // User selected shuffle/repeat options persist between playlists.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio552230_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    // Display list.
                    setupList();

                    refreshModeIndicators();

                    // Saves the loaded list back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylistToManager();

                    if (hasMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Need to refresh which track is playing in player.
                    refreshPlaybackUi();
                    // Matches the connection callback: the time blinks when the service is paused
                    // on this list.
                    boolean paused = (audioService != null && isPlayingOwnPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused);
                    if (paused) {
                        startBlink();
                    }
                }
            } else if ((managerBroadcast + ".PLAYLIST_NOT_LOADED").equals(action)) {
                // Need playlist expanded before user can browse.
                loadPlaylistFromManager();
            } else if ((managerBroadcast + ".PLAYLIST_EXPANDED").equals(action)) {
                // Same checks as the loaded case, but the expanded list is not saved here, since
                // the expand request already asked the manager to save after expanding.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        wasPlaying = servicePlaylist.isSameList(playlist);
                    } else {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio552230_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    // Display list.
                    setupList();

                    refreshModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Change header icon if displayed.
                stopRefreshSpinner();
            } else if ((managerBroadcast + ".PLAYLIST_SAVED").equals(action)) {
                // Nothing to do.
            } else if ((managerBroadcast + ".ERROR").equals(action)) {
                // The status extra is a PlaylistStatus name; valueOf throws for an unknown name.
                // Only ERROR_EXPANDING stops the spinner.
                String errorString = intent.getStringExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // Hands the new list to the service and keeps the service's current track. If the service
        // list neither matches nor is the same list, it returns and the service keeps its own
        // list. Otherwise the playing item is located in the new list, by item and then by uri,
        // and the list takes the service's playback state.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison cache is cleared first so matches and isSameList compare the new
                // list instead of an earlier result.
                Playlist.clearCompareCache();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameList(loadedPlaylist)) {
                        return;
                    }
                    // If the service's current index doesn't match what's playing, look it up.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but it plays the item at index 2 of the new
                    // list; the lookup finds 2 and sets it as current. When nothing is found, the
                    // index stays unset.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = loadedPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylistToManager() {
        // The manager reads the list to save from its static slot, so it is set before the SAVE
        // intent starts the service.
        Intent intent = new Intent("com.mivorio.dev842139.app994730.Audio552230.PlaylistManager.action.SAVE", null,
                this, Audio552230_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", "Audio552230_playlist.json");

        // Save the current playlist so the manager knows what to save.
        Audio552230_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another list are ignored, so this screen's controls only follow its
            // own playback.
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist.
            if (!isPlayingOwnPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the position, before any audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped resets the bar and buttons and clears the title, but a no_track
                        // title is kept as it is.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the time; Playing refreshes
                        // everything, which also restarts the polling loop.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates set the bar and time directly, in the same unit as the
                    // polling loop.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app994730.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // shown, the new text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev842139.app994730.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev842139.app994730.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message leaves it as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
