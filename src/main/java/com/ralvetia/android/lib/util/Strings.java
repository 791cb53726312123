/*
 * Static text helpers: joining values with a delimiter, short, medium and long date and date-time
 * formatting, CSV value and row quoting, elapsed-time formatting built on Time.parseMillis, and
 * byte sizes in binary units.
 */
package com.ralvetia.android.lib.util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Strings {
    /**
     * These formatters are created once when the class loads and are shared by all calls.
     */
    private static final DateFormat sShortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private static final DateFormat sShortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private static final DateFormat sMediumDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static final DateFormat sMediumTimeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    private static final DateFormat sLongDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    private static final DateFormat sLongTimeFormat = DateFormat.getTimeInstance(DateFormat.LONG);

    /**
     * Create a string of string representations of values from an array,
     * with a delimiter between each.
     */
    public static <T> String join(T[] items, char delim) {
        // Copies the array into a list so that the Iterable overload does the work; a null element
        // yields an empty field.
        ArrayList<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return join(list, delim);
    }

    /**
     * Create a string of string representations of values from a Collection,
     * with a delimiter between each.
     */
    public static <T> String join(Iterable<T> items, char delim) {
        StringBuilder sb = new StringBuilder();
        Iterator<T> e = items.iterator();
        while (e.hasNext()) {
            T next = e.next();
            sb.append((next != null ? next.toString() : ""));
            // The delimiter is added only when another element follows, so there is none at the
            // end, and an empty input gives "".
            if (e.hasNext()) {
                sb.append(delim);
            }
        }
        return sb.toString();
    }

    public static String formatDateShort(Date date) {
        return sShortDateFormat.format(date);
    }

    public static String formatDateTimeShort(Date date) {
        // Date and time are formatted separately and joined by one space.
        return String.format("%s %s", sShortDateFormat.format(date), sShortTimeFormat.format(date));
    }

    public static String formatDateMedium(Date date) {
        return sMediumDateFormat.format(date);
    }

    public static String formatDateTimeMedium(Date date) {
        return String.format("%s %s", sMediumDateFormat.format(date), sMediumTimeFormat.format(date));
    }

    public static String formatDateLong(Date date) {
        return sLongDateFormat.format(date);
    }

    public static String formatDateTimeLong(Date date) {
        return String.format("%s %s", sLongDateFormat.format(date), sLongTimeFormat.format(date));
    }

    /**
     * String values are wrapped in double quotes, with each quote inside doubled, and other values
     * are written bare. Null becomes "".
     */
    public static String toCSVValue(Object value) {
        String v;
        if (value != null) {
            if (value instanceof String) {
                v = String.format("\"%s\"", value.toString().replace("\"", "\"\""));
            } else {
                v = value.toString();
            }
        } else {
            v = "\"\"";
        }
        return v;
    }

    /**
     * Example: 3723456 ms parses to 1 h, 2 min, 3 s and 456 ms, giving "01:02:03:45". The hour
     * field is omitted when zero, so 61005 ms gives "01:01:00".
     */
    public static String formatToHundredths(long ms) {
        Time.Part time = Time.parseMillis(ms);
        StringBuilder sb = new StringBuilder();
        if (time.hours > 0) {
            sb.append(String.format("%02d:", time.hours));
        }
        sb.append(String.format("%02d:", time.minutes));
        sb.append(String.format("%02d:", time.seconds));
        sb.append(String.format("%02d", time.hundredths));
        return sb.toString();
    }

    /**
     * Milliseconds are printed without padding, so 3723456 gives "01:02:03.456" and 61005 gives
     * "01:01.5".
     */
    public static String formatMillis(long elapsed) {
        Time.Part time = Time.parseMillis(elapsed);
        StringBuilder sb = new StringBuilder();
        if (time.hours > 0) {
            sb.append(String.format("%02d:", time.hours));
        }
        sb.append(String.format("%02d:", time.minutes));
        sb.append(String.format("%02d", time.seconds));
        sb.append(String.format(".%d", time.millis));
        return sb.toString();
    }

    public static String formatSeconds(long seconds) {
        // Whole seconds always give a trailing ".0" from formatMillis, which is cut off here, so
        // 3661 gives "01:01:01".
        String str = formatMillis(seconds * 1000);
        int pos = str.lastIndexOf(".");
        if (pos > 0) {
            str = str.substring(0, pos);
        }
        return str;
    }

    /**
     * Every value but the last gets a trailing comma, so the row does not end in one. At least one
     * value is expected.
     */
    public static String toCSVRow(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length - 1; i++) {
            sb.append(toCSVValue(values[i])).append(",");
        }
        Object v = values[values.length - 1];
        sb.append(toCSVValue(v));
        return sb.toString();
    }

    /**
     * Picks the largest binary unit with a whole-number total, truncating. For example, 1536000
     * bytes is 0 G, so it falls through to "1M". Below 1024 bytes the raw count is shown with "
     * bytes".
     */
    public static String formatByteSize(long totalBytes) {
        String fmt = "%dG";
        long total = totalBytes / (1024 * 1024 * 1024);
        if (total <= 0) {
            fmt = "%dM";
            total = totalBytes / (1024 * 1024);
        }
        if (total <= 0) {
            fmt = "%dK";
            total = totalBytes / 1024;
        }
        if (total <= 0) {
            fmt = "%d bytes";
            total = totalBytes;
        }
        return String.format(fmt, total);
    }
}
