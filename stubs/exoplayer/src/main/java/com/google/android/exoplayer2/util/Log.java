// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.util;

import androidx.annotation.Nullable;

/** Logging through android.util.Log, filtered by a level. */
public final class Log {

    public static final int LOG_LEVEL_ALL = 0;
    public static final int LOG_LEVEL_INFO = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_ERROR = 3;
    public static final int LOG_LEVEL_OFF = Integer.MAX_VALUE;

    private static volatile int logLevel = LOG_LEVEL_ALL;
    private static volatile boolean logStackTraces = true;

    private Log() {
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int logLevel) {
        Log.logLevel = logLevel;
    }

    public static void setLogStackTraces(boolean logStackTraces) {
        Log.logStackTraces = logStackTraces;
    }

    public static void d(String tag, String message) {
        if (logLevel == LOG_LEVEL_ALL) {
            android.util.Log.d(tag, message);
        }
    }

    public static void d(String tag, String message, @Nullable Throwable throwable) {
        d(tag, append(message, throwable));
    }

    public static void i(String tag, String message) {
        if (logLevel <= LOG_LEVEL_INFO) {
            android.util.Log.i(tag, message);
        }
    }

    public static void i(String tag, String message, @Nullable Throwable throwable) {
        i(tag, append(message, throwable));
    }

    public static void w(String tag, String message) {
        if (logLevel <= LOG_LEVEL_WARNING) {
            android.util.Log.w(tag, message);
        }
    }

    public static void w(String tag, String message, @Nullable Throwable throwable) {
        w(tag, append(message, throwable));
    }

    public static void e(String tag, String message) {
        if (logLevel <= LOG_LEVEL_ERROR) {
            android.util.Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, @Nullable Throwable throwable) {
        e(tag, append(message, throwable));
    }

    private static String append(String message, @Nullable Throwable throwable) {
        if (throwable == null) {
            return message;
        }
        String detail = logStackTraces
                ? android.util.Log.getStackTraceString(throwable) : throwable.toString();
        return message + " - " + (detail.isEmpty() ? throwable.toString() : detail.replace("\n", "\n  "));
    }
}
