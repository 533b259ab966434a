/*
 * Formats a duration for display, always with Locale.US so the digits do not change with the
 * device locale.
 */
package com.selberia.radioBlackMetal;

import java.util.Locale;

// =================================================================================================
public final class TimeFormatter {

    // =====================================================================================
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example 75000 gives "1:15".
     */
    public static String format(long millisecs) {
        // Integer division drops the leftover milliseconds, so 1999 gives "0:01".
        long seconds = millisecs / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 because the hours take the rest: 3723000 ms is 3723 s, giving
            // "1:02:03".
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
