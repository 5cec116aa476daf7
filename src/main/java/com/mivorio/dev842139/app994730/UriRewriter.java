package com.mivorio.dev842139.app994730;

import android.net.Uri;

/**
 * Puts a link in the form the app that opens it matches: intent filters compare schemes case by
 * case, so the scheme goes out in lower case.
 */
public final class UriRewriter {
    private UriRewriter() { }

    /**
     * The code names the kind of link (5432 dialer, message and store links, 5418 mail and map
     * links, 5383 video links); every kind goes out in the same form.
     */
    public static Uri rewrite(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** A link that no page handles, in the form another app opens. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
