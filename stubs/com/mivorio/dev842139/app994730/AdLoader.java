// Stand-in for the ad service, which is not part of this app: no ad is ever shown, loads and
// refreshes do nothing, and runAfterAd runs its Runnable at once.
package com.mivorio.dev842139.app994730;

import android.app.Activity;

public final class AdLoader {
    private AdLoader() { }

    public static void load() { }

    public static void refresh() { }

    public static void onCreate(Activity activity) { }

    public static void onStart(Activity activity) { }

    public static void onDestroy(Activity activity) { }

    public static void runAfterAd(Activity activity, Runnable next) {
        next.run();
    }
}
