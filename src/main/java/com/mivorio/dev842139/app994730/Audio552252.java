/*
 * Shows an audio playlist, plays its tracks through a bound AudioService and offers per-track
 * actions such as setting a ringtone, notification or alarm sound, sharing, showing track
 * information and managing cached downloads. The playlist is either built directly from resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio552252_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the playback service and registers three receivers, and
 * onStop undoes both; playbackConnection then reconciles the activity's playlist with the
 * service's so the controls act on one shared list. Shuffle and repeat modes are stored in
 * SharedPreferences and copied into both playlists. Track information runs in steps: the context
 * menu stores pendingTrackInfoItem and shows progress dialog 3, whose onPrepareDialog starts a
 * background fetch whose callback fills the trackInfo fields and shows dialog 2.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio552252 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextListener {

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether "material"
     * is reachable from this activity.
     */
    private static MivorioActivity.ActivityHelper materialChecker = new MivorioActivity.ActivityHelper();

    private static boolean defaultsApplied = true;

    /**
     * Tint for controls in their active state; applyThemeColors replaces it, and it is called from
     * onCreate and again from onToolbarSwatchReady.
     */
    private int activeTint = -536870913;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True only between playbackConnection.onServiceConnected and onStop or a disconnect;
     * playTrackAt checks it to decide between binding and refreshing the UI directly.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a request that never connected.
     */
    private boolean bindRequested = false;

    /**
     * Gates the ringtone context menu entry and its handler; the entry also needs a phone radio,
     * checked by hasPhoneService.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Gates the notification-sound context menu entry and its handler in onContextItemSelected.
     */
    private boolean notificationEnabled = true;

    /**
     * Gates the alarm-sound context menu entry and its handler in onContextItemSelected.
     */
    private boolean alarmEnabled = true;

    /**
     * Gates the per-track share context menu entry; the options menu share action is gated
     * separately by shareMenuEnabled.
     */
    private boolean shareEnabled = true;

    private int toolbarColor;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
     * it is played once both the service and the playlist are ready, then reset to -1 so it never
     * plays twice.
     */
    private int autoPlayTrack = -1;

    private Toast toast = null;

    /**
     * Tone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 means
     * nothing is pending. The permission flows set it, and every decline, cancel or completion
     * resets it.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist index of the track waiting for a tone to be set; kept in step with
     * pendingRingtoneType and reset to -1 alongside it.
     */
    private int pendingTrackIndex = -1;

    private int inactiveTint = -536870913;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When true, track 0 is played once both service and playlist are ready; onCreate resets it to
     * false.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when the activity retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action of the current options menu; null when the menu has not been created yet
     * or needRefresh removed the action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it later; it is also kept in saved state.
     */
    private boolean refreshAnimating;

    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * Result of Playlist.isExpandable on the resource arrays; it decides between loading through
     * the playlist manager and building the list directly, and whether onStop saves the list.
     */
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The list this activity shows; playbackConnection may replace it with the service's own
     * object when both hold the same list, so later changes are shared.
     */
    private Playlist playlist;

    private SetRingtoneReceiver setRingtoneReceiver;

    private CacheRequest pendingCacheTask;

    /**
     * Set true when cacheConnection connects and false when it disconnects.
     */
    private boolean cacheBound;

    /**
     * Background pass that reconciles cache entries with playlist items; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Bound cache service; while null, cache actions fall back to startService intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Last text passed to setTrackTitle, kept even if the view was missing; it is saved across
     * recreation and compared with the no_track string to decide whether to refresh the title.
     */
    private String statusText;

    /**
     * Lazily looked-up title view; onStop and playTrackAt clear it so the next setTrackTitle looks
     * it up again.
     */
    private TextView trackTitleView;

    /**
     * Seek bar, looked up again on every updatePlaybackUi; onStop nulls it, which also ends the
     * progressUpdater loop.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Service reference taken from the binder in playbackConnection and dropped in onDestroy; null
     * means every control either does nothing or acts only on the local playlist.
     */
    private AudioService audioService;

    /**
     * -1 means not resolved yet; onCreate fills it from ThemeResolver, and the share fallback text
     * passes it to getAppName.
     */
    int themeColor = -1;

    /**
     * Content view of track info dialog 2, inflated when that dialog is created and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Text fields of the track info dialog; they are all saved in onSaveInstanceState so a
     * recreated activity can show the same dialog again without fetching.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoShoutcast;

    /**
     * Vertical scroll offset of the info dialog's ScrollView; saved while the dialog shows and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    String trackInfoYear;

    String trackInfoDescription;

    /**
     * Item whose information is being fetched; it is saved as a parcelable, so after recreation
     * onCreate knows a fetch was under way and dialog 3 can start it again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running metadata fetch; callbacks that find it null drop their result, which is how
     * cancelling dialog 3 or onDestroy discards late results.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while the info dialog is on screen; the dialog's OK and cancel handlers reset it, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * URI of the last live stream whose metadata fetch failed; isUnseenHtml compares against it so
     * the same stream is not fetched again. It is volatile so a write on one thread is seen on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * Builds share text as the title followed by whichever of artist, album and year are present
     * in parentheses; for example title "Song", no artist, album "A", year "1999" gives "Song (A,
     * 1999)". Without a title the URI alone is used, and a null item gives empty text. The result
     * is always the listening_to string formatted with that text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail is present, so a title with
                // no details stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their URI after a space so the shared text carries a playable
                // link; local items share the title only.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending tone request, then either starts the storage-permission flow or sets the
     * tone at once. Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
     * nothing and only clears the pending state. The permission request uses the type as its
     * request code, which is how onRequestPermissionsResult knows which tone to set.
     */
    private void requestToneSet(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the confirm dialog comes first; OK asks for
            // permission, while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives the same listener to both buttons, so
                                // the button is told apart here by the which argument.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio552252.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returns with the pending fields still set, because onRequestPermissionsResult reads
            // pendingTrackIndex once the user answers.
            return;
        }
        switch (type) {
            case 1: {
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // The request has been carried out directly, so nothing is pending anymore.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills the dialog fields for a live stream. With null or empty metadata only the item title
     * is used and the stream section stays empty. Otherwise the stream title follows the item
     * title after two line breaks, and a five-line block lists status, current and unique
     * listeners, peak, max and bitrate. Artist, album and year are cleared so onPrepareDialog
     * hides those sections.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metaData) {
        String shoutcastInfo;
        if (metaData == null || metaData == StreamMetadata.empty()) {
            shoutcastInfo = "";
            trackInfoTitle = item.title;
        }  else {
            String eol = System.getProperty("line.separator");
            // An empty stream title leaves the plain item title, with no blank lines after it.
            if (metaData.getTitle().length() <= 0) {
                trackInfoTitle = item.title;
            } else {
                trackInfoTitle = item.title + eol + eol + metaData.getTitle();
            }
            StringBuilder sb = new StringBuilder();
            // A non-zero status is shown as online, zero as offline.
            sb.append(getString((metaData.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)));
            sb.append(eol);
            sb.append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_peak_listeners, metaData.peakListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_max_listeners, metaData.maxListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_bitrate, metaData.bitrate));
            shoutcastInfo = sb.toString();
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first, so a later cancel or result sees no running fetch.
     * It then posts the dialog switch to the handler, which was created on the activity's thread,
     * so removing dialog 3 and showing dialog 2 happen on that thread after the current callback
     * returns.
     */
    private void postTrackInfo(final AudioItem item, final StreamMetadata metaData) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, metaData);
                    // A new info dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isUnseenHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint and SHUFFLE keeps the current icon in
     * the active tint; any other mode falls back to the icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it when SHUFFLE, then to the
     * service's playlist. The service list is reshuffled only when there is no activity playlist
     * or hasSameOrder reports a different order from it. The mode is then shown, stored under
     * "PLAYLIST_MODE" with a synchronous commit, and announced by a toast only when message is
     * non-empty; the options menu passes null, so it shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored in the preferences file that loadShuffleMode reads, so getShuffleMode returns
        // this mode from now on, even before a playlist exists.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
     * ALL_TRACKS the plain icon active; any other value falls back to the plain icon inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            int tint;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than by writing to
     * its playlist; the mode is then shown, stored under "REPEAT_MODE" and announced by a toast
     * when message is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share onClickListener, so that listener must check which button was pressed;
     * back or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist; in every other case the play button shows. Each button is looked up lazily and
     * toggled on its own, so a missing view does not stop the other from updating.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI other than the one whose fetch last failed; onPrepareDialog uses it
     * to skip a network fetch for a stream known to fail and show the basic info instead.
     */
    private boolean isUnseenHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Writing system settings is a special permission granted on a system screen, so this stores
     * the pending request and, after confirmation, opens ACTION_MANAGE_WRITE_SETTINGS for this
     * package with request code 50. onActivityResult then resumes the request using the pending
     * fields, while Cancel or dismissing clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app994730"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called just before the matches and isSameList comparisons that follow.
                Playlist.clearCompareCache();
                // If the service list already matches the activity's list, its index is not
                // touched. Otherwise only a loaded list with the same identity as the service's is
                // accepted; any other returns before setPlaylist, so a different playlist keeps
                // playing.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameList(loaded)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the track
                    // actually playing; otherwise the playing item is searched for in the loaded
                    // list, first as an item and then by URI, giving -1 when it is not found.
                    int oldTrack = serviceList.getCurrentIndex();
                    if (oldTrack == -1
                            || !AudioItem.isSameTrack(
                            serviceList.getItem(oldTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldTrack = loaded.indexOf(currentItem);
                            if (oldTrack == -1) {
                                oldTrack = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the loaded list's own current index in
                    // place.
                    if (loaded.isValidIndex(oldTrack)) {
                        loaded.setCurrentIndex(oldTrack);
                    }
                }
                // Carries the service's playback state over, so rows of the new list show the
                // right playing or paused state.
                loaded.playbackState = audioService.getPlaybackState();
            }
            // Reached even when the service had no playlist, so the service always ends up holding
            // the loaded list here.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. One Toast is reused, so a new message replaces the text
     * of the one already showing instead of queueing another behind it.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A value of -1 means the color comes from the toolbar theme's control color; if that theme
     * attribute is missing, activeTint keeps its previous value. inactiveTint is derived from
     * activeTint through getInactiveColor, or equals it when there is no toolbar theme. Play,
     * pause, prev, next and both time texts get the active tint; the shuffle and repeat indicators
     * start inactive, and their update methods switch them to active for enabled modes.
     */
    private void applyThemeColors(int appBarColor) {
        if (appBarColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                appBarColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeAttr));
                activeTint = appBarColor;
            }
        } else {
            activeTint = appBarColor;
        }
        inactiveTint = activeTint;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), activeTint);
        }
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTint);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTint);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, the device has phone service; each
     * failure shows its own toast. The work itself goes to SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type, and its results come back as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (item.type.isLiveStream()) {
                String typeName = getToneTypeName(soundType);
                String message = getString(R.string.unable_to_set_live_stream, typeName);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} else if ((!hasPhoneService()) && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
        } else {
            String typeName = getToneTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the activity playlist's cursor, then takes the item from the adapter, so recyclerView
     * must already be set up. The playlist goes to the service with autoplay off, and the track
     * index is sent in a play intent through startService so the service keeps running beyond the
     * binding. If the service is not bound yet, binding is started and the UI is refreshed when
     * the connection arrives; otherwise it is refreshed at once. Nothing is sent when there is no
     * item or no service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the view up again for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
     * other value, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM;
     * setRingtoneFromItem only receives those.
     */
    private String getToneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Stores the text before touching the view, so onSaveInstanceState keeps the latest title even
     * when the view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as -1 for a row without a position, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552252_activity_title);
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
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (50): {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestToneSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // audioService is non-null here because isPlayingThisPlaylist checks it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
			case 1: {
                if (ringtoneEnabled) {
                    // Write-settings permission is checked before storage permission; without it
                    // the request waits for the system settings screen.
                    if (canWriteSettings()) {
                        requestToneSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestToneSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestToneSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String contents = describeTrack(item);
                            // describeTrack wraps its text in listening_to, so the app-name text
                            // is used only when that result is empty.
                            if (contents.length() == 0) {
                                contents = getString(R.string.listening_to,
                                        ThemeResolver.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, contents);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // The item is stored first because showDialog(3) triggers onPrepareDialog,
                        // which reads pendingTrackInfoItem to start the fetch.
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

			case 11: {
				if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Only downloadable items that are not live streams are downloaded; other
                    // items are ignored without a message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code because the system treats
                        // PendingIntents with the same code and equal intents as one, ignoring
                        // extras, so a shared code could replay another track's index.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app994730.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552252_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app994730.extra.TITLE", title);
                        }
                        // The load request is nested as a PendingIntent so the playback side can
                        // reload "Audio552252_playlist.json" through the playlist manager when the
                        // download finishes.
                        Intent loadIntent = Audio552252_PlaylistManager.buildLoadIntent(
                                this, "Audio552252_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playCacheIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playCacheIntent != null) {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent asks
                            // it to start playback once the file is cached.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playCacheIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY_INTENT", playCacheIntent);
                                startService(downloadIntent);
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

            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            // Queues the download without autoplay; the fallback intent sends
                            // AUTOPLAY false for the same effect.
                            audioCacheService.enqueueDownload(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it the request does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
				break;
			}

            case 16: {
                // Pause only applies to the track the service is currently on in this same list;
                // requests for other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
				break;
			}

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: {
                // For the current track of the service's list the service seeks to 0 and the
                // cached progress is reset; for any other track only the cached progress is reset,
                // which needs the bound cache service. The rows are redrawn only when something
                // was reset.
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSameList(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
				break;
			}

            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        Intent intent;
                        // Deletion goes through an intent when the cache service is not bound, or
                        // straight to deleteCache when it is.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552252_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id declared on its own root instead of
            // being given one by the stub.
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
        // The layout must contain R.id.recycler; playTrackAt, onClick and updatePlaybackUi use it
        // without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeResolver.getThemeId(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way; trackInfoPending then makes the
            // playlist load below use a maximum age of 0.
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
            // Restoring the title right away avoids showing a blank title until the service
            // reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the playlist manager is not already loading, an expandable list is requested through
        // a LOAD intent and arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A
        // non-expandable list is built here from the four resource arrays, with key
        // "Audio552252/playlist_6" and the stored modes, and shown at once.
        if (!Audio552252_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio552252_track_types,
                    R.array.Audio552252_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // While track info is showing or being fetched the load passes a maximum age of 0;
                // otherwise 86400000 ms, which is one day.
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000;
                }
                Intent loadIntent = new Intent("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.action.LOAD", null,
                        this, Audio552252_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", "Audio552252_playlist.json");
                loadIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio552252/playlist_6";
                builder = builder.fromResources(this,
                        R.array.Audio552252_track_files,
                        R.array.Audio552252_track_titles,
                        R.array.Audio552252_track_descriptions,
                        R.array.Audio552252_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example after a rotation, so no new one is started.
            // The flags are recomputed only on a fresh start, because saved state already restored
            // them; the spinner is started if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio552252_track_types,
                        R.array.Audio552252_track_files
                );
                needRefresh = playlistExpandable;
            }
            if (Audio552252_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no running task there is nothing to cancel, and the dialog is left
                        // to the normal cancel handling.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                // This action always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The now-playing text is used unless it is empty or the no_track placeholder; a
                // remote current item adds its URI, separated by a space when text is already
                // present.
                if (audioService != null && audioService.hasTrack()) {
                    String songText = audioService.getNowPlayingText();
                    if (songText != null && songText.length() > 0
                            && !songText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, songText);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
				}
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

            default: {
                result = false;
                break;
            }
        }
		return result || super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            title.setText(R.string.track_has_no_title);
                        } else {
                            title.setText(trackInfoTitle);
                        }
                    }
                    final ScrollView scrollView;
                    View heading;
                    View line;
                    TextView text;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; scrolling earlier would be limited to the old content
                            // height.
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // A live stream is fetched over the network unless its URI failed last time, in
                // which case the basic info is shown at once with empty metadata. A local item is
                // read through AssetMetadataTask for assets or LocalTrackInfoTask otherwise.
                // Without a pending item the dialog is removed with an error toast.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isUnseenHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // Both outcomes go through done, which drops the result when
                            // trackInfoTask is null (cancelled or destroyed). A failure stores the
                            // bad URI in lastBadHtml so later requests skip the fetch; a success
                            // switches to the info dialog.
                            DownloadCallbacks.DownloadListener listener = new DownloadCallbacks.DownloadListener() {
                                @Override
                                public void onResult(StreamMetadata metaData) {
                                    done(null, metaData);
                                }

                                @Override
                                public void onError(String invalidUrl, int code) {
                                    done(invalidUrl, null);
                                }

                                public void done(String invalidUrl,
                                                    StreamMetadata metaData) {
                                    pendingTrackInfoItem = null;
                                    if (trackInfoTask == null) {
                                        return;
                                    }
                                    trackInfoTask = null;
                                    if (metaData == null) {
                                        lastBadHtml = invalidUrl;
                                        removeDialog(3);
                                        Toast.makeText(Audio552252.this, R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        postTrackInfo(item, metaData);
                                    }
                                }
                            };
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            postTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Unlike the stream path, this callback fills the fields and shows dialog
                        // 2 directly; a null result removes the progress dialog and shows an error
                        // toast.
                        MetadataCallback listener =
                                new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata info) {
                                pendingTrackInfoItem = null;
                                if (trackInfoTask == null) {
                                    return;
                                }
                                trackInfoTask = null;
                                removeDialog(3);
                                if (info == null) {
                                    Toast.makeText(Audio552252.this, R.string.unable_to_get_track_info,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoShoutcast = "";
                                    trackInfoYear = info.year;
                                    trackInfoDescription = info.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            }
                        };
                        // An asset path is prefixed with the playlist folder when there is one,
                        // e.g. folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // No list yet when Android shows this dialog again after a rotation: the open fails below.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio552252.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalTrackInfoTask task =
                                    new LocalTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item to fetch, for example when dialog 3 is restored without one;
                    // the posted removal closes the empty progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio552252.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int type;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem(pendingTrackIndex, type);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(pendingTrackIndex, type);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(pendingTrackIndex, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev842139.app994730.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994730.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994730.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app994730.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio552252_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int customColor, int swatchColor) {
        if (customColor != -1) {
            toolbarColor = customColor;
            LinearLayout layout =
                    findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each tick flips the current-time view between visible and invisible, which makes it blink
     * while playback is paused; stopBlink stops the ticks and leaves it visible.
     */
    private TextBlinker blinkController = new TextBlinker(new Runnable() {
        @Override
        public void run() {
            TextView timeView = currentTimeView;
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service, then schedules itself again after
     * 1000 ms while the service is playing. The loop ends once playback stops, the service is gone
     * or seekBar is null, which onStop causes. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar localSeekBar = seekBar;
                if (localSeekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        localSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        localSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        localSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Once connected, the cache service selects "audio_cache.dat" and then mergeAndDelete is
     * called with "Audio552252_cache.dat". A disconnect clears cacheBound and the pending cache
     * request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.select("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio552252_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * On connect the UI is refreshed and blinking starts if this list is paused. If the service
     * holds a non-empty copy of the same list, the activity adopts the service's object so index
     * and state changes are shared; if the service has no list or an empty one, it is given this
     * activity's list. A different non-empty list is left playing. A pending autoplay then runs
     * once, and both mode indicators are updated.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameList(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Private preferences file that holds "REPEAT_MODE" and "PLAYLIST_MODE".
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app994730.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; the playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which happens only without a preferences file.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored mode first, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key gives "OFF". Enum valueOf throws IllegalArgumentException if the stored name
     * is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";
            String text = prefs.getString(key, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }
        return mode;
    }

    /**
     * A missing key gives "SEQUENTIAL"; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            String text = prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }
        return mode;
    }

    /**
     * Uses getPreferences, a file private to this activity class, separate from getAppPrefs; a
     * missing "listIndex" scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "listIndex";
            int index = prefs.getInt(key, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
     * playlist's playback state and current track when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service exists and holds the same list as this activity; playback
     * controls, broadcasts and the seek bar act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the check succeeds
     * outright.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * If the refresh action exists, a ProgressBar replaces its icon and the deferred flag is
	 * cleared; otherwise the request is remembered in refreshAnimating until onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any deferred spinner request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

    /**
     * Looks up the seek bar again on every call, because onStop clears it. When the service holds
     * this list, the bar is enabled, sized to the track duration, positioned, given a seek
     * listener and, while playing, updated every second. Otherwise the bar, both times and the
     * title return to the idle "no track" state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is set or the
                    // placeholder shows, so text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // time text follows the drag in either case.
                        if (fromUser
                                && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gives the manager a fresh empty list carrying the key, modes and owner class, then asks it
     * to expand that list from the four resource arrays and save it afterwards. The result comes
     * back as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552252_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio552252/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio552252_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552252_track_files);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552252_track_titles);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552252_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552252_track_types);

        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", "Audio552252_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new list, and the scroll position
     * is restored. Pending autoplay starts only when the service is stopped, or paused on a
     * different list, so it never interrupts playback; the request is used up either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio552252));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The list is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent, and the manager reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.action.SAVE",
                null, this, Audio552252_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", "Audio552252_playlist.json");
        Audio552252_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking only when the time view exists, and leaves the view visible so a stop during
     * the invisible phase does not hide it.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app994730.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the new list, keep the current
     * modes, reconcile it with the service and redraw; only LOADED saves it again and refreshes
     * the playback UI. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is true when the service has no list or holds the same list as before,
                // whether or not it is playing; it is read before playlist is replaced.
                boolean audioPlayerIsPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameList(playlist)) {
                        audioPlayerIsPlaying = true;
                    }
                }
                // The modes are read before playlist is replaced, so any fallback in getRepeatMode
                // or getShuffleMode still sees the old list.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loaded = Audio552252_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (audioPlayerIsPlaying) {
                        // audioService is non-null here because the flag can only be true when it
                        // was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlayerIsPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameList(playlist)) {
                        audioPlayerIsPlaying = true;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loaded = Audio552252_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No save here: the EXPAND request already asked the manager to save after
                    // expanding.
                    if (audioPlayerIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS");
				if (text != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Ignores every broadcast unless the service holds this activity's list. STATE_CHANGED updates
     * buttons, progress, blinking and title for each playback state, then redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows
     * the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                    case Preparing: {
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
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app994730.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.NOW_PLAYING_TEXT");
                String nowPlaying;
                // Empty text shows the placeholder. New text arriving while stopped stays blank
                // unless the placeholder is showing, which matches the blank title set by the
                // Stopped case.
                if (text != null && text.length() != 0) {
                    nowPlaying = text;
                    if (audioService != null && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app994730.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app994730.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE");
				if (text != null) {
                    setTrackTitle(text);
				}
			}
		}
	}

    /**
     * Reconciles cache entries with files on disk and with the current playback state, on a
     * background thread, and returns whether any entry changed so onPostExecute can redraw the
     * rows. It reads the activity's playlist and services through its activity field, which must
     * be set before execute. Each loop checks isCancelled, so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio552252 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean updateList = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean cleanupEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean inSync = activity.playlist.isSameList(
                            activity.audioService.getPlaylist());
                    AudioItem current;
                    if (inSync) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another list, no item counts as current, because
                        // every use of isCurrent is also gated by inSync.
                        current = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            boolean hasItem = activity.audioCacheService.hasItem(uri);
                            if (hasItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A complete entry stays complete only when cleanup is enabled and
                                // its file exists under getPath; in every other case it is marked
                                // incomplete and the list needs a redraw.
                                if (cacheItem.complete) {
                                    int validCache = 0;
                                    if (cleanupEnabled) {
                                        boolean exists = false;
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(
                                                    activity.audioCacheService.getPath(cacheItem.fileName));
                                            exists = cacheFile.exists();
                                        }
                                        if (exists) {
                                            validCache = 1;
                                        }
                                    }
                                    if (validCache != 0) {
                                    } else {
                                        activity.audioCacheService.setComplete(uri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepCache = false;
                                    if (cleanupEnabled) {
                                        boolean exists = false;
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(
                                                    activity.audioCacheService.getPath(cacheItem.fileName));
                                            exists = cacheFile.exists();
                                        }
                                        keepCache = exists;
                                    }
                                    if (keepCache) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are sent to the download
                                // queue again, but only for downloadable items that are not live
                                // streams. Entries still marked playing or streaming that are not
                                // the current track are set to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!inSync || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (inSync && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a playback service only the file checks run; playing states are not
                    // touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean hasItem = activity.audioCacheService.hasItem(uri);
                        if (hasItem) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.complete) {
                                boolean keepCache = false;
                                if (cleanupEnabled) {
                                    boolean exists = false;
                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(
                                                activity.audioCacheService.getPath(cacheItem.fileName));
                                        exists = cacheFile.exists();
                                    }
                                    keepCache = exists;
                                }
                                if (keepCache) {
                                    continue;
                                }
                                activity.audioCacheService.setComplete(uri, false);
                                updateList = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepCache = false;
                                if (cleanupEnabled) {
                                    boolean exists = false;
                                    if (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(
                                                activity.audioCacheService.getPath(cacheItem.fileName));
                                        exists = cacheFile.exists();
                                    }
                                    keepCache = exists;
                                }
                                if (keepCache) {
                                    activity.audioCacheService.setComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            } else {
                                continue;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateList;
        }

        @Override
        protected void onCancelled() {}

        /**
         * The result is a Boolean; the rows are redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Download listener tied to one item: a result goes to postTrackInfo, and an error is handled
     * by the rule in onError.
     */
    static final class TrackDownloadListener implements DownloadCallbacks.DownloadListener {
        private final Audio552252 owner;
        private final AudioItem item;

        TrackDownloadListener(Audio552252 owner, AudioItem item) {
            this.owner	= owner;
            this.item		= item;
        }

        @Override
        public final void onResult(StreamMetadata info) {
            owner.postTrackInfo(item, info);
        }

        @Override
        public final void onError(String invalidUrl, int code) {
            // Only codes -3 and -1 keep the URL; all other codes are ignored.
            if (code == -3 || code == -1) {
                owner.lastBadHtml = invalidUrl;
            }
        }
    }

    /**
     * Metadata callback tied to one item. Unlike the inline callback in onPrepareDialog, it does
     * not check trackInfoTask, and a null result still opens the info dialog with empty artist,
     * album and year. The description always comes from the item, and the options menu is
     * invalidated before dialog 2 is shown.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
        private final Audio552252 owner;
        private final AudioItem item;

        TrackMetadataCallback(Audio552252 owner, AudioItem item) {
            this.owner	= owner;
            this.item		= item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.pendingTrackInfoItem = null;
            owner.trackInfoTitle = item.title;
            if (metadata != null) {
                owner.trackInfoArtist		= metadata.artist;
                owner.trackInfoAlbum		= metadata.album;
                owner.trackInfoYear			= metadata.year;
            } else {
                owner.trackInfoArtist		= "";
                owner.trackInfoAlbum		= "";
                owner.trackInfoYear			= "";
            }
            owner.trackInfoShoutcast		= "";
            owner.trackInfoDescription	= item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo		= true;
            owner.supportInvalidateOptionsMenu();
            owner.showDialog(2); // TRACK_INFORMATION
        }
    }
}
