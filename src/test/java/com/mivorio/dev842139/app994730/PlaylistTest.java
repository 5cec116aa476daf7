/*
 * Unit tests of Playlist: advancing and going back under each repeat mode, shuffling, list
 * identity, saving and reading through PlaylistLoader, deciding from track types whether a list
 * expands, and PlaylistExpander reading an M3U list served over local HTTP. The list helper builds
 * n asset tracks named T0, T1 and so on, with files t0.wav and upward, in the folder "core".
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;

import android.content.Context;
import com.mivorio.dev842139.app994730.AudioItem.TrackType;
import com.mivorio.dev842139.app994730.Playlist.RepeatMode;
import com.mivorio.dev842139.app994730.Playlist.ShuffleMode;
import com.mivorio.dev842139.app994730.Playlist.TrackAdvanceReason;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist list(String id, int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("T" + i, "t" + i + ".wav", null, TrackType.ASSET));
        }
        return new Playlist(id, "core", items);
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = list("id", 3);
        // From index 0, a manual step goes to 1 and a completed track goes to 2. At the end, with
        // repeat off, advance returns false and the index stays at 2.
        assertTrue(p.advance(TrackAdvanceReason.MANUAL));
        assertTrue(p.advance(TrackAdvanceReason.TRACK_COMPLETED));
        assertFalse("no repeat: the list ends", p.advance(TrackAdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completed track keeps its index but advance still returns true.
        assertTrue(p.advance(TrackAdvanceReason.TRACK_COMPLETED));
        assertEquals("a completed track repeats", 2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, a manual step from 2 wraps to 0 and previous wraps from 0 back to 2.
        // With repeat off, previous at 0 stays at 0.
        assertTrue(p.advance(TrackAdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = list("id", 10);
        p.setCurrentIndex(4);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // Shuffling keeps the current track at index 4. The loop then takes 9 steps that visit the
        // other nine tracks before advance returns false.
        p.shuffle();
        assertEquals(4, p.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        played.add(4);
        int steps = 0;
        while (p.advance(TrackAdvanceReason.MANUAL)) {
            played.add(p.getCurrentIndex());
            steps++;
        }
        assertEquals(9, steps);
        assertEquals(10, played.size());
        assertTrue(p.hasSameOrder(p));
        // An unshuffled list of ten is expected to differ in order from the shuffled one.
        assertFalse(p.hasSameOrder(list("id", 10)));
        // a mode set by field, as the screens do after a load, shuffles on the first step
        Playlist loaded = list("id", 5);
        // shuffle() is not called here. Setting the field alone is enough, and the walk still
        // covers all five tracks.
        loaded.shuffleMode = ShuffleMode.SHUFFLE;
        played.clear();
        do {
            played.add(loaded.getCurrentIndex());
        } while (loaded.advance(TrackAdvanceReason.MANUAL));
        assertEquals(5, played.size());
        // Back in sequential mode, a step from index 1 goes to index 2.
        loaded.shuffleMode = ShuffleMode.SEQUENTIAL;
        loaded.setCurrentIndex(1);
        loaded.advance(TrackAdvanceReason.MANUAL);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void listsAreTheSameForOneOwnerAndTheSameTracks() {
        Playlist p = list("owner", 2);
        assertTrue(p.isSameList(list("owner", 2)));
        Playlist.clearCompareCache();
        assertFalse(p.isSameList(list("other", 2)));
        assertFalse(p.isSameList(list("owner", 3)));
        assertFalse(p.isSameList(null));
        // matches holds for the same list object, but not for an equal list built separately,
        // which isSameList does accept.
        assertTrue(p.matches(p));
        assertFalse(p.matches(list("owner", 2)));
    }

    @Test
    public void savedListReadsBackAndAMissingFileIsNotFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = list("owner", 2);
        p.artist = "Artist";
        p.genre = "Genre";
        p.getItem(1).year = "1999";
        p.getItem(1).type = TrackType.LIVE_STREAM;
        // The loader's timestamp is the file's last-modified time. readPlaylist restores the
        // folder, the metadata, and each item's year and type, and it starts at index 0.
        new Playlist.PlaylistLoader(p).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "p.json");
        assertEquals(context.getFileStreamPath("p.json").lastModified(), loader.timestamp);
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.isSameList(p));
        assertEquals("core", read.folder);
        assertEquals("Artist", read.artist);
        assertEquals("Genre", read.genre);
        assertEquals("1999", read.getItem(1).year);
        assertTrue(read.getItem(1).type.isLiveStream());
        assertEquals(0, read.getCurrentIndex());
        try {
            // open throws FileNotFoundException for a file that does not exist.
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void theTrackTypeDecidesWhetherAListExpands() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Audio552227_track_types, R.array.Audio552227_track_files));
        // names that are no type fall back to the address, which never makes a list
        assertFalse(Playlist.isExpandable(context, R.array.Audio552227_track_descriptions, R.array.Audio552227_track_files));
    }

    @Test
    public void expanderReadsAnM3uListFromAUrl() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            // The body has two entries: a stream with duration -1, and a relative song path.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://radio.invalid/one\n#EXTINF:120,Song\nsong.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/radio.m3u";
        String[] files = {"tone_a.wav", list};
        String[] types = {"asset", "playlist"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "core");
        expander.genre = "Genre";
        // The "playlist" entry is replaced by its two M3U entries, so two inputs give three
        // tracks. Each entry keeps the list's description "r", and song.mp3 resolves against the
        // list's URL.
        Playlist p = expander.addTracks(files, new String[] {"A", "Radio"}, new String[] {"a", "r"}, types).build();
        assertEquals(3, p.size());
        assertEquals("Genre", p.genre);
        assertEquals("core", p.folder);
        assertEquals("Radio One", p.getItem(1).title);
        assertEquals("http://radio.invalid/one", p.getItem(1).uri);
        assertTrue(p.getItem(1).type.isLiveStream());
        assertEquals("r", p.getItem(1).description);
        assertEquals(list.replace("radio.m3u", "song.mp3"), p.getItem(2).uri);
        assertTrue(p.getItem(2).isDownloadable());
        server.stop(0);
        // Once the server has stopped, the list can no longer be read, and build returns null.
        assertNull(new Playlist.PlaylistExpander("owner", "core").addTracks(files, files, files, types).build());
    }
}
