/*
 * Filters log messages by one process-wide minimum priority and passes the rest to
 * android.util.Log.println, adding the stack trace when a throwable is given. Every public level
 * method maps to one fixed priority and goes through log, so the threshold check sits in one
 * place.
 */
package com.branovex.logutils;

/**
 * The SDK's logger: passes each message at or above the level set by
 * {@link com.branovex.android.PlayerSDK#setSdkLogLevel(int)} on to {@link android.util.Log}.
 * Levels are android.util.Log's priorities, 2 (VERBOSE) to 7 (ASSERT).
 */
public final class Log {

    /**
     * Volatile, so a level set on one thread is seen by loggers on other threads without locking;
     * the default VERBOSE (2) lets every message through.
     */
    private static volatile int logLevel = android.util.Log.VERBOSE;

    private Log() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String message) {
        log(android.util.Log.VERBOSE, tag, message, null);
    }

    public static void d(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message, null);
    }

    public static void i(String tag, String message) {
        log(android.util.Log.INFO, tag, message, null);
    }

    public static void w(String tag, String message) {
        log(android.util.Log.WARN, tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        log(android.util.Log.WARN, tag, message, throwable);
    }

    public static void e(String tag, String message) {
        log(android.util.Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        log(android.util.Log.ERROR, tag, message, throwable);
    }

    private static void log(int priority, String tag, String message, Throwable throwable) {
        // Priorities rise with severity: with the level at WARN (5), a DEBUG (3) message returns
        // here while ERROR (6) is printed.
        if (priority < logLevel) {
            return;
        }
        // The trace goes on its own line below the message, in the same println call, so it
        // carries the same priority and tag.
        String text = throwable == null ? message : message + '\n' + android.util.Log.getStackTraceString(throwable);
        android.util.Log.println(priority, tag, text);
    }
}
