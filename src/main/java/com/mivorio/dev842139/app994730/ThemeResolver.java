package com.mivorio.dev842139.app994730;

import android.content.Context;

/**
 * The app's theme and name, as the manifest gives them.
 */
public final class ThemeResolver {
    private ThemeResolver() { }

    /** The theme resource of the application. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The application's label; the name is the same under every theme. */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
