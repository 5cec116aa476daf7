// Stand-in for the ad service's configuration, which is not part of this app: the ad view id
// names no view.
package com.mivorio.dev842139.app994730;

public final class AdConfig {
    private AdConfig() { }

    public static final class ViewIds {
        public static int adView = 0;
    }
}
