/*
 * Tests the background metadata tasks: a stream lookup against a local HTTP server that answers
 * with icy headers and one inline metadata block, and tag reads from an app asset and a cached
 * file through the shadow metadata retriever. Every task reports into the shared results list,
 * which the test waits on until something arrives and then empties for the next case.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by the stream listener and the tag callback; each case removes what it reads so the
     * next wait starts from an empty list.
     */
    private final List<Object> results = new ArrayList<>();
    private final DownloadCallbacks.DownloadListener streamListener = new DownloadCallbacks.DownloadListener() {
        @Override
        public void onResult(StreamMetadata result) {
            results.add(result);
        }

        @Override
        public void onError(String text, int code) {
            // A failure is recorded as one string of code and text, and the asserts below show the
            // text is the URL.
            results.add(code + " " + text);
        }
    };

    /** What the listener was told, in order: a failure's code and URL, then its null result. */
    private List<Object> lookUp(String url) {
        new MetadataTask(streamListener).execute(url);
        // Waits until the task has reported, then copies and clears the list so the next lookup
        // starts empty.
        Broadcasts.waitFor(() -> !results.isEmpty());
        List<Object> told = new ArrayList<>(results);
        results.clear();
        return told;
    }

    @Test
    public void streamInfoComesFromTheIcyHeadersAndTheFirstMetadataBlock() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live", exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Test Radio");
            exchange.getResponseHeaders().add("icy-br", "128");
            // With a metadata interval of 16, the client reads 16 audio bytes before each metadata
            // block.
            exchange.getResponseHeaders().add("icy-metaint", "16");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[16]);
                // The length byte counts 16-byte units, so 2 announces 32 bytes; the 28-character
                // StreamTitle text is space-padded to exactly 32.
                out.write(2);
                out.write(String.format("%-32s", "StreamTitle='Artist - Song';").getBytes("UTF-8"));
                out.write(new byte[16]);
            }
        });
        server.createContext("/page", exchange -> {
            // A plain page with no icy headers, which the lookup reports with code -3.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("hi".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        StreamMetadata metadata = (StreamMetadata) lookUp(base + "/live").get(0);
        assertEquals("Artist - Song", metadata.getTitle());
        assertEquals(128, metadata.bitrate);
        // Status 1 is what a successful lookup gives.
        assertEquals(1, metadata.status);
        assertEquals(Arrays.asList("-3 " + base + "/page", null), lookUp(base + "/page"));
        // An unknown path gets the server's 404, passed on as the error code.
        assertEquals(Arrays.asList("404 " + base + "/none", null), lookUp(base + "/none"));
        server.stop(0);
        // Once the server is stopped the connection fails and the code is -1.
        assertEquals(Arrays.asList("-1 " + base + "/live", null), lookUp(base + "/live"));
    }

    @Test
    public void tagsOfAnAssetAndOfAFileAreRead() throws Exception {
        // The shadow retriever keys descriptor sources by the string this returns, built from the
        // start offset, so the source registered here and the one the task builds from the same
        // descriptor match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = context.getAssets().openFd("Audio552227/playlist_0/tone_a.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        MetadataCallback callback = results::add;
        new AssetMetadataTask(callback).execute(asset);
        Broadcasts.waitFor(() -> !results.isEmpty());
        TrackMetadata tags = (TrackMetadata) results.remove(0);
        assertEquals("Tone", tags.title);
        assertEquals("2024", tags.year);
        // No artist was registered for the asset, so it stays null.
        assertNull(tags.artist);

        File file = new File(context.getCacheDir(), "tone.wav");
        try (InputStream in = context.getAssets().open("Audio552227/playlist_0/tone_b.wav")) {
            // Copying the asset into the cache gives the task a real file path to read.
            Files.copy(in, file.toPath());
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
        new LocalTrackInfoTask(callback).execute(file.getPath());
        Broadcasts.waitFor(() -> !results.isEmpty());
        tags = (TrackMetadata) results.remove(0);
        assertEquals("Artist", tags.artist);
        // The genre value comes back as the description.
        assertEquals("Tones", tags.description);

        // Setting this path as a data source now throws, and the task must report null instead of
        // tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/broken.wav"), new IllegalArgumentException());
        new LocalTrackInfoTask(callback).execute("/broken.wav");
        Broadcasts.waitFor(() -> !results.isEmpty());
        assertNull("an unreadable file gives no tags", results.get(0));
    }
}
