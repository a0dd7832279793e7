/*
 * Converts between time units and between time values and strings. It parses colon-separated clock
 * text to milliseconds, wraps TimeUnit for unit conversions, and formats microsecond positions as
 * clock text.
 */
package com.branovex.utils;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Converts a String reprentation of time in the formats HH:MM:ss, MM:ss or ss to millis
     *
     * @param input the input string
     * @return the parsed time in millis
     * @throws IllegalArgumentException if we fail to parse the String
     */
    public static long timeToMilliseconds(String input) {
        // The number of parts decides the units: "01:02:03" gives 3600000 + 120000 + 3000 =
        // 3723000 ms, and "2:30" gives 150000 ms. A null input throws from split before the try
        // block, non-numeric parts are rethrown as IllegalArgumentException, and four or more
        // parts reach the final throw.
        String[] elements = input.split(":");
        try {
            if (elements.length == 1) {
                return TimeUnit.MILLISECONDS.convert(Long.parseLong(elements[0]), TimeUnit.SECONDS);
            } else if (elements.length == 2) {
                long ms = TimeUnit.MILLISECONDS.convert(Long.parseLong(elements[0]), TimeUnit.MINUTES);
                ms += TimeUnit.MILLISECONDS.convert(Long.parseLong(elements[1]), TimeUnit.SECONDS);
                return ms;
            } else if (elements.length == 3) {
                long ms = TimeUnit.MILLISECONDS.convert(Long.parseLong(elements[0]), TimeUnit.HOURS);
                ms += TimeUnit.MILLISECONDS.convert(Long.parseLong(elements[1]), TimeUnit.MINUTES);
                ms += TimeUnit.MILLISECONDS.convert(Long.parseLong(elements[2]), TimeUnit.SECONDS);
                return ms;
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Error while parsing " + input + " to milliseconds: " + ex.getMessage());
        }
        throw new IllegalArgumentException("Unable to parse " + input + " to milliseconds");
    }

    public static long ms2us(long millis) {
        // TimeUnit conversions truncate toward zero when going to a coarser unit, and saturate at
        // Long.MIN_VALUE or Long.MAX_VALUE instead of overflowing.
        return TimeUnit.MICROSECONDS.convert(millis, TimeUnit.MILLISECONDS);
    }

    public static long s2us(long seconds) {
        return TimeUnit.MICROSECONDS.convert(seconds, TimeUnit.SECONDS);
    }

    public static long s2us(double seconds) {
        return ms2us(s2ms(seconds));
    }

    public static long s2ms(long seconds) {
        return TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS);
    }

    public static long s2ms(double seconds) {
        // The cast applies to seconds before the multiply, so whole and fractional seconds are
        // scaled separately: 1.5 gives 1000 + 500 = 1500, and -1.5 gives -1000 + -500 = -1500.
        // Fractions below a millisecond are dropped.
        return ((long) seconds * 1000) + ((long) (seconds % 1 * 1000));
    }

    public static long us2ms(long micros) {
        return TimeUnit.MILLISECONDS.convert(micros, TimeUnit.MICROSECONDS);
    }

    public static long us2s(long micros) {
        return TimeUnit.SECONDS.convert(micros, TimeUnit.MICROSECONDS);
    }

    public static long ms2s(long millis) {
        return TimeUnit.SECONDS.convert(millis, TimeUnit.MILLISECONDS);
    }

    public static long ns2ms(long nanos) {
        return TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS);
    }

    @NonNull
    public static String timeToString(long timeUs) {
        // Checked before conversion so the sentinel is not formatted as a time.
        if (timeUs == C.TIME_UNSET) {
            return "TIME_UNSET";
        }
        // 3723000000 microseconds gives 3723 seconds and "01:02:03"; below an hour the hour field
        // is left out, e.g. 65000000 gives "01:05".
        int timeSec = (int) TimeUtils.us2s(timeUs);
        int hours = timeSec / 3600;
        int minutes = (timeSec % 3600) / 60;
        int seconds = timeSec % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }
}
