package com.mivorio.dev842139.app994730;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server what it is playing. The stream is requested with "Icy-MetaData: 1";
 * the answer's ICY headers give the stream's name (icy-name) and bitrate (icy-br), and when the
 * server interleaves metadata (icy-metaint) the first block's StreamTitle gives the song.
 */
public class MetadataTask extends TrackInfoTask<String, StreamMetadata> {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private final DownloadCallbacks.DownloadListener listener;
    private String url;
    private int errorCode;

    public MetadataTask(DownloadCallbacks.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                int code = connection.getResponseCode();
                String name = connection.getHeaderField("icy-name");
                String bitrate = connection.getHeaderField("icy-br");
                String metaInterval = connection.getHeaderField("icy-metaint");
                if (code != HttpURLConnection.HTTP_OK) {
                    errorCode = code;
                    return null;
                }
                if (name == null && bitrate == null && metaInterval == null) {
                    errorCode = -3;
                    return null;
                }
                String song = metaInterval == null ? null : readStreamTitle(connection, Integer.parseInt(metaInterval.trim()));
                StreamMetadata metadata = new StreamMetadata(song != null && song.length() > 0 ? song : name);
                metadata.status = 1;
                metadata.bitrate = bitrate == null ? 0 : Integer.parseInt(bitrate.split(",")[0].trim());
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            errorCode = -1;
            return null;
        }
    }

    /** Skips the first audio block and reads the metadata block after it (length byte x 16). */
    private static String readStreamTitle(HttpURLConnection connection, int interval) throws IOException {
        DataInputStream in = new DataInputStream(connection.getInputStream());
        in.skipBytes(interval);
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
        return matcher.find() ? matcher.group(1) : null;
    }

    /** A failed lookup is reported to onError, then handed on as a null result. */
    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result == null) {
            listener.onError(url, errorCode);
        }
        listener.onResult(result);
    }
}
