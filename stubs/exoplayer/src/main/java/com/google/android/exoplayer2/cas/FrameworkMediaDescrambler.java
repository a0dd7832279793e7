// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.cas;

/**
 * The descrambler type a {@link WvCasSessionManager} serves (the shape of
 * {@link android.media.MediaDescrambler}). The stand-in descrambles nothing, so it has no members.
 */
public final class FrameworkMediaDescrambler {
}
