package com.mivorio.dev842139.app994730;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources of the current theme, for the action bar and the player controls.
 */
public final class ThemeUtils {
    private ThemeUtils() { }

    /** The colour a theme attribute names (a colour state list gives its default), -1 when none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /** The resource a theme attribute refers to, 0 when none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of an active control (colorControlNormal) in the context's theme. */
    public static int getControlColor(Context context) {
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /** The active colour faded by the theme's disabled alpha. */
    public static int getInactiveColor(Context context, int active) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 1f);
        values.recycle();
        return ColorUtils.setAlphaComponent(active, Math.round(Color.alpha(active) * alpha));
    }
}
