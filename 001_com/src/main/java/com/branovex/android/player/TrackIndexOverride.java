/*
 * Holds a track-group index and a track index within that group, and checks them against a
 * TrackGroupArray. Both must be non-negative, the group index must be below the number of groups,
 * and the track index must be below that group's length.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

public class TrackIndexOverride {
    public final int trackGroupIndex;
    public final int trackIndex;

    public TrackIndexOverride(int trackGroupIndex, int trackIndex) {
        this.trackGroupIndex = trackGroupIndex;
        this.trackIndex = trackIndex;
    }

    public boolean isValid(@NonNull TrackGroupArray trackGroups) {
        boolean trackGroupIndexValid = trackGroupIndex >= 0 && trackGroupIndex < trackGroups.length;
        boolean trackIndexValid = false;
        if (trackGroupIndexValid) {
            TrackGroup trackGroup = trackGroups.get(trackGroupIndex);
            // Example: with group lengths [2, 3], (1, 2) is valid, while (1, 3) and (2, 0) are
            // not.
            if (trackGroup != null) {
                trackIndexValid = trackIndex >= 0 && trackIndex < trackGroup.length;
            }
        }
        return trackGroupIndexValid && trackIndexValid;
    }
}
