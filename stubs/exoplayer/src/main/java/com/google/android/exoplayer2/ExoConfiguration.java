// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

/** Fork: global switches the SDK sets before building a player. */
public final class ExoConfiguration {

    /** Whether a fatal error on an "application/*" mime type is retried. */
    public static boolean ENABLE_FATAL_RETRY_MIME_APPLICATION = false;

    /** Whether a manifest fallback is triggered on an "application/*" mime type. */
    public static boolean ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = false;

    private ExoConfiguration() {
    }
}
