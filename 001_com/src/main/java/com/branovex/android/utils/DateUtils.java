/*
 * Parses server date strings in the day, date, time and zone form used by HTTP Date headers into
 * epoch milliseconds, with -1 meaning the parse failed.
 */
package com.branovex.android.utils;

import com.google.android.exoplayer2.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateUtils {

    private static final String TAG = "DateUtils";

    private static final SimpleDateFormat DATE_FORMAT_SERVER_DATE = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    private DateUtils() {}

    public static long parseServerDate(String serverDate) {
        try {
            // SimpleDateFormat keeps state while parsing, so the shared instance is locked for
            // each call. Any exception, including one from a null or unmatched string, yields -1.
            synchronized (DATE_FORMAT_SERVER_DATE) {
                return DATE_FORMAT_SERVER_DATE.parse(serverDate).getTime();
            }
        } catch (final Exception e) {
            Log.w(TAG, "Could not parse origin Date: " + e);
            return -1;
        }
    }
}
