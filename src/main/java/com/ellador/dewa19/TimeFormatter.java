/*
 * Formats a millisecond count as clock text for display.
 */
package com.ellador.dewa19;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Gives "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(int millis) {
        // Integer division drops partial seconds, so 3725999 ms gives 3725 s, which is 1 h, 2 min
        // and 5 s, printed as "1:02:05".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(':');
            if (minutes < 10) {
                sb.append('0');
            }
        }
        sb.append(minutes).append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        return sb.append(seconds).toString();
    }
}
