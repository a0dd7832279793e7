/*
 * Reads timing values for the current period from an ExoPlayer's current manifest when that
 * manifest is DASH. Both methods use the first representation of the video adaptation set that the
 * period reports for the video track type. Both return -1 when the manifest is not a DashManifest.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

class DashUtils {

    /**
     * Also returns -1 when the period index is unset or out of range, when the period has no video
     * adaptation set, or when the representation has no segment index. Otherwise it returns the
     * duration of the index's first segment, in microseconds, with the period duration passed in
     * as the index requires.
     */
    static long getSegmentDurationTimeUs(@NonNull ExoPlayer player) {
        long segmentDurationTimeUs = -1;
        final Object manifest = player.getCurrentManifest();
        if (manifest instanceof DashManifest) {
            final DashManifest dashManifest = (DashManifest) manifest;
            final int periodIndex = PlayerController.getCurrentPeriodIndexInCurrentWindow(player);
            // prevent crash if there isn't a period
            if (periodIndex != C.INDEX_UNSET && periodIndex < dashManifest.getPeriodCount()) {
                final int videoAdaptationSetIndex = dashManifest.getPeriod(periodIndex).getAdaptationSetIndex(C.TRACK_TYPE_VIDEO);
                if (videoAdaptationSetIndex != C.INDEX_UNSET) {
                    final AdaptationSet videoAdaptationSet = dashManifest.getPeriod(periodIndex).adaptationSets.get(videoAdaptationSetIndex);
                    final Representation videoRepresentation = videoAdaptationSet.representations.get(0);
                    if (videoRepresentation.getIndex() != null) {
                        segmentDurationTimeUs = videoRepresentation.getIndex().getDurationUs(videoRepresentation.getIndex().getFirstSegmentNum(), dashManifest.getPeriodDurationUs(periodIndex));
                    }
                }
            }
        } else {
            return -1;
        }
        return segmentDurationTimeUs;
    }

    /**
     * Unlike the segment duration, a DASH manifest without a usable period or video adaptation set
     * yields 0, and only a non-DASH manifest yields -1. Otherwise the value is the
     * representation's availability time offset in microseconds.
     */
    static long getAvailabilityTimeOffset(@NonNull ExoPlayer player) {
        long availabilityTimeOffsetUs = 0;
        final Object manifest = player.getCurrentManifest();
        if (manifest instanceof DashManifest) {
            final DashManifest dashManifest = (DashManifest) manifest;
            final int periodIndex = PlayerController.getCurrentPeriodIndexInCurrentWindow(player);
            // prevent crash if there isn't a period
            if (periodIndex != C.INDEX_UNSET && periodIndex < dashManifest.getPeriodCount()) {
                final int videoAdaptationSetIndex = dashManifest.getPeriod(periodIndex).getAdaptationSetIndex(C.TRACK_TYPE_VIDEO);
                if (videoAdaptationSetIndex != C.INDEX_UNSET) {
                    final AdaptationSet videoAdaptationSet = dashManifest.getPeriod(periodIndex).adaptationSets.get(videoAdaptationSetIndex);
                    final Representation videoRepresentation = videoAdaptationSet.representations.get(0);
                    availabilityTimeOffsetUs = videoRepresentation.getAvailabilityTimeOffsetUs();
                }
            }
        } else {
            return -1;
        }
        return availabilityTimeOffsetUs;
    }
}
