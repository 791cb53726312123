/*
 * Splits elapsed milliseconds into hours, minutes, seconds and leftover milliseconds, and counts
 * whole days between two dates.
 */
package com.ralvetia.android.lib.util;

import java.util.Date;

public class Time {
    public static class Part {
        long hours, minutes, seconds, millis, hundredths;
    }

    /**
     * Each unit is taken only when the remainder reaches it. hundredths is the leftover
     * milliseconds divided by 10, so 456 ms gives 45.
     */
    public static Part parseMillis(long elapsed) {
        Part time = new Part();
        time.millis = elapsed;
        if (time.millis >= 3600000) {
            time.hours = time.millis / 3600000;
            time.millis -= (time.hours * 3600000);
        }
        if (time.millis >= 60000) {
            time.minutes = time.millis / 60000;
            time.millis -= (time.minutes * 60000);
        }
        if (time.millis >= 1000) {
            time.seconds = time.millis / 1000;
            time.millis -= (time.seconds * 1000);
        }
        time.hundredths = time.millis / 10;
        return time;
    }

    public static int daysBetweenDates(Date d1, Date d2) {
        // Uses the absolute difference and truncates, so dates 36 hours apart give 1 in either
        // order.
        return (int) (Math.abs(d1.getTime() - d2.getTime()) / (1000 * 60 * 60 * 24));
    }
}
