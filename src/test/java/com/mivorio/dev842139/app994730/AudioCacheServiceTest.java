/*
 * Drives AudioCacheService under Robolectric against a local HTTP server: each test starts the
 * service with action intents or calls its methods, runs the worker service it started next
 * through runNext, and waits on the main looper for the local broadcasts it sends. setUp serves
 * three paths, points java.io.tmpdir at the app's cache folder, builds the service and records
 * every matching broadcast. tearDown undoes each of these, since the broadcast manager,
 * CacheSettings and the registered caches are static and would leak into the next test.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the tests build, for example P + "extra.TO_PATH".
     */
    private static final String P = "com.mivorio.dev842139.app994730.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * requested opens once /slow.mp3 has sent its headers; release lets that handler write its
     * body, which lets a download be cancelled while it is still transferring.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Holds 100,000 zero bytes by default; the handlers read this field per request, so the
     * overwrite test can swap in a three-byte body.
     */
    private byte[] body = new byte[100_000];
    /**
     * The download notification as it stood at the last PROGRESS broadcast, read in the receiver
     * below.
     */
    private Notification progressNotification;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", x -> send(x, "audio/mpeg", body));
        server.createContext("/page", x -> send(x, "text/html; charset=utf-8", body));
        // Sends headers with the full length at once but holds the body until release opens or 10
        // seconds pass, so the download stays running.
        server.createContext("/slow.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, body.length);
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
                x.getResponseBody().write(body);
            } catch (Exception ignored) {
            }
            x.close();
        });
        server.start();
        // as Android does for every app
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "ERROR",
                "SAVED", "LOADED", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // A filter must hold every category an intent carries, so this lets broadcasts sent with
        // the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // registered after the service's receivers, so it sees the notification PROGRESS left
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    progressNotification = shadowOf((NotificationManager) service.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
        // Reads the service through its binder's serviceRef, as a bound client would.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class)))
                .serviceRef.get();
    }

    @After
    public void tearDown() {
        // Opens the latch first, so a /slow.mp3 handler that is still waiting is not held for its
        // full 10 seconds before the server stops.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager is one for the process: no receiver may outlive its test
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        CacheSettings.enabled = true;
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * The length is sent before the body, so the response carries a fixed Content-Length.
     */
    private static void send(HttpExchange x, String type, byte[] data) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an explicit intent to AudioCacheService with the action P + "AudioCache.action." +
     * name and the track's URI in FROM_URI.
     */
    private Intent action(String name, String uri) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** Runs the next service the code started, as Android would. */
    private ServiceController<? extends Service> runNext() throws Exception {
        // The shadow application hands out started intents in order; each call takes the next one
        // and starts that class with startId 1.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, while the services work on their threads. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms, about 10 seconds, failing with the broadcasts seen
        // so far; each round idles the main looper so broadcasts and posted work are delivered.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(String.valueOf(broadcasts), i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Takes the first local broadcast with the action, once it has come. */
    private Intent await(String action) throws InterruptedException {
        // A one-element array, since the lambda cannot assign a local; the match is removed, so a
        // later await for the same action waits for a new broadcast.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent b : broadcasts) {
                if (b.getAction().equals(P + "AudioCache.broadcast." + action)) {
                    broadcasts.remove(found[0] = b);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String downloadTrack() throws Exception {
        // DOWNLOAD makes AudioCacheService start a downloader service, which runNext runs; the
        // file's path comes back in the DOWNLOADED broadcast.
        controller.withIntent(action("DOWNLOAD", url("/track.mp3"))).startCommand(0, 1);
        runNext();
        return await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadsTrackWithProgressNotificationAndAutoplay() throws Exception {
        // The autoplay intent is a PendingIntent for the PLAY action; once the download ends, it
        // shows up as the next started service.
        PendingIntent autoplay = PendingIntent.getService(app, 0, new Intent(P + "audio.action.PLAY", null, app, AudioCacheService.class), 0);
        controller.withIntent(action("DOWNLOAD", url("/track.mp3")).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        // Before the worker runs, the service is in the foreground with a Downloading notification
        // and the item is QUEUED.
        Notification downloading = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading", downloading.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url("/track.mp3")).state);

        runNext();
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getPath(url("/track.mp3")));
        CacheItem item = service.getItem(url("/track.mp3"));
        assertTrue(item.complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The last progress equals the body length, 100,000 bytes, and the notification text is
        // the saved file's name.
        assertEquals(100_000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void downloadThatQueuesNothingLeavesNoNotificationAndOverwriteFetchesAgain() throws Exception {
        String path = downloadTrack();
        // Without OVERWRITE, a second DOWNLOAD of a saved track answers ALREADY_IN_CACHE with the
        // same path, and the check below finds no worker started.
        controller.withIntent(action("DOWNLOAD", url("/track.mp3"))).startCommand(0, 2);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url("/track.mp3")).state);
        // An empty URI is refused, and with caching turned off enqueueDownload refuses and starts
        // nothing.
        assertFalse(service.download("", false, false, null));
        CacheSettings.enabled = false;
        assertFalse(service.enqueueDownload(url("/other.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue("no download, no foreground", shadowOf(service).isForegroundStopped());

        CacheSettings.enabled = true;
        // The new three-byte body, fetched with OVERWRITE, replaces the file at the same path.
        body = new byte[] {1, 2, 3};
        controller.withIntent(action("DOWNLOAD", url("/track.mp3")).putExtra(P + "extra.OVERWRITE", true)).startCommand(0, 3);
        runNext();
        await("DOWNLOADED");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadErrorsAreBroadcastWithTheirMessage() throws Exception {
        // The server has no context for /missing.mp3, so HttpServer answers 404.
        assertTrue(service.enqueueDownload(url("/missing.mp3")));
        runNext();
        Intent error = await("ERROR");
        assertEquals("HTTP 404 Not Found", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(url("/missing.mp3"), error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/missing.mp3")).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        service.enqueueDownload(url("/page"));
        runNext();
        // The charset parameter of the content type is dropped from the message, and no file is
        // left at the item's path.
        assertEquals("Unacceptable content type text/html", await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(new File(service.getPath(url("/page"))).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        service.enqueueDownload(uri);
        ServiceController<? extends Service> downloader = runNext();
        // Waits until the server has the request, so the cancel reaches a download that is in
        // progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        // cancelDownload starts the downloader with a new intent, which is handed to the running
        // downloader's controller as startId 2, as Android delivers a start to a live service.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        // The held transfer is released and the test waits for CANCELLED; neither the file nor its
        // .part file may remain.
        until(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getPath(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileAndReportsFailure() throws Exception {
        String path = downloadTrack();
        // DELETE answers with the removed path; the item stays in the map as READY but is no
        // longer saved, so a second deleteCache returns false.
        controller.withIntent(action("DELETE", url("/track.mp3"))).startCommand(0, 2);
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isSaved(url("/track.mp3")));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url("/track.mp3")).state);
        assertFalse("only a saved item is deleted", service.deleteCache(url("/track.mp3")));

        path = downloadTrack();
        // A non-empty directory at the file's path makes the delete fail, which is reported as
        // ERROR with that path.
        new File(path).delete();
        new File(path, "busy").mkdirs();
        controller.withIntent(action("DELETE", url("/track.mp3"))).startCommand(0, 3);
        assertEquals("Unable to delete " + path, await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void updatesStateAndPositionAndBroadcastsTheChange() throws Exception {
        // Each status change is broadcast with the state's name and the item's key.
        service.setProgressAndStatus("a.mp3", 42, CacheItem.CacheState.PAUSED);
        Intent change = await("STATUS_CHANGE");
        assertEquals("PAUSED", change.getStringExtra(P + "extra.STATUS"));
        assertEquals("a.mp3", change.getStringExtra(P + "extra.FILE"));
        service.setComplete("a.mp3", true);
        CacheItem item = service.getItem("a.mp3");
        // setComplete leaves the earlier progress of 42 in place.
        assertEquals(42, item.progress);
        assertTrue(item.complete);
        assertFalse(service.hasItem("b.mp3"));
    }

    @Test
    public void savesTheMapAndLoadsItBackOnTheNextStart() throws Exception {
        // Selecting a cache file starts a worker that loads it; with no file written yet, it ends
        // in ERROR.
        service.select("test_cache.dat");
        runNext();
        await("ERROR"); // no file yet
        service.setProgressAndStatus("a.mp3", 42, CacheItem.CacheState.PAUSED);
        // ONLY_IF_CHANGED saves here because the PAUSED entry changed the map; the same intent
        // again at startId 2 starts nothing.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 1);
        runNext();
        assertEquals("test_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        controller.startCommand(0, 2);
        assertNull("nothing changed since", shadowOf(app).getNextStartedService());
        controller.destroy();

        // Dropping the registered cache makes the next select read the file back, as a new process
        // would.
        AudioCacheService.registerCache("test_cache.dat", null); // a new process
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.select("test_cache.dat");
        runNext();
        await("LOADED");
        assertEquals(42, service.getItem("a.mp3").progress);
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem("a.mp3").state);
    }

    @Test
    public void mergeAndDeleteTakesAnOldCacheFileIn() throws Exception {
        service.setStatus("a.mp3", CacheItem.CacheState.STOPPED);
        // FILENAME saves this map under a second name, which the later merge takes in.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Audio552227_cache.dat")).startCommand(0, 1);
        runNext();
        await("SAVED");
        controller.destroy();

        // the next start, connected as the screens connect
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // runNext runs the load of the selected file before the merge is asked for.
        service.select("audio_cache.dat");
        runNext();
        // Merging loads the other file into the selected map, broadcasts LOADED with that file's
        // name and then deletes it; a second merge of that name starts nothing.
        service.mergeAndDelete("Audio552227_cache.dat");
        runNext();
        assertEquals("Audio552227_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem("a.mp3").state);
        until(() -> !app.getFileStreamPath("Audio552227_cache.dat").exists());
        service.mergeAndDelete("Audio552227_cache.dat");
        assertNull("a merged file is not asked for again", shadowOf(app).getNextStartedService());
        // Clears the registered cache, so later tests start empty.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.select("a.dat");
        runNext();
        // The download is enqueued while a.dat is selected, but its worker runs only after b.dat
        // has been selected.
        service.enqueueDownload(url("/track.mp3"));
        Intent download = shadowOf(app).getNextStartedService();
        service.select("b.dat");
        runNext(); // saves a.dat
        runNext(); // loads b.dat
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // peek leaves the SET_DOWNLOADED start in the queue for runNext to run.
        until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", shadowOf(app).peekNextStartedService().getAction());
        runNext();
        await("DOWNLOADED");
        // The finished download is recorded in a.dat's cache, where it was asked for, and not in
        // the selected b.dat.
        assertTrue(AudioCacheService.getCache("a.dat").isSaved(url("/track.mp3")));
        assertFalse(service.hasItem(url("/track.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheService.registerCache("a.dat", null);
        AudioCacheService.registerCache("b.dat", null);
    }

    @Test
    public void fullCacheDropsTheOldestEntryAndItsFile() throws Exception {
        String path = downloadTrack();
        // Together with the downloaded track, this adds defaultCacheSize() + 1 entries, one more
        // than the test expects the map to hold, so the oldest entry, the track, is dropped and
        // its file deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("k" + i, CacheItem.CacheState.NONE);
        }
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url("/track.mp3")));
    }
}
