// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** Decides how load errors are handled: blacklisting, retry delay and retry count. */
public interface LoadErrorHandlingPolicy {

    /** How long to blacklist the failed resource, or C.TIME_UNSET for not at all. */
    long getBlacklistDurationMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount);

    /** The delay before retrying, or C.TIME_UNSET to not retry and fail. */
    long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount);

    /** The number of retries before an error is reported for a load of the given data type. */
    int getMinimumLoadableRetryCount(int dataType);
}
