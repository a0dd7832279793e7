/*
 * Immutable value object for an HLS interstitial: its URL, id, cue, duration, resume offset and
 * start offset in microseconds, plus a nested pair of an asset URI and a duration.
 */
package com.branovex.android.player.models.hls;

import android.net.Uri;

import androidx.annotation.NonNull;

public final class HlsInterstitial {
    public final long startOffsetUs;

    public final String id;
    public final String cue;
    public final int duration;
    public final int resumeOffset;
    @NonNull
    public final Uri url;

    public static final class Asset {
        public final Uri uri;
        public final int duration;

        public Asset(Uri uri, int duration) {
            this.uri = uri;
            this.duration = duration;
        }
    }

    /**
     * Each argument maps to one field; url comes first and startOffsetUs last.
     */
    public HlsInterstitial(Uri url, String id, String cue, int duration, int resumeOffset, long startOffsetUs) {
        this.url = url;
        this.id = id;
        this.cue = cue;
        this.duration = duration;
        this.resumeOffset = resumeOffset;
        this.startOffsetUs = startOffsetUs;
    }
}
