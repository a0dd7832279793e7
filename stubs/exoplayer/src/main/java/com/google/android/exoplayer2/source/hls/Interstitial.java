// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * Fork: an HLS interstitial, from an EXT-X-DATERANGE of CLASS="com.apple.hls.interstitial".
 * Durations are in milliseconds.
 */
public final class Interstitial {

    /** X-ASSET-URI, or else X-ASSET-LIST, resolved against the playlist. */
    public final Uri url;
    public final String id;
    /** CUE (PRE, POST, ONCE ...), or null. */
    @Nullable public final String cue;
    /** DURATION (else PLANNED-DURATION) in milliseconds, or 0. */
    public final int duration;
    /** X-RESUME-OFFSET in milliseconds, or 0. */
    public final int resumeOffset;
    /** Start of the interstitial from the start of the period. */
    public final long startOffsetUs;
    /** Whether url is an asset list (X-ASSET-LIST) rather than the asset itself. */
    public final boolean isAssetList;

    public Interstitial(Uri url, String id, @Nullable String cue, int duration, int resumeOffset,
            long startOffsetUs, boolean isAssetList) {
        this.url = url;
        this.id = id;
        this.cue = cue;
        this.duration = duration;
        this.resumeOffset = resumeOffset;
        this.startOffsetUs = startOffsetUs;
        this.isAssetList = isAssetList;
    }

    @Override
    public String toString() {
        return "Interstitial(" + id + ", " + url + ", at " + startOffsetUs + " us)";
    }
}
