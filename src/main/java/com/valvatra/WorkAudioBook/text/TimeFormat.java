/*
 * Converts nanoseconds to seconds and renders durations as clock strings. The seconds-based
 * formatters multiply by 1000, truncate to whole milliseconds and hand off to the matching
 * millisecond formatter. That formatter splits the value by integer division into hours, minutes
 * and seconds, and drops any part below one second unless it prints milliseconds.
 */
package com.valvatra.WorkAudioBook.text;

public final class TimeFormat {

    public static double nanosToSeconds(long nanos) {
        return (double) nanos / 1_000_000_000.0d;
    }


    /**
     * The cast truncates rather than rounds: 1.9999 seconds becomes 1999 ms and prints "0:01".
     */
    public static String formatSecondsMinSec(double seconds) {
        return formatMillisMinSec((long) (seconds * 1_000.0d));
    }

    public static String formatSecondsOptionalHours(double seconds) {
        return formatMillisOptionalHours((long) (seconds * 1_000.0d));
    }

    public static String formatSecondsHms(double seconds) {
        return formatMillisHms((long) (seconds * 1_000.0d));
    }

    public static String formatSecondsHmsMillis(double seconds) {
        return formatMillisHmsMillis((long) (seconds * 1_000.0d));
    }


    /**
     * Minutes are not capped and there is no hours field: 3_725_000 ms gives "62:05".
     */
    public static String formatMillisMinSec(long millis) {
        long minutes = millis / 60_000L;
        millis -= (minutes * 60_000L);
        int seconds = (int) (millis / 1_000L);

        return minutes
                + ":"
                + String.format("%02d", seconds);
    }

    /**
     * Hours appear only when nonzero, and minutes are zero-padded only then: 3_725_000 ms gives
     * "1:02:05", while 125_000 ms gives "2:05".
     */
    public static String formatMillisOptionalHours(long millis) {
        StringBuilder str = new StringBuilder();

        long hours = millis / 3_600_000L;
        millis -= (hours * 3_600_000);
        int minutes = (int) (millis / 60_000L);
        millis -= (minutes * 60_000);
        int seconds = (int) (millis / 1_000L);

        if (hours > 0) {
            str.append(hours);
            str.append(':');
        }

        if (hours > 0) {
            str.append(String.format("%02d", minutes));
            str.append(':');
        } else {
            str.append(minutes);
            str.append(':');
        }

        str.append(String.format("%02d", seconds));

        return str.toString();
    }

    /**
     * Hours always appear and are not padded: 125_000 ms gives "0:02:05".
     */
    public static String formatMillisHms(long millis) {
        long hours = millis / 3_600_000L;
        millis -= (hours * 3_600_000);
        int minutes = (int) (millis / 60_000L);
        millis -= (minutes * 60_000);
        int seconds = (int) (millis / 1_000L);

        return hours
                + ":"
                + String.format("%02d", minutes)
                + ":"
                + String.format("%02d", seconds);
    }

    /**
     * Pads hours to two digits and adds three-digit milliseconds: 3_725_042 ms splits into 1 h, 2
     * min, 5 s and 42 ms and gives "01:02:05.042".
     */
    public static String formatMillisHmsMillis(long millis) {
        long hours = millis / 3_600_000L;
        millis -= (hours * 3_600_000);
        int minutes = (int) (millis / 60_000L);
        millis -= (minutes * 60_000);
        int seconds = (int) (millis / 1_000L);
        int fraction = (int) (millis % 1_000L);

        return String.format("%02d", hours)
                + ":"
                + String.format("%02d", minutes)
                + ":"
                + String.format("%02d", seconds)
                + "."
                + String.format("%03d", fraction);
    }

}
