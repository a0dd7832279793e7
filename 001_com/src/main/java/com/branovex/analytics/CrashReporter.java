package com.branovex.analytics;

/**
 * Interfaces for components which can report crashes
 */
public interface CrashReporter {

    /**
     * Crashlog passes each call to every registered reporter in the order they were added.
     */
    void report(Throwable throwable);

    void log(String tag, String message);

    void set(String key, String value);

    void set(String key, int value);

    void set(String key, double value);

    void set(String key, boolean value);
}
