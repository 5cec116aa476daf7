package com.mivorio.dev842139.app994730;

import android.net.Uri;

/**
 * Kinds of link a page can follow, and their forms for showing to the user.
 */
public final class UrlUtils {
    private UrlUtils() { }

    /** A link to a page of this app (LinkLauncher.openAppLink). */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A web address, which loads in the WebView itself. */
    public static boolean isWebUrl(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The link as the user reads it, with its escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its scheme and trailing slash: "https://example.com/" is "example.com". */
    public static String formatUrl(String url) {
        return url.replaceFirst("^https?://", "").replaceFirst("/$", "");
    }

    /** A dialer link to the number, which pages often write as tel://number. */
    public static Uri getTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }
}
