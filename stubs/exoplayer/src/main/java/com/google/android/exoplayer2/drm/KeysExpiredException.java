// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

/** The keys of a DRM session have expired. */
public final class KeysExpiredException extends Exception {
}
