/*
 * Exercises the per-screen playlist manager services through their LOAD, EXPAND, SAVE and CANCEL
 * intents and the broadcasts they answer with. Actions are built from a screen number nn, and
 * manager classes are found by name. The static set and get playlist methods are reached by regex
 * through staticCall. start sends one intent and waits until the cumulative broadcast count
 * reaches a total, so each index in the assertions counts broadcasts from the start of the test.
 * expandAndSave acts as a screen does: it builds a base list, hands it to the manager, expands it
 * and saves the result.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String APP = "com.mivorio.dev842139.app994730.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The screen's first step: LOAD its saved list when it is at most a day old. */
    @Test
    public void screenLoadsItsSavedListOrHasItExpandedAndSaved() throws Exception {
        Broadcasts broadcasts = broadcasts("27");
        ServiceController<Audio552227_PlaylistManager> manager = Robolectric.buildService(Audio552227_PlaylistManager.class).create();
        // The maximum age is one day in milliseconds, 86400000.
        Intent load = intent("27", "LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        start(manager, load, broadcasts, 1);
        // No file exists yet, so the load answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals("[NOT_FOUND]", broadcasts.extras(APP + "Audio552227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", EXTRA + "STATUS").toString());

        // Expanding and saving adds two broadcasts, bringing the total to 3. The next load is the
        // fourth broadcast.
        Playlist expanded = expandAndSave("27", Audio552227_PlaylistManager.class, manager, broadcasts);
        start(manager, load, broadcasts, 4);
        assertTrue(Audio552227_PlaylistManager.getCurrentPlaylist().isSameList(expanded));
        assertEquals(APP + "Audio552227.PlaylistManager.broadcast.PLAYLIST_LOADED", broadcasts.received.get(3).getAction());

        File file = context.getFileStreamPath("list.json");
        // Backdating the file by two days puts it past the one-day limit, so the same LOAD answers
        // STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        start(manager, load, broadcasts, 5);
        assertEquals("STALE", broadcasts.received.get(4).getStringExtra(EXTRA + "STATUS"));
        // The intent from createLoadIntent carries no age limit, and it still loads the stale
        // file.
        start(manager, Audio552227_PlaylistManager.createLoadIntent(context, "list.json"), broadcasts, 6);
        assertTrue(broadcasts.received.get(5).getAction().endsWith("PLAYLIST_LOADED"));
        // SAVE writes the manager's current list under a new file name.
        start(manager, intent("27", "SAVE").putExtra(EXTRA + "FILENAME", "copy.json"), broadcasts, 7);
        assertTrue(broadcasts.received.get(6).getAction().endsWith("PLAYLIST_SAVED"));
        assertTrue(context.getFileStreamPath("copy.json").isFile());
        assertFalse(Audio552227_PlaylistManager.isLoading(manager.get()));
    }

    /**
     * Each manager's own calls of the loader and expander, and the cancelled expansion; a PLAY
     * waiting for the list plays an added track once the list is expanded.
     */
    @Test
    public void everyManagerExpandsSavesLoadsAndCancels() throws Exception {
        // Each number names a manager class Audio5522nn_PlaylistManager, a list owner Audio5522nn
        // and an action prefix.
        String[] numbers = {"27", "30", "31", "34", "39", "47", "52", "72"};
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        for (String nn : numbers) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(APP + "Audio5522" + nn + "_PlaylistManager");
            Broadcasts broadcasts = broadcasts(nn);
            ServiceController<? extends Service> manager = Robolectric.buildService(type).create();
            // Index 3 exists only after expansion, where expandAndSave checks it is tone_d.wav.
            // The player gets the manager's LOAD intent so it can wait for the list, and then it
            // plays that track.
            player.withIntent(new Intent(APP + "audio.action.PLAY", null, context, AudioService.class)
                    .putExtra(APP + "extra.TRACK_INDEX", 3).putExtra(APP + "extra.PLAYLIST_ID", APP + "Audio5522" + nn)
                    .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, intent(nn, "LOAD"), 0))).startCommand(0, 1);
            expandAndSave(nn, type, manager, broadcasts);
            assertEquals(nn, "tone_d.wav", player.get().getPlaylist().getCurrentItem().uri);
            // A maximum age of 0 is sent right after saving, and the third broadcast is expected
            // to be PLAYLIST_LOADED.
            start(manager, intent(nn, "LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), broadcasts, 3);
            assertTrue(nn, broadcasts.received.get(2).getAction().endsWith("PLAYLIST_LOADED"));

            // A fresh manager gets CANCEL before EXPAND, so the expansion is expected to end in a
            // single ERROR broadcast with status CANCELLED_EXPANDING.
            ServiceController<? extends Service> cancelled = Robolectric.buildService(type).create();
            cancelled.withIntent(intent(nn, "CANCEL")).startCommand(0, 1);
            start(cancelled, expandIntent(nn), broadcasts, 4);
            // The pause and the idle give any late broadcast time to arrive, so the exact count of
            // 4 also catches extra broadcasts.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(nn + ": one error", 4, broadcasts.received.size());
            assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(3).getStringExtra(EXTRA + "STATUS"));
        }
    }

    /** As the screen does: its base list goes to the manager, which expands the arrays and saves. */
    private Playlist expandAndSave(String nn, Class<?> type, ServiceController<?> manager, Broadcasts broadcasts) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The key becomes the expanded list's folder, and the owner class becomes its id, as the
        // assertions below check.
        builder.key = "Audio552227/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = APP + "Audio5522" + nn;
        Playlist base = builder.build();
        base.artist = "Artist";
        base.imageUrl = "Image";
        base.album = "Album";
        base.genre = "Genre";
        // Counting from the current total lets this helper run after earlier broadcasts in the
        // same test.
        int before = broadcasts.received.size();
        // The regex matches the manager's static setter, whatever its exact name is.
        staticCall(type, "set\\w*Playlist", base);
        start(manager, expandIntent(nn).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), broadcasts, before + 2);
        assertTrue(nn, broadcasts.received.get(before).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals(builder.ownerClassName, broadcasts.received.get(before).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(nn, broadcasts.received.get(before + 1).getAction().endsWith("PLAYLIST_SAVED"));
        Playlist expanded = (Playlist) staticCall(type, "get\\w*Playlist");
        assertEquals(4, expanded.size());
        assertEquals("Tone C", expanded.getItem(2).title);
        assertEquals("tone_d.wav", expanded.getItem(3).uri);
        assertEquals("From a list", expanded.getItem(3).description);
        assertEquals(builder.key, expanded.folder);
        // The metadata set on the base list must survive expansion.
        assertEquals("Artist Image Album Genre", expanded.artist + " " + expanded.imageUrl + " " + expanded.album + " " + expanded.genre);
        return expanded;
    }

    /**
     * Invokes, statically, the first declared method whose name matches the regex.
     * getDeclaredMethods has no fixed order, so each pattern should match only one method.
     */
    private static Object staticCall(Class<?> type, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().matches(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String nn, String action) throws ClassNotFoundException {
        // The action has the form <app>Audio5522<nn>.PlaylistManager.action.<ACTION>, and the
        // component is that screen's manager class.
        return new Intent(APP + "Audio5522" + nn + ".PlaylistManager.action." + action, null, context,
                Class.forName(APP + "Audio5522" + nn + "_PlaylistManager"));
    }

    private Intent expandIntent(String nn) throws ClassNotFoundException {
        // The four resource arrays describe the tracks to expand, and FILENAME is where the list
        // is saved when SAVE_AFTER_EXPANDING is set.
        return intent(nn, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio552227_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio552227_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio552227_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio552227_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json");
    }

    private static Broadcasts broadcasts(String nn) {
        String prefix = APP + "Audio5522" + nn + ".PlaylistManager.broadcast.";
        return new Broadcasts(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED",
                prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    /**
     * total is the cumulative number of broadcasts to wait for, not the number that this intent
     * adds.
     */
    private static void start(ServiceController<?> manager, Intent intent, Broadcasts broadcasts, int total) {
        manager.withIntent(intent).startCommand(0, 1);
        Broadcasts.waitFor(() -> broadcasts.received.size() >= total);
    }
}
