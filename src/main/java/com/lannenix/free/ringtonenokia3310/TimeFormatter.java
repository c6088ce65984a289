/*
 * Turns a millisecond count into minutes and two-digit seconds, dropping partial seconds and
 * showing negative input as 0:00.
 */
package com.lannenix.free.ringtonenokia3310;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", for example 65000 as "1:05".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
