package com.mivorio.dev842139.app994730;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen with a cursor (the current index), shuffle and repeat modes.
 * Screens build it from their four string arrays (PlaylistBuilder); their playlist managers expand
 * the "playlist" entries of those arrays (PlaylistExpander) and keep the result in an internal
 * JSON file (PlaylistLoader).
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: build() applies the shuffle mode itself. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL moves on even when repeating one track; TRACK_COMPLETED repeats it. */
    public enum TrackAdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The application context, for the assets an expansion reads; set by PlaylistBuilder. */
    private static Context appContext;
    private static Playlist comparedList, comparedWith;
    private static boolean comparedResult;

    /** The owner screen's class name. */
    public String id;
    /** The builder's key, which is also the asset folder of the tracks. */
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String artist;
    public String imageUrl;
    public String album;
    public String genre;

    private final List<AudioItem> items;
    private int currentIndex;
    /** Play order while shuffling; made on first need. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The cache key of a track: its URI. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end it wraps when repeating all tracks and
     * otherwise stays, returning false; a completed track is played again when repeating it.
     */
    public boolean advance(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == TrackAdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = playPosition() + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /** Moves to the previous track; before the first it wraps when repeating all tracks. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = playPosition();
        currentIndex = indexAt(position > 0 ? position - 1 : repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE ? order : null;
    }

    private int playPosition() {
        int[] playOrder = playOrder();
        if (playOrder != null) {
            for (int i = 0; i < playOrder.length; i++) {
                if (playOrder[i] == currentIndex) {
                    return i;
                }
            }
            return -1;
        }
        return currentIndex;
    }

    private int indexAt(int position) {
        int[] playOrder = playOrder();
        return playOrder == null ? position : playOrder[position];
    }

    /** The same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same screen's list with the same tracks in the same order (the last answer is kept). */
    public boolean isSameList(Playlist other) {
        if (comparedList != this || comparedWith != other) {
            comparedList = this;
            comparedWith = other;
            comparedResult = other != null && id != null && id.equals(other.id) && uris().equals(other.uris());
        }
        return comparedResult;
    }

    /** Forgets the kept answer of isSameList. */
    public static void clearCompareCache() {
        comparedList = null;
        comparedWith = null;
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : items) {
            uris.add(item.uri);
        }
        return uris;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** True when an entry of the arrays is of an expandable kind, so the list needs its manager. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i], files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    static String assetPath(String folder, String file) {
        return folder != null && !"".equals(folder) ? folder + "/" + file : file;
    }

    private static String entry(String[] values, int i) {
        return i < values.length ? values[i] : "";
    }

    /** Builds a screen's list from its arrays. */
    public static class PlaylistBuilder {
        public String key;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileNames = resources.getStringArray(files);
            String[] titleTexts = resources.getStringArray(titles);
            String[] descriptionTexts = resources.getStringArray(descriptions);
            String[] typeNames = resources.getStringArray(types);
            for (int i = 0; i < fileNames.length; i++) {
                items.add(new AudioItem(entry(titleTexts, i), fileNames[i], entry(descriptionTexts, i),
                        AudioItem.TrackType.of(entry(typeNames, i), fileNames[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(ownerClassName, key, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (source == PlaylistSource.AUTOMATIC && shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a manager's list from the four arrays, replacing each "playlist" entry with the
     * tracks of the M3U list at its address: an asset path relative to the playlist folder, or a
     * URL. In the M3U list "#EXTINF:seconds,title" names the next track (-1 seconds: a live
     * stream); a track line is a URL (relative ones resolve against a list's URL), an absolute
     * file path, or an asset path relative to the playlist folder.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String artist;
        public String imageUrl;
        public String album;
        public String genre;
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCEL; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(entry(types, i), files[i]);
                    if (type.isExpandable()) {
                        addList(files[i], entry(descriptions, i));
                    } else {
                        items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
                    }
                }
                if (state == PlaylistLoader.LoadState.RUNNING) {
                    state = PlaylistLoader.LoadState.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoadState.FAILED;
            }
            return this;
        }

        private void addList(String address, String description) throws IOException {
            AudioItem.TrackType at = AudioItem.TrackType.of(null, address);
            URL base = at == AudioItem.TrackType.REMOTE ? new URL(address) : null;
            InputStream in = base != null ? base.openStream() : appContext.getAssets().open(assetPath(name, address));
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && state != PlaylistLoader.LoadState.CANCEL) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8).trim().startsWith("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = base != null ? new URL(base, line).toString() : line;
                        items.add(new AudioItem(title != null ? title : line, uri, description,
                                live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.of(null, uri)));
                        title = null;
                        live = false;
                    }
                }
            }
        }

        /** The expanded list, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state != PlaylistLoader.LoadState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.genre = genre;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCEL;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCEL;
        }
    }

    /**
     * Reads a list from, or writes it to, an internal JSON file. open() reads the file (a cancel
     * stops the read), readPlaylist() makes the list from it; the managers check the file's age
     * between the two.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCEL }

        public volatile LoadState state = LoadState.PENDING;
        /** Last change of the opened file, in ms. */
        public long timestamp;
        private final Playlist playlist;
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            File path = context.getFileStreamPath(file);
            timestamp = path.lastModified();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(file)) {
                byte[] buffer = new byte[4096];
                for (int n; state != LoadState.CANCEL && (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            json = text.toString("UTF-8");
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject object = new JSONObject(json);
                JSONArray tracks = object.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(object.optString("id", null), object.optString("name", null), items);
                loaded.folder = object.optString("folder", null);
                loaded.artist = object.optString("artist", null);
                loaded.imageUrl = object.optString("imageUrl", null);
                loaded.album = object.optString("album", null);
                loaded.genre = object.optString("genre", null);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(toJson().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        private String toJson() throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("artist", playlist.artist)
                        .put("imageUrl", playlist.imageUrl).put("album", playlist.album)
                        .put("genre", playlist.genre).put("tracks", tracks).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCEL;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
