/*
 * Shows a list of audio tracks and drives playback, downloads and ringtone setting for it through
 * services it binds to or starts. At creation the list is either built at once from resource
 * arrays or requested from Audio552247_PlaylistManager. The manager answers with local broadcasts,
 * and PlaylistManagerReceiver adopts the list it leaves in that class's static current-playlist
 * holder. onStart binds AudioService and registers three local receivers; onStop unbinds and
 * unregisters them. While the service plays the same list, its state and position broadcasts
 * update the seek bar, times, title and play/pause buttons. Context-menu groups carry row
 * positions as item ids, and a ringtone request survives permission prompts in pendingType and
 * pendingIndex.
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

import com.mivorio.dev842139.app994730.CacheItem.CacheState;
import com.mivorio.dev842139.app994730.Playlist.RepeatMode;
import com.mivorio.dev842139.app994730.Playlist.ShuffleMode;
import com.mivorio.dev842139.app994730.Playlist.TrackAdvanceReason;

import java.io.File;
import java.io.IOException;

public class Audio552247 extends MivorioActivity
                            implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
                                       PlaylistAdapter.PlaylistContextListener {

  /**
   * Registered in onStart for the audio service's local broadcasts and mirrors them in the control
   * bar. It reads the enclosing activity's fields directly, so it must only run on the main
   * thread, as LocalBroadcastManager delivers it there.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The gate comes before any action is examined, so while the service is unbound or playing
      // another list, every broadcast is ignored, errors included.
      if (!isPlayingPlaylist()) return;

      if ("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.STATE");
        intent.getIntExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
        // valueOf throws on a name that is no PlaybackState constant and on a missing extra, so
        // senders of STATE_CHANGED must always put the state name.
        AudioService.PlaybackState state =
          AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing already passes true so the pause button shows while the track loads, and the
          // elapsed time restarts from 0:00.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            resetTimeBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Stopped:
            // onStop drops the cached seekBar, so a broadcast arriving after a restart looks the
            // view up again before using it.
            if (seekBar == null)
              seekBar = findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            resetTimeBlink();
            // The title is cleared only when it is not already the "no track" text, so that
            // placeholder survives a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            resetTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Only the Paused state starts the blink of the elapsed time; Preparing, Stopped and
            // Playing all end it through resetTimeBlink.
            if (blinker != null) blinker.start();
            break;
          default:
            break;
        }
        // Every state change redraws all rows. recyclerView is used without a null check, so it
        // relies on onCreate having found R.id.recycler.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is in the same units as getDuration, which updateSeekBar sets as the
          // bar's maximum; a missing extra moves the bar to 0.
          int position =
            intent.getIntExtra("com.mivorio.dev842139.app994730.extra.SEEK_POSITION",
                               0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying =
          intent.getStringExtra("com.mivorio.dev842139.app994730.extra.NOW_PLAYING_TEXT");
        // A null or empty text shows the "no track" string. When the service is stopped and the
        // title is something else, the title is blanked instead, matching the Stopped branch
        // above.
        if (nowPlaying == null || nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                   statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      } else if (!"com.mivorio.dev842139.app994730.broadcast.TRACK_CHANGED".equals(action)
                 && "com.mivorio.dev842139.app994730.broadcast.ERROR".equals(action)) {
        // Only ERROR broadcasts get here. A message replaces the track title; a null message
        // leaves the title as it was.
        String errorMessage =
          intent.getStringExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE");
        if (errorMessage != null) setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Registered for the ringtone service's two result broadcasts; neither changes anything on
   * screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      //noinspection StatementWithEmptyBody
      if ("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do when the ringtone has been set
      } else if ("com.mivorio.dev842139.app994730.SetRingtoneService.ERROR".equals(action)) {
        // Errors are not reported here
      }
    }
  }

  /**
   * Handles the playlist manager's results. A loaded or expanded list becomes this screen's list,
   * is synced with the service and shown. A list that could not be loaded is rebuilt by expansion,
   * and an expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Hand the loaded playlist to the service only if it has none or is playing this one
        boolean isPlaying = true;
        // Computed before playlist is replaced, so it compares the service's list with the list
        // shown so far. It is false when the service is unbound, and true when the service has no
        // list or holds the same one.
        if (audioService == null || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameList(playlist))) {
          isPlaying = false;
        }
        // The modes are read before the swap, so any fallback in getRepeatMode or getShuffleMode
        // uses the old list. Copying them onto the new list makes it follow the current settings
        // rather than the ones stored with it.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        // The manager hands the list over through its static holder, not through the intent. A
        // null holder leaves the current list and screen unchanged.
        Playlist pl = Audio552247_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist runs first so the service's current track carries over to the new
          // list before it is shown and saved.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Writing the list back right after loading points the manager's static holder at this
          // same instance again.
          savePlaylistToFile();
          if (isPlaying) {
            // setPlaylist is always followed by startIndex = 0 wherever this file hands a list to
            // the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();

          if (audioService != null) {
            // updateSeekBar above does not start the blink, so a service that is already paused
            // gets its blinking time here.
            if (isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
              if (blinker != null) blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no list could be loaded, the list is rebuilt from the resource arrays; a
        // PLAYLIST_EXPANDED or ERROR broadcast follows.
        expandPlaylist();
      } else if ("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as for a loaded list, but without saving here, because expandPlaylist
        // already asked the manager to save after expanding.
        boolean isPlaying = true;
        if (audioService == null || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameList(playlist))) {
          isPlaying = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Audio552247_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Runs even when the holder was empty, so the spinner that expandPlaylist started never
        // keeps turning after the reply.
        stopRefreshSpinner();
      } else if (!"com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.ERROR".equals(action)) {
        // valueOf throws on a status name that is no PlaylistStatus constant. Only ERROR_EXPANDING
        // acts, stopping the spinner, and other statuses leave the screen unchanged.
        String statusName = intent.getStringExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Static, so it is shared by every instance of this screen; isParentReachable passes it this
   * activity and "material".
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * Ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog is shown while a
   * track's details are fetched, and the info dialog shows the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO
   * holds the parcelable item whose details were still being fetched.
   */
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
  private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_STATUS_TEXT = "StatusText";

  /**
   * One name is used for the manager's LOAD, SAVE and EXPAND intents and for the load intent
   * attached to a download-and-play request.
   */
  private static final String PLAYLIST_FILENAME = "Audio552247_playlist.json";

  /**
   * -1 means unset; onCreate fills it from ThemeResolver.getThemeId, and share text passes it to
   * ThemeResolver.getAppName.
   */
  int accentColor = -1;
  private int toolbarColor;
  /**
   * The last text given to setTrackTitle. It is saved across recreation and compared with the "no
   * track" string to decide whether a title may be replaced.
   */
  private String statusText;

  /**
   * The ringtone request in progress, as context-menu group 1 to 3 and row position, kept while a
   * permission dialog or the system settings screen is open. -1 in both means no request.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * True when the track resources need expansion by the manager. It decides whether the refresh
   * action is offered, whether onStop saves the list and whether onRestart refreshes ads.
   */
  private boolean playlistExpandable;
  /**
   * When true, refreshList or onServiceConnected plays track 0 once and then clears it; onCreate
   * starts it as false.
   */
  private boolean startPlayback;

  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Null until the options menu exists, or when there is no refresh action. startProgressWhenReady
   * defers the spinner until the item is created.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  private Playlist playlist;
  private CacheRequest cacheRequest;
  /**
   * Cancelled and dropped in onStop so a running reconciliation stops with the screen.
   */
  private CacheSyncTask syncTask;

  private AudioService audioService;
  private AudioCacheService cacheService;

  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView, titleView;
  private ImageButton playButton, pauseButton;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState can
   * read its scroll offset.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the info dialog's content, so it can be rebuilt with the same text
   * and scroll position after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * The row whose details are being fetched. onPrepareDialog reads it to choose a fetch task, and
   * it is cleared when the result is shown or the fetch is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares a live stream's uri with this value; when they are equal, the info dialog
   * opens with empty metadata instead of starting a MetadataTask. It is volatile so a write from
   * another thread is seen by the main thread.
   */
  volatile String lastBadHtml;

  /**
   * Both start as white with alpha 0xDF; applyToolbarTheme replaces them with theme colours, and
   * the shuffle and repeat indicators switch between them by mode.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * bindPending is set as soon as bindService is called, so onStart does not bind twice before
   * onServiceConnected arrives. onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private boolean cacheBound;

  /**
   * Each flag adds its context-menu entry and also gates the handling of that entry in
   * onContextItemSelected.
   */
  private boolean allowRingtone = true;
  private boolean allowNotification = true;
  private boolean allowAlarm = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;

  private PlayerType playerType = PlayerType.STREAM;
  private boolean blinkVisible = false;

  /**
   * One toast is reused so that quick mode changes replace its text instead of queueing several
   * toasts.
   */
  private Toast toast = null;
  /**
   * A row index from the launch intent's "AutoPlayTrack" extra. Once both the list and the service
   * are ready it is played, or dropped, and reset to -1.
   */
  private int autoPlayTrack = -1;
  private int lastRotation = -1;

  /**
   * A color of -1 means the colour is taken from the toolbar_theme attribute; if that attribute is
   * missing, activeColor keeps its previous value. inactiveColor is derived from activeColor.
   * Play, pause, prev, next and the time and title texts get the active colour, and the shuffle
   * and repeat indicators get the inactive one until their update methods tint them by mode.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeRes));
        activeColor = color;
      }
    } else {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
    }
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    ImageView view = findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552247_activity_title);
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
    // The names come from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper with this activity and the key "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * When the service connects, its instance is taken from the binder and the controls are
   * refreshed. A service list that is non-empty and the same list as ours replaces our instance,
   * so both share one current index and state. A service with no list, or an empty one, receives
   * ours, and a different non-empty list is left alone. A pending autoplay track, or
   * startPlayback, then plays, and playTrack hands our list over in either case.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      // Throws ClassCastException if the binder is not a ServiceBinder, so AudioService must
      // return one from its bind.
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = (AudioService)serviceBinder.serviceRef.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService != null) {
        if (isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          if (blinker != null) blinker.start();
      }
      if (playlist != null && audioService != null) {
        // Use the service's playlist when it holds the same list, otherwise hand ours to the service
        Playlist sPlaylist = audioService.getPlaylist();
        if (sPlaylist != null && sPlaylist.size() != 0) {
          if (playlist.isSameList(sPlaylist)) {
            playlist = sPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter gets the service's instance too, so the rows show the same current track
            // the service uses.
            if (adapter != null) adapter.setPlaylist(sPlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlayback = false;
        } else if (startPlayback) {
          playTrack(0);
          startPlayback = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
      cacheBound = true;
      // select is called before mergeAndDelete, each with its own file name; keep this order.
      cacheService.select("audio_cache.dat");
      cacheService.mergeAndDelete("Audio552247_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheRequest = null;
    }
  };

  /**
   * Background reconciliation of the cache service's records with the files on disk and with
   * current playback. activity must be set before execute. The Boolean result says whether any
   * record changed, and onPostExecute then redraws the list on the main thread.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio552247 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      int count;
      AudioItem item;
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.cacheService != null)) {
        // keepAudio decides whether a finished download counts only while its file is present;
        // cacheAudio decides whether queued downloads are resumed.
        boolean keepAudio = CacheSettings.isEnabled();
        boolean cacheAudio = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isPlayingPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
          // The placeholder's match result never decides anything alone, because both later uses
          // also test isPlayingPlaylist.
          AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          count = activity.playlist.size();
          // isCancelled is checked on every item, so onStop's cancel stops the pass after the
          // current track.
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean currentItemMatches = item.matches(currentItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A complete record whose file is missing, or kept while keepAudio is off, is
                // marked incomplete. For example, a complete item with fileName "x" and no file at
                // the cache path becomes incomplete, and changed becomes true.
                if (cacheItem.complete) {
                  if (!(keepAudio && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.cacheService.setComplete(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  if (keepAudio && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setComplete(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheState.NONE);
                  }
                  changed = true;
                }
                CacheState status = cacheItem.state;
                // Resume queued downloads and stop items that are no longer playing
                if (cacheAudio && (status == CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.enqueueDownload(item.uri);
                  }
                } else if (((status == CacheState.PLAYING) || (status == CacheState.STREAMING))
                           && (!isPlayingPlaylist || !currentItemMatches)) {
                  activity.cacheService.setStatus(uri, CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track of this list takes STREAMING, PLAYING or PAUSED from the
              // service. A stopped service leaves its record as it is.
              if (isPlayingPlaylist && currentItemMatches) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no audio service only the file checks run; playback states are left untouched,
          // and the continue statements skip records that need no change.
          count = activity.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.complete) {
                  if (keepAudio && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setComplete(uri, false);
                } else {
                  if (cacheItem.state != CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepAudio && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setComplete(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so this unboxing cannot fail.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Each tick shows or hides the elapsed time and flips blinkVisible, so successive ticks
   * alternate; TextBlinker decides when the ticks run.
   */
  private TextBlinker blinker = new TextBlinker(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * The time is forced visible after stopping, because a stop in the middle of the blink could
   * leave it hidden.
   */
  private void resetTimeBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
   * without a button goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * type is the context-menu group: 1 ringtone, 2 notification, 3 alarm. Without storage
   * permission it shows the rationale dialog or requests the permission directly, using type as
   * the request code, so onRequestPermissionsResult can map it back. The pending values then stay
   * set until that result arrives. With permission it dispatches at once and clears them.
   */
  private void requestRingtone(int type, int trackPosition) {
    pendingType = type;
    pendingIndex = trackPosition;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat
                                    .requestPermissions(Audio552247.this,
                                                        new String[]{
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingType);
                                  break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  pendingType = -1;
                                  pendingIndex = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                              pendingType = -1;
                              pendingIndex = -1;
                            }
                          });
        return;
      }
      ActivityCompat
        .requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }
    // Context menu groups 1, 2 and 3 map to ringtone, notification and alarm sounds
    switch (type) {
      case 1:
        startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * The checks run in order: storage, list, row, live stream, then phone capability for ringtones
   * only; each failure shows its own toast. Only the three RingtoneManager types reach here, since
   * getRingtoneTypeName throws for any other. The service reports back through
   * SetRingtoneReceiver.
   */
  private void startSetRingtone(int trackPosition, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
    } else if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      AudioItem item = null;
      if (playlist.isValidIndex(trackPosition))
        item = playlist.getItem(trackPosition);
      if (item == null) {
        Toast.makeText(this,
                       R.string.error_could_not_get_selected_item,
                       Toast.LENGTH_LONG).show();
      } else if (item.type.isLiveStream()) {
        Toast.makeText(this,
                       getString(R.string.unable_to_set_live_stream,
                                 getRingtoneTypeName(type)),
                       Toast.LENGTH_LONG).show();
      } else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                       Toast.LENGTH_LONG).show();
      } else {
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
    }
  }

  /**
   * False for null and for the one uri stored in lastBadHtml, true otherwise.
   */
  private boolean isNewHtml(String html) {
    return html != null && (!html.equals(lastBadHtml));
  }

  /**
   * Created with the activity on the main thread, so runnables posted to it run there even when a
   * fetch task calls showTrackInfo.
   */
  private final Handler handler = new Handler();

  /**
   * With real metadata the title is the item title, two line separators and the stream title if
   * one exists. For example, "Song" and "Live" give "Song", a blank line, then "Live". The second
   * block lists online status, listeners, peak, maximum and bitrate, one per line. Artist, album
   * and year are blanked, so the dialog hides those rows. metadata is compared with
   * StreamMetadata.empty() by reference.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    String text = "";
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String lineSep = System.getProperty("line.separator");
      trackInfoTitle = (metadata.getTitle().length() > 0) ? item.title
        + lineSep + lineSep + metadata.getTitle() : item.title;
      text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
        getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
    }
    trackInfoShoutcast = text;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The task and pending item are cleared first, so the progress dialog's cancel listener no
   * longer finds a fetch to cancel. The dialog swap is posted so it runs on the main thread.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise the file is
   * looked up under the service's path for that name.
   */
  private boolean isCachedFilePresent(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
           && new File(cacheService.getPath(fileName)).exists();
  }

  /**
   * When the service's list differs from the shown one but is the same list as the loaded one, the
   * service's current track is carried over. A valid service index is kept; otherwise the
   * service's current item is searched in the loaded list, first by item and then by uri. For
   * example, if index 3 no longer holds the playing item and loaded.indexOf finds it at 5, the
   * loaded list's current index becomes 5. A service list that is another list entirely stops the
   * sync without handing over.
   */
  private void syncServicePlaylist(Playlist loaded) {
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.clearCompareCache();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameList(loaded)) {
            return;
          }
          // Carry the service's current track over to the loaded playlist
          int servicePlaylistPosition = servicePlaylist.getCurrentIndex();
          if ((servicePlaylistPosition == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistPosition), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              servicePlaylistPosition = loaded.indexOf(item);
              if (servicePlaylistPosition == -1)
                servicePlaylistPosition = loaded.indexOfUri(item.uri);
            } else {
              servicePlaylistPosition = -1;
            }
          }
          if (loaded.isValidIndex(servicePlaylistPosition)) loaded.setCurrentIndex(servicePlaylistPosition);
        }
        // The service's playback state is copied onto the loaded list before it replaces the
        // service's list.
        loaded.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  /**
   * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. With
   * permission the pending request resumes through requestRingtone, which then checks storage
   * permission; without it the request is dropped.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingIndex != -1) {
            requestRingtone(pendingType, pendingIndex);
          }
        } else {
          pendingType = -1;
          pendingIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, result);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this list to the service and starts it at the list's current index. Prev and next
   * go to the service only while it plays this list; otherwise they just move this list's current
   * index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
   * OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;

    int viewId = view.getId();

    if (viewId == R.id.play) {
      if (audioService == null) return;

      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // getCurrentIndex can be -1 (elsewhere it is compared with -1), and that value is sent
      // unchanged.
      intent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
      startService(intent);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (viewId == R.id.prev) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(TrackAdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * The item id is the row position, which onContextItemSelected reads back as the track index.
   * The group id selects the action: 6 details, 1 ringtone (only on phone-capable devices), 2
   * notification, 3 alarm, 4 share.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (allowRingtone && isPhoneCapable())
        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
      if (allowNotification)
        menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
      if (allowAlarm)
        menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
      if (allowShare)
        menu.add(4, pos, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the row position set when the menu was built; -1 is left to the superclass.
    int itemId = item.getItemId();
    if (itemId == -1) return super.onContextItemSelected(item);
    Intent intent = null;

    switch (item.getGroupId()) {
      case 1:
        // Groups 1 to 3 first need permission to write system settings. Without it the request
        // waits on the settings screen, and onActivityResult resumes it.
        if (allowRingtone) {
          if (canWriteSettings()) {
            requestRingtone(1, itemId);
          } else {
            requestWriteSettings(1, itemId);
          }
        }
        break;
      case 2:
        if (allowNotification) {
          if (canWriteSettings()) {
            requestRingtone(2, itemId);
          } else {
            requestWriteSettings(2, itemId);
          }
        }
        break;
      case 3:
        if (allowAlarm) {
          if (canWriteSettings()) {
            requestRingtone(3, itemId);
          } else {
            requestWriteSettings(3, itemId);
          }
        }
        break;
      case 4:
        if (allowShare) {
          AudioItem audioItem = null;
          if (playlist != null) {
            audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String trackText = buildTrackText(audioItem);
              // An empty text falls back to "listening to" with the app name.
              if (trackText.length() == 0)
                trackText = getString(R.string.listening_to, ThemeResolver.getAppName(this, accentColor));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // The fetch starts in onPrepareDialog, which reads this field when the progress dialog
            // is shown.
            pendingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      // Download and play. A PendingIntent that starts AudioService playing this row, with list
      // id, manager prefix, title and a load PendingIntent for the saved list, is passed to the
      // cache download, to fire when it finishes.
      case 11:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null && (trackItem.isDownloadable() && !trackItem.type.isLiveStream())) {
            // Each PendingIntent gets a fresh request code. With flags 0 an existing PendingIntent
            // for an equal intent and the same code would be returned with its old extras, so the
            // new ones would be lost.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = trackItem.title;
            Intent playIntent = new Intent("com.mivorio.dev842139.app994730.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_ID",
                                  currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_MANAGER_PREFIX", Audio552247_PlaylistManager.getActionPrefix());
            if (title != null && (!title.isEmpty()))
              playIntent.putExtra("com.mivorio.dev842139.app994730.extra.TITLE", title);
            Intent loadIntent = Audio552247_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playCacheIntent = PendingIntent.getService(this, requestCode,
                                                                     playIntent, 0);
            if (playCacheIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              break;
            }
            // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it with
            // the same autoplay PendingIntent.
            if (cacheService != null) {
              cacheService.download(trackItem.uri, false, true, playCacheIntent);
            } else {
              intent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD",
                                  null,
                                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI",
                              trackItem.uri);
              intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY_INTENT", playCacheIntent);
              startService(intent);
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Live streams and non-downloadable items are skipped without a message; the download
            // is queued directly when the cache service is bound, else requested by intent with
            // autoplay off.
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService == null) {
                Intent cacheIntent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI",
                                     audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", false);
                startService(cacheIntent);
              } else {
                cacheService.enqueueDownload(audioItem.uri);
              }
            }
          }
        }
        break;
      case 13:
        if (playlist != null && (cacheService != null)) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      case 16:
        if (audioService != null && playlist != null) {
          // Pause, and stop below, act only when the service plays this list and the row is its
          // current track; other rows are ignored.
          if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {

          if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;
      case 18:
        if (audioService != null && (playlist != null)) {
          // Restart from zero: for the current track the service also seeks to 0, and in both
          // cases the cached progress for the row's uri is reset. dirty triggers one redraw.
          boolean dirty = false;
          if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setProgress(playlist.getUri(itemId), 0);
            dirty = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(itemId), 0);
            dirty = true;
          }
          if (dirty) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (cacheService == null) {
              // Without a bound cache service the delete goes through a DELETE intent, otherwise
              // it is a direct call.
              intent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DELETE",
                                  null,
                                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI",
                                   audioItem.uri);
              startService(intent);
            } else cacheService.deleteCache(audioItem.uri);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  private static String getAnalyticsEvent() {
    // "Audio".toLowerCase() + "_event" gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Before API 23 write-settings permission comes with installation, so true is returned.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Inflates the control bar and wires its buttons, sets up the list and restores saved state. The
   * list is then started by one of three paths: a load request to the manager for expandable
   * resources, a list built at once from resource arrays, or, when the manager is already loading,
   * waiting for its broadcast. The window's volume keys are tied to the music stream.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio552247_activity_title);

    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      // NO_ID keeps the id given in the inflated layout instead of replacing it;
      // onToolbarSwatchReady later looks it up as music_controls.
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton imageButton = findViewById(R.id.prev);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    imageButton = findViewById(R.id.next);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    imageButton = findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    imageButton = findViewById(R.id.indicator_repeat);
    if (imageButton != null)
      imageButton.setOnClickListener(this);

    recyclerView = findViewById(R.id.recycler);

    // Dereferenced right away, so the layout must contain R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
      accentColor = ThemeResolver.getThemeId(this);

    boolean loading = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      // loading becomes true when the info dialog was open or a fetch was pending, and it forces a
      // maximum age of 0 on the load request below.
      loading = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
      pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null) loading = true;

      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
    }

    Intent intent = getIntent();
    // A recreated screen (a rotation) has already played its launch track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startPlayback = false;

    // While the manager is already loading, no new request is sent and its broadcast is awaited. A
    // fresh start still recomputes expandability, and a running expansion shows the spinner.
    if (!Audio552247_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio552247_track_types, R.array.Audio552247_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist may be reused for a day unless track info is being shown
        long maxAge = 86400000;
        if (showingTrackInfo || loading) {
          maxAge = 0;
        }
        // The manager answers LOAD with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; MAX_AGE_MILLISECS
        // carries maxAge in milliseconds, 86400000 being 24 × 60 × 60 × 1000.
        final Intent loadIntent = new Intent("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.action.LOAD",
                                             null,
                                             this, Audio552247_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      } else {
        // Uses the same key, "Audio552247/playlist_5", as expandPlaylist's builder, with the
        // current modes and this class as owner.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio552247/playlist_5";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio552247_track_files, R.array.Audio552247_track_titles, R.array.Audio552247_track_descriptions, R.array.Audio552247_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio552247_track_types, R.array.Audio552247_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio552247_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    displayAds();
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The rotation is recorded only when a default display exists.
    if (display != null)
      lastRotation = display.getRotation();
    applyToolbarTheme(-1);
  }

  /**
   * Both dialogs are managed dialogs, so Android can recreate them after rotation. Cancelling the
   * progress dialog cancels the fetch, and closing the info dialog either way clears
   * showingTrackInfo so it is not restored later.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only a running fetch is cancelled. After showTrackInfo has cleared the task,
            // cancelling does nothing here.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      case DIALOG_TRACK_INFO: {
        // Inflated without a parent because the AlertDialog supplies the container.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share is forced onto the toolbar with its icon, or removed entirely. Refresh is kept only
    // when needRefreshAction is set, and a spinner deferred by startRefreshSpinner starts now that
    // refreshItem exists.
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    displayAds();
  }

  @Override
  public void onDestroy() {
    // The fetch is cancelled so its callback does not post dialogs to a destroyed screen;
    // unbinding already happened in onStop.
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
    // Shuffle items update the mode and still return the superclass's result. Repeat items act
    // only with a list present and otherwise fall through to the superclass.
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.goto_current_track: {
        // This action only shows the "no current track" toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        return super.onOptionsItemSelected(item);
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          break;
        }
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          break;
        }
        return super.onOptionsItemSelected(item);
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          break;
        }
        return super.onOptionsItemSelected(item);
      case R.id.refresh: {
        // The scroll position is saved before expansion, so restoreListPosition in refreshList
        // returns to it when the expanded list arrives.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.share: {
        String trackText = "";
        // Prefers the service's now-playing text, followed by a space and the uri when the current
        // item is remote; otherwise the list's current item; otherwise "listening to" with the app
        // name.
        if (audioService != null && audioService.hasTrack()) {
          String audioText = audioService.getNowPlayingText();
          if (audioText != null && audioText.length() > 0 && (!audioText.equals(getString(R.string.no_track))))
            trackText = getString(R.string.listening_to, audioText);
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && (audioItem.isRemote())) {
            if (trackText.length() > 0) trackText += " ";
            trackText += audioItem.uri;
          }
        } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
          trackText = buildTrackText(playlist.getCurrentItem());
        }

        if (trackText.length() == 0)
          trackText = getString(R.string.listening_to, ThemeResolver.getAppName(this, accentColor));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackText);

        startActivity(intent);
        break;
      }
      default:
        return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;
    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the scroll position and this list's playback state and current track into the
    // activity's preferences.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * The info dialog shows each artist, album, year, stream or description row (heading, divider
   * and text) only when its text is non-empty. The progress dialog picks the fetch task:
   * MetadataTask for a live stream whose uri is new to isNewHtml, AssetMetadataTask on an opened
   * asset, or LocalTrackInfoTask on the uri. With no pending item it dismisses itself.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
          textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted because the dialog's content is not laid out yet, and a
              // scroll before layout would be clamped to the top.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackInfoItem = item;
            MetadataTask task = new MetadataTask(new Audio552247_TrackDownloadListener(this, item));
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          // A live stream whose uri equals lastBadHtml opens the info dialog directly with empty
          // metadata.
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }
        pendingTrackInfoItem = item;
        MetadataCallback listener = new Audio552247_TrackMetadataCallback(this, item);
        if (item.isAsset()) {
          AssetMetadataTask task = new AssetMetadataTask(listener);
          trackInfoTask = task;
          try {
            String uri = item.uri;
            // No list yet when Android shows this dialog again after a rotation: the open fails below.
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // leaves the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // On failure the fetch is dropped and the progress dialog removal is posted, so it
            // runs after the current showDialog call returns.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              });
            }
            return;
          }
        }
        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
        trackInfoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // With no pending item there is nothing to fetch, so the progress dialog removes itself the
      // same way.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Marks the submenu entries for the modes in effect now. The second lookup is the repeat
    // submenu.
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null) {
      SubMenu shuffleMenu = modeItem.getSubMenu();
      if (shuffleMenu != null) {
        int id = R.id.shuffle_mode_on;
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
          id = R.id.shuffle_mode_off;
        MenuItem item = shuffleMenu.findItem(id);
        if (item != null) item.setChecked(true);
      }
    }
    modeItem = menu.findItem(R.id.repeat_mode);
    if (modeItem != null) {
      SubMenu repeatMenu = modeItem.getSubMenu();
      if (repeatMenu != null) {
        RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK: id = R.id.repeat_mode_single; break;
          case ALL_TRACKS: id = R.id.repeat_mode_all; break;
          default: break;
        }
        MenuItem item = repeatMenu.findItem(id);
        if (item != null) item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the ringtone types that requestRingtone used. A grant starts the
   * ringtone at pendingIndex, and the pending request is cleared after every result, including
   * codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Ads are refreshed on restart only for expandable lists.
    if (playlistExpandable)
      AdLoader.refresh();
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
    // Marks that the activity is being recreated for a configuration change; onPause clears it
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
      outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);

    outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog shows; otherwise no
    // offset is saved and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  /**
   * Reads the player type, binds the audio service with a START intent unless already bound or
   * binding, and registers each receiver once; the null checks pair with onStop setting them back
   * to null. updateSeekBar then shows the current state before any broadcast arrives.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.mivorio.dev842139.app994730.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev842139.app994730.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev842139.app994730.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev842139.app994730.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable list unless the manager is already saving, cancels the cache sync, and
   * unbinds even when only a bind is pending. It then unregisters the receivers and drops cached
   * views so they are looked up again after restart. The spinner is stopped because its broadcasts
   * are no longer received.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio552247_PlaylistManager.isSaving(this)) {
      savePlaylistToFile();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    if (serviceBound || bindPending) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(final int background, int text) {
    // A background of -1 means none was found, and the control bar keeps its colour. A text colour
    // of -1 makes applyToolbarTheme use the theme's colour.
    if (background != -1) {
      toolbarColor = background;
      LinearLayout content = findViewById(R.id.music_controls);
      if (content != null)
        content.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(text);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void displayAds() {
    findViewById(R.id.contentAdLayout);
    AdLoader.load();
  }

  private void setTrackTitle(String text) {
    // statusText is stored even when the view is missing, so onSaveInstanceState keeps the text.
    statusText = text;
    if (titleView == null)
      titleView = findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * Only the three RingtoneManager types have names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    switch (type) {
        case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
        case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
        case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
        default: throw new IllegalArgumentException(
          "Invalid type: " + String.valueOf(type));
    }
    return getString(resId);
  }

  private boolean isPhoneCapable() {
    // Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
    // phone.
    boolean phoneEnabled = true;
    TelephonyManager telephony =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony != null) {
      int phoneType = telephony.getPhoneType();
      phoneEnabled = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    return phoneEnabled;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(
      Environment.getExternalStorageState());
  }

  /**
   * Not playing this list: the bar is disabled and every control reset to "no track" and 0:00.
   * Playing it: the maximum becomes the duration, position and total are shown (a -1 from the
   * service shows 0:00), and progressUpdater is scheduled every 1000 ms while playing. Seek bar
   * drags seek only while the service plays this list.
   */
  private void updateSeekBar() {

    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService == null) || (!isPlayingPlaylist())) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no view is cached yet, no title is stored, or the
          // title is the "no track" placeholder; other text set by the receiver stays.
          if (titleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int total = audioService.getDuration();
          if (total != -1)
            setTotalTime(TimeFormatter.format(total));
          else
            setTotalTime("0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags are handled; progress set from code reports fromUser false and is
        // ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Re-posts itself every 1000 ms while the service plays, and ends when playback stops, the
   * service is gone or onStop has cleared seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null || seekBar == null)
        return;
      int position = audioService.getCurrentPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  private void setCurrentTime(String text) {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * The pause button shows only when isPlayingNow is true and the service plays this list; in
   * every other case the play button shows. Exactly one of the two is visible when both views
   * exist.
   */
  private void updatePlayPauseButtons(boolean isPlayingNow) {
    boolean playing = false;
    if (isPlayingNow) {
      playing = isPlayingPlaylist();
    }
    if (playButton == null)
      playButton = findViewById(R.id.play);
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }

  }

  /**
   * The item comes from the adapter, so the adapter must hold the same list as playlist. With no
   * item or no service only the current index changes. titleView is cleared so the next title
   * update looks the view up again. An unbound service is bound with the play intent, and
   * onServiceConnected refreshes the bar.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
                                 this, audioService.getClass());
      intent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * The holder gets a list built from modes and key only; the resource arrays travel as extras for
   * the manager to expand. The manager replies with PLAYLIST_EXPANDED or ERROR, and either one
   * stops the spinner started here.
   */
  private void expandPlaylist() {
    final Intent expandIntent = new Intent("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.action.EXPAND",
                                           null,
                                           getApplicationContext(), Audio552247_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio552247/playlist_5";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio552247_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552247_track_files);
    expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552247_track_titles);
    expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552247_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552247_track_types);
    expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshSpinner();
  }

  /**
   * The adapter is created once, with this activity as click and context listener, and afterwards
   * only given the new list. A pending autoplay track plays only when the service is stopped, or
   * paused on another list, so active playback is never interrupted; the index is cleared either
   * way. With the service unbound, autoPlayTrack stays for onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552247));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean servicePlays = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !servicePlays))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        if (!startPlayback) return;
        boolean servicePlays = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !servicePlays))
          playTrack(0);
      }
      startPlayback = false;
    }
  }

  /**
   * Modes live in this named file; scroll position and playback state use getPreferences, the
   * activity's own file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
      "com.mivorio.dev842139.app994730.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * getSavedRepeatMode returns null only when getPrefs does, so the list, service and OFF
   * fallbacks apply only then. getShuffleMode follows the same order.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = RepeatMode.OFF;
    }
    return mode;
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private RepeatMode getSavedRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName =
        prefs.getString(
          REPEAT_MODE_PREFS,
          RepeatMode.OFF.name());
      // Missing keys give OFF. A stored name that is no RepeatMode constant makes valueOf throw.
      mode = RepeatMode.valueOf(modeName);
    }
    return mode;
  }

  private ShuffleMode getSavedShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName =
        prefs.getString(
          PLAYLIST_MODE_PREFS,
          ShuffleMode.SEQUENTIAL.name());
      mode = ShuffleMode.valueOf(modeName);
    }
    return mode;
  }

  private static final String LIST_INDEX_PREFS = "listIndex";

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // With no saved index the list scrolls to the top.
      int listIndex = prefs.getInt(LIST_INDEX_PREFS, 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // When no row is fully visible, NO_POSITION is stored as 0. currentTrack may be -1, and
      // commit writes synchronously.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_PREFS, listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private static final String REPEAT_MODE_PREFS = "REPEAT_MODE";

  private static final String PLAYLIST_MODE_PREFS = "PLAYLIST_MODE";

  private boolean isPlayingPlaylist() {
    // The gate used across this file: true only when the service is bound and holds the same list
    // as the one shown.
    return ((audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist()));
  }

  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int tint;
      switch (mode) {
        // Sequential resets the drawable with the inactive tint; shuffle keeps the drawable and
        // uses the active tint.
        case SEQUENTIAL:
          indicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = inactiveColor;
          break;
        case SHUFFLE:
          tint = activeColor;
          break;
        default:
          indicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Our list is shuffled when shuffle is turned on. The service's list is shuffled only when there
   * is no list here or hasSameOrder reports an order different from ours. The mode is then saved,
   * and a message, if any, is shown as a toast.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_PREFS,
                         mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void updateRepeatIcon(RepeatMode mode) {
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int tint = activeColor;
      // ALL_TRACKS sets a colorPrimary filter, but the break leads to the tint line below, so it
      // ends up tinted activeColor like ONE_TRACK; only OFF gets the inactive tint.
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tint = inactiveColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          break;
        default:
          indicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode goes to the service directly and to our list, then to the preferences read by
   * getSavedRepeatMode.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_PREFS,
                         mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void startRefreshSpinner() {
    boolean spinnerReady = false;
    if (refreshItem != null) {
      // A ProgressBar as action view replaces the refresh icon until stopRefreshSpinner restores
      // it.
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
      spinnerReady = true;
    }
    // Start the spinner later if the menu item does not exist yet
    startProgressWhenReady = !spinnerReady;
  }

  private void stopRefreshSpinner() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    startProgressWhenReady = false;
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created on the first message only, and later messages reuse it.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void savePlaylistToFile() {
    final Intent saveIntent = new Intent("com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.action.SAVE",
                                           null,
                                           this, Audio552247_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The holder must be set before the SAVE intent is sent, since the manager saves the list it
    // finds there.
    Audio552247_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Title with details: "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)";
   * artist and year alone give "Song (B, 1999)". A remote item appends a space and its uri.
   * Without a title only the uri is used. The result is always wrapped in the "listening to"
   * string, even when empty.
   */
  private String buildTrackText(AudioItem item) {
    String audioText = "";
    if (item != null) {
      String text = item.title;
      String album, year;
      if (text != null && text.length() > 0) {
        album = item.album;
        String artist = item.artist;
        year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          audioText = text + " (";
          if (hasAlbum) {
            audioText += album;
            if (hasArtist) {
              audioText += ", " + artist;
            }
            if (hasYear) {
              audioText += ", " + year;
            }
          } else if (hasArtist) {
            audioText += artist;
            if (hasYear) {
              audioText += ", " + year;
            }
          } else if (hasYear) {
            audioText += year;
          }
          audioText += ")";
        } else {
          audioText = text;
        }
        if (item.isRemote()) {
          if (audioText.length() > 0) audioText += " ";
          audioText += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          audioText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, audioText);
  }

  /**
   * Opens the system write-settings screen for this package with request code 50; onActivityResult
   * resumes or drops the pending request.
   */
  private void requestWriteSettings(final int type, final int index) {
    pendingType = type;
    pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.mivorio.dev842139.app994730"));
                              startActivityForResult(intent, 50);
                              break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              pendingType = -1;
                              pendingIndex = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          pendingType = -1;
                          pendingIndex = -1;
                        }
                      });
  }
}
