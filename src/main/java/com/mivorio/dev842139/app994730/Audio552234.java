/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it start intents. The service reports back
 * through local broadcasts, and AudioServiceReceiver turns those into UI updates. It acts only
 * while isPlayingPlaylist() confirms that the service holds the same list as currentPlaylist. The
 * list is either built at once from resource arrays or, when it is expandable, loaded, expanded
 * and saved by Audio552234_PlaylistManager, whose broadcasts arrive at PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop undoes both, so the code in
 * between may use audioService whenever it is non-null. Context menu actions set a track as a
 * system sound after a permission chain, share it, manage its cache entry, or open a track info
 * dialog that async metadata tasks fill in.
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

import java.io.File;
import java.io.IOException;

public class Audio552234 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable consults it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not resolved yet. onCreate fills it from ThemeResolver, and the share actions use
	 * it to look up the app name as fallback text.
	 */
	int themeId = -1;

	/**
	 * Together with pendingItemIndex, this remembers which sound type and which row a
	 * settings-permission or storage-permission round trip was started for. -1 means nothing is
	 * pending, and every exit path of that flow resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;

	private Toast toast = null;

	/**
	 * Opaque-ish white (alpha 0xdf) until applyThemeColors replaces both colours with theme or
	 * toolbar-swatch values.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private int toolbarColor;

	private View trackInfoView;
	/**
	 * serviceBinding is true from bindService until onStop, and serviceBound is set by the
	 * connection callback. onStart checks both so it never binds twice, and onStop unbinds when
	 * either one is set.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configurationChanging;
	/**
	 * These switches gate which context-menu entries onCreateItemContextMenu adds and whether
	 * onCreateOptionsMenu keeps the share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Saved and restored through the instance Bundle so the track info dialog and its scroll
	 * position survive recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Text that onPrepareDialog shows in DIALOG_TRACK_INFO; an empty or null value hides that
	 * section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while DIALOG_GETTING_TRACK_INFO runs and is
	 * cleared when the task finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml. Because it is volatile, a write on any thread is visible to the UI
	 * thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text passed to setTrackTitle; several paths compare it with R.string.no_track to decide
	 * whether to overwrite the title.
	 */
	private String statusText;
	private Playlist currentPlaylist;
	private CacheRequest cacheRequest;
	private SeekBar seekBar;

	private boolean playlistExpandable;
	private boolean blinkVisible = false;
	private boolean playFirstTrack;
	/**
	 * Set when beginRefresh runs before the refresh menu item exists, so onCreateOptionsMenu can
	 * start the spinner later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the options menu should keep the refresh action; set in onCreate for expandable
	 * playlists and restored from the Bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * Created with the activity, so posted Runnables run on the thread that built it, the main
	 * thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * the service connection or refreshPlaylistView can act on it first consumes it.
	 */
	private int autoPlayTrack = -1;

	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Null when the menu has not been created yet or the refresh action was removed; beginRefresh
	 * then defers the spinner through startProgressWhenReady.
	 */
	private MenuItem refreshItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheSyncTask;

	/**
	 * SharedPreferences keys under which setShuffleMode and setRepeatMode store the enum constant
	 * names.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String SET_RINGTONE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * Ids for the legacy managed-dialog API (showDialog, onCreateDialog, onPrepareDialog).
	 */
	private static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These codes serve as both permission request codes and startActivityForResult codes.
	 * onRequestPermissionsResult maps each one back to a RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_SYSTEM_SETTINGS = 50;

	/**
	 * The sound-setting groups reuse the request-code values, so a group id and its request code
	 * are the same number.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = REQUEST_RINGTONE;
	private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND = REQUEST_ALARM_SOUND;
	private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND = REQUEST_NOTIFICATION_SOUND;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ENQUEUE_TRACK = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_GROUP_PLAYER_RESUME = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_GROUP_PLAYER_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_TRACK = 19;

	/**
	 * When connected, the activity takes the service from the binder's reference and updates the
	 * UI. It then reconciles playlists: if the service already holds a non-empty list that is the
	 * same list as ours, the activity adopts the service's instance, with its current index and
	 * state; if the service holds nothing, it is handed ours. Any pending auto-play runs last,
	 * then the mode icons are refreshed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder localBinder) {
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			// A paused player on our list makes the elapsed time blink, as the Paused broadcast
			// would.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist lastPlaylist = audioService.getPlaylist();
				if (lastPlaylist != null && lastPlaylist.size() != 0) {
					// A different non-empty list in the service is left alone, so another screen's
					// playback is not replaced just by opening this one.
					if (currentPlaylist.isSameList(lastPlaylist)) {
						currentPlaylist = lastPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(lastPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack wins over playFirstTrack. Both are cleared so a later
				// refreshPlaylistView does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			refreshModes();
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Keeps a reference to the cache service and, on connect, calls select and then mergeAndDelete
	 * with the two cache file names. On disconnect, cacheRequest is dropped together with the
	 * binding.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder localBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.select("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio552234_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Returns the stored constant, or SEQUENTIAL when the key is absent. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name. Null is returned only
	 * when getPrefs yields null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences savedPrefs = getPrefs();
		if (savedPrefs != null) {
			String strValue = savedPrefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(strValue);
		}

		return null;
	}

	/**
	 * The playlist, the service and SEQUENTIAL are consulted only when the saved value is null.
	 * Since getSharedPreferences returns an object, the stored preference or its SEQUENTIAL
	 * default decides in practice.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = getSavedShuffleMode();

		if (value == null) {
			if (currentPlaylist != null) {
				value = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				value = audioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return value;
	}

	/**
	 * Same scheme as getSavedShuffleMode, with OFF as the default when nothing is stored.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences savedPrefs = getPrefs();
		if (savedPrefs != null) {
			String strValue = savedPrefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(strValue);
		}

		return null;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode value = getSavedRepeatMode();

		if (value == null) {
			if (currentPlaylist != null) {
				value = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}

		return value;
	}

	/**
	 * A private preference file with a fixed name holds both mode keys, independent of the
	 * activity-scoped file that getPreferences uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev842139.app994730.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Pause is shown only when the caller says playback is on and the service holds our list; in
	 * every other case Play is shown. For example, show=true while the service plays another
	 * screen's list still shows Play.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean showPlayer = show && isPlayingPlaylist();

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPlayer) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlayer) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * External storage must be mounted before a track can be turned into a system sound;
	 * setRingtone checks this first.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * From API 23, writing system settings needs the special grant reported by
	 * Settings.System.canWrite. Below that the permission is granted at install, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Asks the user to open the system screen that grants settings-write access to this package.
	 * The answer comes back in onActivityResult with REQUEST_SYSTEM_SETTINGS, which resumes
	 * setAsSound from the pending fields. Cancel or the negative button clears them.
	 */
	private void requestSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						// This is the action string of Settings.ACTION_MANAGE_WRITE_SETTINGS, and
						// the package: data URI opens the page for this app.
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app994730"));
						startActivityForResult(settingsIntent, REQUEST_SYSTEM_SETTINGS);
						break;
					}

					case Dialog.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * Second step of the chain: it needs the external-storage permission. If granted, it maps the
	 * request code to a RingtoneManager type and calls setRingtone at once. Otherwise it requests
	 * the permission, showing the rationale dialog first when Android says one is due. The request
	 * code equals type, so onRequestPermissionsResult knows which sound to set.
	 */
	private void setAsSound(int type, int itemIndex) {
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;

		int permissionStatus = ContextCompat.checkSelfPermission(this, SET_RINGTONE_PERMISSION);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, SET_RINGTONE_PERMISSION)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								// pendingRequestCode still holds the type stored above when the
								// user confirms.
								ActivityCompat.requestPermissions(Audio552234.this, new String[]{SET_RINGTONE_PERMISSION}, pendingRequestCode);
								break;
							}

							case Dialog.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{SET_RINGTONE_PERMISSION}, type);
			}
		} else {
			switch (type) {
				case REQUEST_RINGTONE: {
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_NOTIFICATION_SOUND: {
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_ALARM_SOUND: {
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			// Clears the pending state only on the direct path; the request paths clear it in
			// onRequestPermissionsResult or in the dialog listeners.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@SuppressWarnings("deprecation")
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Gives the user-visible name of a RingtoneManager sound type for error toasts. Any other type
	 * throws, so callers pass only the three constants handled here.
	 */
	private String getSoundName(int type) {
		int nameId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * Builds the dialog texts. With real stream metadata the title becomes the item title, a blank
	 * line and the stream title, for example "Radio", an empty line, then "Song". The stream block
	 * then lists status, listeners, peak, max and bitrate on separate lines. Without metadata only
	 * the item title is used and the stream block is empty. Artist, album and year are always
	 * cleared, so the dialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata data) {
		// The second test compares by reference with the value StreamMetadata.empty() returns.
		if (data != null && data != StreamMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			if (data.getTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + data.getTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Any non-zero status counts as online.
			boolean online = data.status != 0;
			int resId = online ? R.string.metadata_status_online : R.string.metadata_status_offline;

			StringBuilder buff = new StringBuilder();

			buff.append(getString(resId));
			buff.append(newLine);
			buff.append(getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners));
			buff.append(newLine);
			buff.append(getString(R.string.metadata_peak_listeners, data.peakListeners));
			buff.append(newLine);
			buff.append(getString(R.string.metadata_max_listeners, data.maxListeners));
			buff.append(newLine);
			buff.append(getString(R.string.metadata_bitrate, data.bitrate));

			trackInfoShoutcast = buff.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item first, so cancelling the progress dialog can no longer
	 * cancel a finished task. The dialog swap is posted to the handler, which puts removeDialog
	 * and showDialog on the main thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata data) {
		trackInfoTask = null;
		pendingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, data);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands a freshly loaded list to the service while keeping its place. If the service's list is
	 * a different list from newPlaylist, nothing changes. Otherwise the playing track's index is
	 * carried over: the service's own index is used if it still points at the service's current
	 * item, or else the item is searched for in newPlaylist, first by item and then by uri. The
	 * playback state is copied as well. A service with no list just receives newPlaylist.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist lastPlaylist = audioService.getPlaylist();

			if (lastPlaylist != null) {
				Playlist.clearCompareCache();
				// Callers assign currentPlaylist = newPlaylist before calling, so this compares
				// the service's list with the new list itself; when they match, no index search is
				// needed.
				if (!lastPlaylist.matches(currentPlaylist)) {
					if (!lastPlaylist.isSameList(newPlaylist)) {
						return;
					}

					// Find the position of the track that was playing in the service's playlist
					int trackIndex = lastPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(lastPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem myTrack = audioService.getCurrentItem();
						if (myTrack != null) {
							trackIndex = newPlaylist.indexOf(myTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(myTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// -1 or an out-of-range result leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a quick series of messages replaces the text on screen instead of
	 * queueing several toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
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

	/**
	 * -1 means "derive from the toolbar theme". An explicit opaque white (0xFFFFFFFF is -1 as an
	 * int) therefore also takes the theme path. The inactive colour starts equal to the active one
	 * and is replaced by ThemeUtils' derived shade when the toolbar theme attribute resolves. The
	 * shuffle and repeat indicators start inactive; their update methods recolour them by mode.
	 */
	private void applyThemeColors(int controlColor) {
		if (controlColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = controlColor;
		}

		inactiveColor = activeColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView curTime = findViewById(R.id.time_current);
		if (curTime != null) {
			curTime.setTextColor(activeColor);
		}

		ImageView prevImage = findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}

				case SHUFFLE: {
					color = activeColor;
					break;
				}

				default: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list. The service's list is
	 * shuffled only when its order differs from ours, so when both fields refer to the same object
	 * it is not shuffled twice. The mode is written with commit, a synchronous write, and the
	 * toast is shown only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = currentPlaylist != null ? (!servicePlaylist.hasSameOrder(currentPlaylist)) : true;
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save in prefs
		SharedPreferences savedPrefs = getPrefs();

		if (savedPrefs != null) {
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeString);
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;

			switch (mode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}

				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}

				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat is pushed through the service's setter rather than into the service's
	 * playlist object; the activity's list is updated directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save in prefs
		SharedPreferences savedPrefs = getPrefs();

		if (savedPrefs != null) {
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Looks up the seek bar again on each call because onStop nulls it. When the service plays our
	 * list, the bar's range becomes the track duration and the position and times are filled in;
	 * the title is set only when none is shown yet or it reads no_track. The one-second progress
	 * loop starts while playing. Otherwise everything resets to 0:00 with the no_track title and
	 * the list is redrawn.
	 */
	private void updateNowPlaying() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					String timeString = null;

					// -1 means no position is known, shown as 0 and "0:00"; for example 65000 ms
					// formats through TimeFormatter.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}

					setCurrentTime(timeString);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek; programmatic setProgress calls from the broadcasts
				// arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) { }
					@Override public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Selects the row in our list, hands that list to the service and starts it with the row index
	 * in TRACK_INDEX. An index with no adapter item returns before the service is touched.
	 * titleView is cleared so the next setTrackTitle looks up the view again. If not bound yet,
	 * the activity binds with the same intent and updates the UI on connect.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}

		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", position);

			startService(serviceIntent);

			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Asks the cache service for the local path of a cache file name and checks that the file
	 * exists. Without the service, or with a null or empty name, false is returned.
	 */
	private boolean isCachedFile(String item) {
		if (audioCacheService == null || item == null || item.length() == 0) {
			return false;
		}

		final String localPath = audioCacheService.getPath(item);
		return (new File(localPath)).exists();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String newHtml) {
		if (newHtml != null && !newHtml.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	/**
	 * Refreshes the seek bar and elapsed time, and reposts itself every 1000 ms only while the
	 * service reports playing. Pausing or stopping ends the loop, and updateNowPlaying starts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();

					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Redraws both mode indicators from the effective modes, which come from preferences first.
	 */
	private void refreshModes() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Toggles the visibility of the current time display on each tick
	private TextBlinker blinker = new TextBlinker(new Runnable() {
		@Override public final void run() {
			if (currentTimeView != null) {
				// The value is applied and then flipped: starting from false, the first tick hides
				// the time, the second shows it, and so on.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Besides stopping the blinker, the time is forced visible, so a stop midway through a cycle
	 * never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indices, such as RecyclerView's NO_POSITION (-1), are ignored.
	 */
	@Override public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row index, which
	 * onContextItemSelected reads back. Track info is offered only when the row has an item. The
	 * ringtone entry appears only on devices that have phone service.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(itemIndex)) {
			AudioItem audioItem = currentPlaylist.getItem(itemIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Each check that fails gives a toast: storage mounted, playlist present, valid row. Live
	 * streams are refused. TYPE_RINGTONE also requires phone service. Otherwise SetRingtoneService
	 * is started with the item, the playlist folder and the type, and it reports through
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (isStorageMounted()) {
			AudioItem audioItem = null;

			if (currentPlaylist != null) {
				if (currentPlaylist.isValidIndex(itemIndex)) {
					audioItem = currentPlaylist.getItem(itemIndex);
				}
			} else {
				Toast.makeText(Audio552234.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(Audio552234.this, getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(Audio552234.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio552234.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio552234.this, getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles the service's local broadcasts. Every broadcast is dropped unless the service holds
	 * our list, so another screen's playback never changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
				// The STATE extra carries the name of an AudioService.PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// Preparing shows the new title and the pause button and zeroes the position
					// before any progress arrives.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Stopped clears the title, but leaves a no_track title in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					case Playing: {
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused shows Play and starts the elapsed-time blink; Playing and Preparing
					// stop it.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default: break;
				}

				// The list is redrawn after every state change so rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev842139.app994730.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			} else if ("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. A stopped player with a real title clears it
				// instead, matching the Stopped handling above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev842139.app994730.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE");

				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev842139.app994730.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives results from Audio552234_PlaylistManager. LOADED and EXPANDED install the manager's
	 * list with the saved modes, merge it into the service and redraw. LOADED also saves the list
	 * and refreshes the player UI, while EXPANDED ends the refresh spinner. NOT_LOADED starts an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before currentPlaylist is replaced, because it compares
				// the service's list with the old one. A service with no list counts as being on
				// it.
				boolean playerOnCurrentItem = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSameList(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio552234_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					mergePlaylist(currentPlaylist);

					refreshPlaylistView();
					refreshModes();
					saveCurrentPlaylist();

					// A service that was on the old list, or had none, follows the new list so its
					// playlist stays the one shown here.
					if (playerOnCurrentItem) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

					updateNowPlaying();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand this list...
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed before the assignment below, for the same reason as in the LOADED
				// branch.
				boolean playerOnCurrentItem = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(currentPlaylist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio552234_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					mergePlaylist(currentPlaylist);

					refreshPlaylistView();
					refreshModes();

					if (playerOnCurrentItem) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}

				// Ends the spinner started by expandPlaylist even when the manager returned no
				// list.
				endRefresh();
			} else if (!"com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Only ERROR_EXPANDING ends the refresh spinner; other statuses are ignored
					// here.
					switch (status) {
						case ERROR_EXPANDING: {
							endRefresh();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the player. A record marked complete whose file is gone, or whose caching is disabled,
	 * is marked incomplete. A DOWNLOADED record becomes complete if its file exists, and NONE
	 * otherwise. With the service present, queued items are enqueued when auto-download is on, and
	 * stale PLAYING or STREAMING records become STOPPED. The loop checks isCancelled before each
	 * item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio552234 activity;

		@Override protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean updated = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playerOnCurrentItem = activity.currentPlaylist.isSameList(activity.audioService.getPlaylist());
					// When the service is on another list, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem serviceAudioItem = playerOnCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int i, n = activity.currentPlaylist.size();
					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean onPlayingItem = audioItem.matches(serviceAudioItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.complete) {
									boolean cached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
									if (!cached) {
										activity.audioCacheService.setComplete(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
									if (cached) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Auto-download enqueues only downloadable, non-live items.
								if (autoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Only the item the player is on may stay PLAYING or
									// STREAMING; any other item in those states is set to STOPPED.
									if (!playerOnCurrentItem || !onPlayingItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// Update the underlying cache state, if necessary...
							if (playerOnCurrentItem && onPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file reconciliation runs.
					int i, n = activity.currentPlaylist.size();
					for (i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.complete) {
									boolean cached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
									if (cached) {
										// A complete record whose file exists needs no change.
										continue;
									} else {
										activity.audioCacheService.setComplete(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
									if (cached) {
										activity.audioCacheService.setComplete(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean; onPostExecute redraws the list only when some record changed
			// and the task was not cancelled.
			return updated;
		}

		@Override protected final void onCancelled() {
		}

		@Override protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeString);
	}

	/**
	 * statusText is recorded even when the view cannot be found, so later comparisons against
	 * no_track still see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) titleView = findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void resetSeekBar() {
		if (seekBar == null) seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * The main gate for player UI: true only when both sides exist and the service holds the same
	 * list as the one shown here.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing = (audioService != null && currentPlaylist != null && currentPlaylist.isSameList(audioService.getPlaylist()));
		return playing;
	}

	/**
	 * "Audio".toLowerCase() plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		final String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Gives the manager a playlist built without the resource arrays, with the saved modes and
	 * this class as owner. It then asks the manager to expand it from the four resource arrays and
	 * save the result to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, which ends the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552234_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio552234/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.ownerClassName = getClass().getName();
		Audio552234_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552234_track_files);
		intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552234_track_titles);
		intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552234_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552234_track_types);
		intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", "Audio552234_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		beginRefresh();
	}

	/**
	 * Creates the adapter the first time, with this activity as item and context listener, and
	 * only swaps the list on later calls, then scrolls back to the saved row. Auto-play starts a
	 * track only when the service is stopped, or paused on another list, so playback that is
	 * running is not interrupted. autoPlayTrack is always consumed; playFirstTrack is cleared only
	 * when one of the auto-play paths ran.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio552234.this, Audio552234.this, this, currentPlaylist, R.layout.audio_list_row_audio552234));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreListIndex();

		if (currentPlaylist != null && audioService != null) {
			boolean refreshList = true;
			boolean playerOnList = (currentPlaylist.isSameList(audioService.getPlaylist()));

			if (autoPlayTrack >= 0) {
				if (audioService.isStopped() || (audioService.isPaused() && !playerOnList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (playFirstTrack) {
				if (audioService.isStopped() || (audioService.isPaused() && !playerOnList)) {
					playTrack(0);
				}
			} else {
				refreshList = false;
			}

			if (refreshList) {
				playFirstTrack = false;
			}
		}
	}

	/**
	 * getPreferences is the activity-scoped preference file; with no saved value the list starts
	 * at row 0.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
	 * playlist's state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The order matters: controls are inflated and wired first, then saved state is restored, then
	 * the playlist is obtained. The playlist path depends on state. If the manager is already
	 * loading, the activity waits for its broadcast and shows the spinner if it is expanding. An
	 * expandable list is requested with a LOAD intent. A plain list is built from resources at
	 * once and displayed.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio552234_activity_title);

		ViewStub stubControls = findViewById(R.id.music_controls);
		if (stubControls != null) {
			stubControls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from R.layout.music_controls instead of
			// taking one from the stub.
			stubControls.setInflatedId(View.NO_ID);
			if (stubControls.inflate() == null) {
				stubControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevImage = findViewById(R.id.prev);
		if (prevImage != null) prevImage.setOnClickListener(this);

		ImageButton nextImage = findViewById(R.id.next);
		if (nextImage != null) nextImage.setOnClickListener(this);

		ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) shuffleImage.setOnClickListener(this);

		ImageButton repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) repeatImage.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeResolver.getThemeId(this);
		}

		boolean trackInfoPending;

		// All track-info dialog state and the refresh flags come back from the Bundle, so a
		// recreated activity shows the same dialog, title and spinner state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfo != null) {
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
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on the first creation, so a rotation does not start the track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// FILE-BASED PLAYLIST
		playFirstTrack = false;

		// While a load is in progress, the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers
		// the list, so nothing is built here.
		if (Audio552234_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio552234_track_types, R.array.Audio552234_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio552234_PlaylistManager.isExpanding(this)) {
				beginRefresh();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552234_track_types, R.array.Audio552234_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Max age passed to the manager: 86400000 ms is 24 hours. It is replaced by 0 when
				// a track info dialog is showing or pending.
				long timeToWait = 86400000;

				if (showingTrackInfo || trackInfoPending) {
					timeToWait = 0;
				}

				Intent refreshIntent = new Intent("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.action.LOAD", null, this, Audio552234_PlaylistManager.class);

				refreshIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", "Audio552234_playlist.json");
				refreshIntent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS", timeToWait);

				startService(refreshIntent);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio552234/playlist_3";
				builder = builder.fromResources(this,
						R.array.Audio552234_track_files,
						R.array.Audio552234_track_titles,
						R.array.Audio552234_track_descriptions,
						R.array.Audio552234_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				currentPlaylist = builder.build();

				refreshPlaylistView();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdLoader.load();

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies swatch
		// colours.
		applyThemeColors(-1);
	}

	/**
	 * A bg of -1 means no swatch background and leaves the controls as they are. fg goes to
	 * applyThemeColors, where -1 again means the theme colour.
	 */
	@Override protected void onToolbarSwatchReady(int bg, int fg) {
		if (bg != -1) {
			toolbarColor = bg;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(fg);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	@Override public void onPause() {
		super.onPause();
		saveListState();

		configurationChanging = false;
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
		}
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is already saving; the sync
	 * task is cancelled; the service is unbound; the three receivers are unregistered. The cached
	 * title and seek bar views are dropped so the next start looks them up again, and any spinner
	 * is ended.
	 */
	@Override public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio552234_PlaylistManager.isSaving(this)) {
				saveCurrentPlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is also done while serviceBinding is still true, because bindService
		// registered the connection even if onServiceConnected has not run yet.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		endRefresh();
	}

	/**
	 * Cancels any running track info task and drops the service reference before the activity is
	 * destroyed.
	 */
	@Override public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The list goes to the manager through its static setter before the SAVE intent is sent, so
	 * the manager finds it when the intent is handled.
	 */
	private void saveCurrentPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.action.SAVE", null, this, Audio552234_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME", "Audio552234_playlist.json");

		Audio552234_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Binds to AudioService with its START action and registers the three local receivers. Each is
	 * registered only when its field is null, so a second onStart without an onStop adds no
	 * duplicates. updateNowPlaying runs last to redraw with whatever service reference is at hand.
	 */
	@Override public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev842139.app994730.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev842139.app994730.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994730.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994730.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994730.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app994730.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app994730.Audio552234.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * With the refresh item present, its action view becomes an indeterminate ProgressBar.
	 * Otherwise the request is remembered so onCreateOptionsMenu starts the spinner once the item
	 * exists.
	 */
	private void beginRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void endRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Share is pinned to the toolbar with its icon, or removed. Refresh is kept only when
	 * needRefreshAction is set, and a deferred spinner is started as soon as the item is found.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				beginRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the radio entry that matches the effective modes. Any shuffle mode other than
	 * SEQUENTIAL ticks "on", and repeat starts from "off" unless the mode is ONE_TRACK or
	 * ALL_TRACKS.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		int itemId;
		SubMenu subMenu;

		// Fill dynamic menu items
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}

					default:
						break;
				}

				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552234_activity_title);
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			// Uses the service's now-playing text (unless it is no_track) plus the uri for remote
			// items. Without a service track it uses the playlist's current item, and falls back
			// to the app name when nothing is found.
			case R.id.share: {
				String songString = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						songString = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (songString.length() > 0) songString += " ";
						songString += audioItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					songString = getNowPlayingText(currentPlaylist.getCurrentItem());
				}

				if (songString.length() == 0) {
					songString = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, songString);
				startActivity(intent);

				result = true;
				break;
			}

			// The scroll position is saved before expanding, so restoreListIndex can return to it
			// when the expanded list arrives.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				result = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			// The repeat entries act only when a playlist exists, and only then count as handled.
			case R.id.repeat_mode_off: {
				if (currentPlaylist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (currentPlaylist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (currentPlaylist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			}

			default: {
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Title "Song", album "Album", artist "Artist" and no year give "Song (Album, Artist)",
	 * followed by the uri for remote items. An empty title falls back to the uri.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album, artist = item.artist, year = item.year;
				boolean hasAlbum = album != null && album.length() > 0,
						hasArtist = artist != null && artist.length() > 0,
						hasYear = year != null && year.length() > 0;

				// Without an album the parentheses hold "Artist, Year", "Artist" or "Year",
				// whichever parts are present.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;

							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}

				nowPlayingText = title;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * The scroll offset is read from the live dialog view only while the track info dialog is
	 * showing; otherwise the last stored offset is saved.
	 */
	@Override public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@SuppressWarnings("deprecation")
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();

				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument, so the negative
	 * button clears the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@SuppressWarnings("deprecation")
	@Override protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							titleView.setText(getString(R.string.track_has_no_title));
						} else {
							titleView.setText(trackInfoTitle);
						}
					}

					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeader != null) artistHeader.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					} else {
						if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}

					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeader != null) albumHeader.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					} else {
						if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}

					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeader != null) yearHeader.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					} else {
						if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					} else {
						if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}

					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					} else {
						if (descriptionHeader != null)
							descriptionHeader.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override public final void run() {
										// Posted so the scroll happens after the description text
										// has been laid out; before that the view has no height to
										// scroll into.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackInfo;

				if (item != null) {
					// Live streams are queried for their stream metadata
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackInfo = item;

							DownloadCallbacks.DownloadListener trackListener = new Audio552234_TrackDownloadListener(this, item);

							MetadataTask metadataTask = new MetadataTask(trackListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
						break;
					}

					pendingTrackInfo = item;

					MetadataCallback listener = new Audio552234_TrackMetadataCallback(this, item);

					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;

						try {
							String fileName = item.uri;
							// No list yet when Android shows this dialog again after a rotation: the open fails below.
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							// An item uri of "a.mp3" in folder "audio" opens "audio/a.mp3". With a
							// null or empty folder it opens "a.mp3" as given.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfo = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
						trackInfoTask = localTask;
						localTask.execute(new String[]{item.uri});
					}
				} else {
					// With no pending item, for example after a recreation during which the fetch
					// was cancelled, the progress dialog is just removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}

				break;
			}

			default:
				break;
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Play hands the service our list and its current index. Prev and next go to the service's
	 * rewind or skip when it plays our list; otherwise they only move the selection in our list
	 * and redraw it. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then back to OFF.
	 */
	@Override public void onClick(View view) {
		Intent serviceIntent;

		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;

					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int idx = 0;
					if (currentPlaylist != null) {
						idx = currentPlaylist.getCurrentIndex();
					}

					serviceIntent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", idx);
					serviceIntent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);

					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.TrackAdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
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

	/**
	 * The group id names the action and the item id is the row index set by
	 * onCreateItemContextMenu; -1 and unknown groups go to super. The sound entries first need
	 * settings-write access (canWriteSettings) and then storage permission (setAsSound).
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int contextMenuGroupId = item.getGroupId(), itemIndex = item.getItemId();
		AudioItem audioItem = null;

		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (contextMenuGroupId) {
			case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO: {
				if (currentPlaylist != null) {
					audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null) {
						pendingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SET_AS_RINGTONE: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSound(REQUEST_RINGTONE, itemIndex);
					} else {
						requestSettingsPermission(REQUEST_RINGTONE, itemIndex);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSound(REQUEST_NOTIFICATION_SOUND, itemIndex);
					} else {
						requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemIndex);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSound(REQUEST_ALARM_SOUND, itemIndex);
					} else {
						requestSettingsPermission(REQUEST_ALARM_SOUND, itemIndex);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent shareIntent = null;

					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(itemIndex);
						if (audioItem != null) {
							String songString = getNowPlayingText(audioItem);
							if (songString.length() == 0) {
								songString = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, songString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

			case CONTEXT_MENU_GROUP_ENQUEUE_TRACK: {
				if (currentPlaylist != null) {
					audioItem = currentPlaylist.getItem(itemIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Two separate RequestCodes values keep the play PendingIntent and the
						// playlist-load PendingIntent apart. Android would reuse a PendingIntent
						// with the same request code and an equal intent.
						int requestId = RequestCodes.next();
						Playlist p = currentPlaylist;
						String title = audioItem.title;

						Intent intent = new Intent("com.mivorio.dev842139.app994730.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev842139.app994730.extra.TRACK_INDEX", itemIndex);
						intent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYER_TYPE", 0);

						if (p != null) {
							intent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_ID", p.id);
						}

						intent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_MANAGER_PREFIX", Audio552234_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev842139.app994730.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Audio552234_PlaylistManager.createLoadIntent(this, "Audio552234_playlist.json");
						// The play intent carries a PendingIntent that reloads the playlist JSON,
						// so the service can rebuild this list when it is launched after the
						// download.
						intent.putExtra("com.mivorio.dev842139.app994730.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);

						if (pendingIntent != null) {
							// With the cache service bound, it is called directly; otherwise the
							// same download request, with auto-play, is sent as a start intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio552234.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK: {
				if (currentPlaylist != null) {
					audioItem = currentPlaylist.getItem(itemIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
				if (currentPlaylist != null && audioCacheService != null) {
					audioItem = currentPlaylist.getItem(itemIndex);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_PLAY_TRACK:
			case CONTEXT_MENU_GROUP_PLAYER_RESUME: {
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_MENU_GROUP_PAUSE_TRACK: {
				if (audioService != null && currentPlaylist != null) {
					// Pause, stop and reset act on the player only when it is on this list and at
					// this row.
					boolean playerOnItem = (currentPlaylist.isSameList(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex));

					if (playerOnItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_STOP_TRACK: {
				if (audioService != null && currentPlaylist != null) {
					boolean playerOnItem = (currentPlaylist.isSameList(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex));

					if (playerOnItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_PLAYER_RESET: {
				if (audioService != null && currentPlaylist != null) {
					boolean playerOnItem = (currentPlaylist.isSameList(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex));
					boolean serviceChanged = false;

					// Reset seeks the player to 0 and clears the stored progress when the player
					// is on this row. For other rows only the stored progress is cleared, and only
					// when the cache service is bound.
					if (playerOnItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
						}

						serviceChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
						serviceChanged = true;
					}

					if (serviceChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_DELETE_TRACK: {
				if (currentPlaylist != null) {
					audioItem = currentPlaylist.getItem(itemIndex);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev842139.app994730.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The request code is the sound type chosen in setAsSound, and pendingItemIndex holds its row.
	 * A grant sets the sound; a denial does nothing. The pending state is cleared for every
	 * request code.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Called on return from the settings-write screen. If access is now granted, the stored
	 * request is replayed through setAsSound, which may still ask for storage permission.
	 * Otherwise the pending request is dropped.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SYSTEM_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						setAsSound(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}

				break;
			}

			default: break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}
}
