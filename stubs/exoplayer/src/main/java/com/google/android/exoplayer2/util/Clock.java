// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.util;

import android.os.SystemClock;

/** Time source; {@link #DEFAULT} reads android.os.SystemClock. */
public interface Clock {

    Clock DEFAULT = new Clock() {
        @Override
        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }

        @Override
        public long uptimeMillis() {
            return SystemClock.uptimeMillis();
        }

        @Override
        public void sleep(long sleepTimeMs) {
            SystemClock.sleep(sleepTimeMs);
        }
    };

    long elapsedRealtime();

    long uptimeMillis();

    void sleep(long sleepTimeMs);
}
