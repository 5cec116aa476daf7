package com.mivorio.dev842139.app994730;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links that leave the WebView: in another app, or on another page of this app.
 */
public final class LinkLauncher {
    private LinkLauncher() { }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** A message link: sms opens the messaging app's view of it, smsto starts a message to it. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the page an app link names, as in mivorio://Website751980/help.html: the host is the
     * page's class, and a path is the asset page it shows. False when the app has no such page.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (uri.getPath() != null && !uri.getPath().equals("")) {
            intent.putExtra("com.mivorio.dev842139.app994730.NAVIGATION_PAGE", uri.getPath());
        }
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
