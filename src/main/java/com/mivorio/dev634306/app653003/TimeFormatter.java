/*
 * Formats milliseconds as minutes and seconds: 125000 gives "2:05", and negatives give "0:00".
 */
package com.mivorio.dev634306.app653003;

import java.util.Locale;

public class TimeFormatter {
    /** Milliseconds as "m:ss". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
