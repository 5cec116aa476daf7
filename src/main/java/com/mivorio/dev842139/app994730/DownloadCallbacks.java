package com.mivorio.dev842139.app994730;

/** Listeners of the network lookups. */
public interface DownloadCallbacks {
    /** Listener of MetadataTask, called on the main thread. */
    interface DownloadListener {
        void onResult(StreamMetadata result);

        /**
         * The lookup failed: text is the URL asked, code the HTTP status, or -1 when the server
         * could not be reached and -3 when its answer was not a stream.
         */
        void onError(String text, int code);
    }
}
