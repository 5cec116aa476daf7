package com.mivorio.dev842139.app994730;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper for the audio screens: starts a screen as the app does, with AudioService created
 * and bound through the framework, and runs what the screen starts: AudioService actions go to the
 * bound service; any other service (a playlist manager, SetRingtoneService) is built for real, fed
 * all intents started so far, and its worker thread is waited for. The screen's playlist-manager
 * broadcasts are recorded. Tracks play through ShadowMediaPlayer as 75 s long.
 */
final class AudioScreens {
    static final String APP = "com.mivorio.dev842139.app994730.";
    static final int TRACK_MS = 75000;
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    final ServiceController<AudioService> audio;
    final AudioService service;
    /** The broadcasts of the screen's playlist manager. */
    final Broadcasts manager;
    /** Every service intent the screen started, in order (Robolectric lists bound ones too). */
    final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
    private int startId;
    private static final List<AudioScreens> open = new ArrayList<>();
    private static final List<Streams> servers = new ArrayList<>();

    private AudioScreens(Class<? extends Activity> screen, Intent intent) {
        forgetReceivers();
        // as on a device, shared storage is there (Robolectric's default is "removed")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        String prefix = APP + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        manager = new Broadcasts(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
        Intent bind = new Intent(APP + "audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create();
        service = audio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
        controller = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup();
        activity = controller.get();
        open.add(this);
        run();
    }

    /**
     * LocalBroadcastManager is a support-library singleton, which Robolectric does not reset
     * between tests: without this, the receivers of one test's screens would hear the next test.
     */
    private static void forgetReceivers() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Closes the screens a test left open, forgets their receivers and stops its servers; call it from @After. */
    static void closeAll() {
        for (AudioScreens screen : new ArrayList<>(open)) {
            screen.close();
        }
        forgetReceivers();
        for (Streams server : new ArrayList<>(servers)) {
            server.stop();
        }
    }

    /** Starts the screen as the splash screen does, with the given launch extras. */
    static AudioScreens start(Class<? extends Activity> screen, Intent extras) {
        return new AudioScreens(screen, extras);
    }

    static AudioScreens start(Class<? extends Activity> screen) {
        return start(screen, new Intent());
    }

    /** Leaves the screen (pause, stop, destroy), runs what that starts, and ends the services. */
    void close() {
        open.remove(this);
        controller.pause().stop().destroy();
        run();
        for (ServiceController<?> other : services.values()) {
            other.destroy();
        }
        audio.destroy();
    }

    /** Runs the main looper and every service the screen starts until nothing more is started. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> batch = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            batch.add(next);
        }
        if (batch.isEmpty()) {
            return;
        }
        started.addAll(batch);
        // Worker threads wait until the whole batch is queued, so that a CANCEL meets the work
        // started before it, as it would on a device.
        for (Intent intent : batch) {
            ServiceController<?> target = serviceFor(intent);
            if (target.get() instanceof IntentService && !shadowOf(worker(target)).isPaused()) {
                shadowOf(worker(target)).pause();
            }
            target.withIntent(intent).startCommand(0, ++startId);
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            ServiceController<?> target = services.get(type);
            if (!(target.get() instanceof IntentService)) {
                continue;
            }
            shadowOf(worker(target)).unPause();
            shadowOf(worker(target)).idle();
            // an IntentService stops itself once its queue is empty, and the system then ends it
            if (shadowOf(target.get()).isStoppedBySelf()) {
                target.destroy();
                services.remove(type);
            }
        }
        run();
    }

    private ServiceController<?> serviceFor(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                return audio;
            }
            if (!services.containsKey(type)) {
                services.put(type, Robolectric.buildService(type.asSubclass(android.app.Service.class)).create());
            }
            return services.get(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper worker(ServiceController<?> intentService) {
        return ReflectionHelpers.getField(intentService.get(), "mServiceLooper");
    }

    /** A field of the screen, for the state a screen keeps for its dialogs (e.g. lastBadHtml). */
    <T> T field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    /** The last intent started for the service class, or null. */
    Intent lastStarted(Class<?> type) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(type.getName())) {
                return started.get(i);
            }
        }
        return null;
    }

    /** The last parts of the manager's broadcast actions, e.g. [PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]. */
    List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : manager.received) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    <V extends View> V view(int id) {
        V view = activity.findViewById(id);
        assertNotNull(activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Clicks a control and runs what the click starts. */
    void click(int id) {
        view(id).performClick();
        run();
    }

    /** Drags the seek bar to ms as a user does. */
    void seek(int id, int ms) {
        SeekBar bar = view(id);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        run();
    }

    /** The track list (R.id.recycler of audio_main) laid out on a 480x1600 screen. */
    RecyclerView list() {
        RecyclerView list = view(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The texts of each row of the list, " | " between the texts of one row. */
    List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        run();
    }

    /** Long-presses a row and picks the context-menu item with that title. */
    void pickFromRowMenu(int position, int title) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the framework shows the context menu as a list dialog of its items
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        int index = items.getCount() - 1;
        while (index >= 0 && !items.getItem(index).toString().equals(activity.getString(title))) {
            index--;
        }
        shadowOf(menu).clickOnItem(index);
        run();
    }

    /** The screen's options menu, as prepared for showing. */
    Menu menu() {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    /** Picks an options-menu item. */
    void pickOption(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
        run();
    }

    /** The dialog shown last, if it still shows. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of a TextView in the dialog shown last (android.R.id.message: an alert's message). */
    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text the screen last shared (ACTION_SEND). */
    String shared() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Clicks a button (DialogInterface.BUTTON_…) of the dialog shown last. */
    void answerDialog(int button) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(button).performClick();
        run();
    }

    /**
     * Robolectric's showDialog prepares a managed dialog only when it creates it, where Android
     * prepares it on every show: the track-info dialog is dropped after use so that the next one
     * is prepared again.
     */
    @SuppressWarnings("deprecation")
    void closeTrackInfo() {
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        activity.removeDialog(2);
    }

    /** Sets whether the app may change system settings (Settings.System.canWrite). */
    void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Answers the screen's oldest open permission request, as the system's permission screen does. */
    void answerPermissions(boolean grant) {
        String[] names = shadowOf(activity).peekNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(names);
        }
        answerActivity(Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Returns from the oldest activity the screen started for a result; gives the intent that started it. */
    Intent answerActivity(int resultCode, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
        run();
        return request;
    }

    /** Gives an asset the tags (key, value, key, value, …) that MediaMetadataRetriever reads from it. */
    static void tag(String asset, Object... keysAndValues) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            for (int i = 0; i < keysAndValues.length; i += 2) {
                ShadowMediaMetadataRetriever.addMetadata(source, (Integer) keysAndValues[i], (String) keysAndValues[i + 1]);
            }
        }
    }

    /**
     * A loopback HTTP server for live-stream lookups: /live answers as a stream (icy-name and
     * icy-br), /gone with 404, any other path with an empty page that is no stream. It records the
     * paths asked; closeAll stops it.
     */
    static final class Streams {
        final List<String> asked = new CopyOnWriteArrayList<>();
        final String base;
        private final HttpServer server;

        Streams(String name, int bitrate) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                asked.add(path);
                if (path.equals("/live")) {
                    exchange.getResponseHeaders().add("icy-name", name);
                    exchange.getResponseHeaders().add("icy-br", String.valueOf(bitrate));
                }
                exchange.sendResponseHeaders(path.equals("/gone") ? 404 : 200, -1);
                exchange.close();
            });
            server.start();
            servers.add(this);
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }

        void stop() {
            if (servers.remove(this)) {
                server.stop(0);
            }
        }
    }

    /** The texts of a view and its children, " | " between them. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }
}
