// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.drm;

/** The crypto object a decoder uses for protected content. */
public interface ExoMediaCrypto {
}
