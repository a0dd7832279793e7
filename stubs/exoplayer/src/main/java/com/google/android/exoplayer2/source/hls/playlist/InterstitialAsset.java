// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

/** Fork: one asset (a playable URI) of an HLS interstitial. */
public final class InterstitialAsset {

    public final Uri uri;
    /** Duration in milliseconds, or 0 when the asset list gives none. */
    public final int duration;

    public InterstitialAsset(Uri uri, int duration) {
        this.uri = uri;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "InterstitialAsset(" + uri + ", " + duration + " ms)";
    }
}
