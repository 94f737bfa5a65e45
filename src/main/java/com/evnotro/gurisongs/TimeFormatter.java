/*
 * Turns a millisecond count into a minutes-and-seconds string.
 */
package com.evnotro.gurisongs;

import java.util.Locale;

/** Formats a playback position or duration. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** @return milliseconds as "m:ss", e.g. 75000 gives "1:15" */
    public static String format(int millis) {
        // Negative input counts as 0, and the division drops leftover milliseconds, so 1999 gives
        // "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes do not roll over into hours, so 3723000 gives "62:03"; Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
