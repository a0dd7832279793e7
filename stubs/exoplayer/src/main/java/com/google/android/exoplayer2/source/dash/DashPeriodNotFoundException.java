// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash;

import java.io.IOException;

/** Fork: a period the player refers to is not (or no longer) in the DASH manifest. */
public class DashPeriodNotFoundException extends IOException {

    public DashPeriodNotFoundException(String message) {
        super(message);
    }
}
