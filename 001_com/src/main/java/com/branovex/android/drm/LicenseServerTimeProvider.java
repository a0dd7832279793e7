package com.branovex.android.drm;

/**
 * Implemented by DRM callbacks that remember the time the licence server reported, so that
 * licence durations can be measured against the server's clock instead of the device's.
 */
public interface LicenseServerTimeProvider {

    /**
     * @return the server date of the last licence response in milliseconds since the epoch, or -1
     * if no response carried a date yet
     */
    long getServerDateForLastRequest();
}
