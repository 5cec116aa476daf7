package com.mivorio.dev842139.app994730;

import java.util.Locale;

/** Time texts of the player controls. */
public class TimeFormatter {
    /** "m:ss", e.g. 75000 ms gives "1:15"; a negative time gives "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
