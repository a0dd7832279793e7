// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;
import android.graphics.Point;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * A plain selector: each renderer gets the first track it fully handles, from the first group
 * not yet given to another renderer.
 */
public class DefaultTrackSelector extends TrackSelector {

    /** The low bits of a format support value; 4 means the format is handled. */
    private static final int FORMAT_SUPPORT_MASK = 0b111;
    private static final int FORMAT_HANDLED = 0b100;

    public DefaultTrackSelector() {
    }

    public DefaultTrackSelector(@Nullable Context context) {
    }

    @Override
    public TrackSelectorResult selectTracks(RendererCapabilities[] rendererCapabilities,
            TrackGroupArray trackGroups, MediaPeriodId periodId, Timeline timeline, @Nullable Object manifest)
            throws ExoPlaybackException {
        int rendererCount = rendererCapabilities.length;
        TrackSelection[] selections = new TrackSelection[rendererCount];
        RendererConfiguration[] configurations = new RendererConfiguration[rendererCount];
        boolean[] groupUsed = new boolean[trackGroups.length];
        for (int r = 0; r < rendererCount; r++) {
            RendererCapabilities capabilities = rendererCapabilities[r];
            for (int g = 0; g < trackGroups.length && selections[r] == null; g++) {
                if (groupUsed[g]) {
                    continue;
                }
                TrackGroup group = trackGroups.get(g);
                for (int t = 0; t < group.length; t++) {
                    if ((capabilities.supportsFormat(group.getFormat(t)) & FORMAT_SUPPORT_MASK) == FORMAT_HANDLED) {
                        selections[r] = new FixedTrackSelection(group, t, C.SELECTION_REASON_INITIAL, null);
                        configurations[r] = RendererConfiguration.DEFAULT;
                        groupUsed[g] = true;
                        break;
                    }
                }
            }
        }
        return new TrackSelectorResult(configurations, selections, null);
    }

    @Override
    public void onSelectionActivated(@Nullable Object info) {
    }

    /**
     * The largest video size, keeping the video's aspect ratio, that fits into the viewport. When
     * the orientation may change, the viewport is turned to match the video's orientation first.
     */
    public static Point getMaxVideoSizeInViewport(boolean orientationMayChange, int viewportWidth,
            int viewportHeight, int videoWidth, int videoHeight) {
        if (orientationMayChange && (videoWidth > videoHeight) != (viewportWidth > viewportHeight)) {
            int swap = viewportWidth;
            viewportWidth = viewportHeight;
            viewportHeight = swap;
        }
        if ((long) videoWidth * viewportHeight >= (long) videoHeight * viewportWidth) {
            // Width-bound: the video fills the viewport's width.
            return new Point(viewportWidth, ceilDivide(viewportWidth * videoHeight, videoWidth));
        } else {
            return new Point(ceilDivide(viewportHeight * videoWidth, videoHeight), viewportHeight);
        }
    }

    private static int ceilDivide(int numerator, int denominator) {
        return (numerator + denominator - 1) / denominator;
    }
}
