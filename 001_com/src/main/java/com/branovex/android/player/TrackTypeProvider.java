package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.Format;

/**
 * Allows outside classes to define their own track types.
 */
public abstract class TrackTypeProvider {

    /**
     * The track type for an unknown format.
     */
    public static final int TYPE_UNDEFINED = 0;

    /**
     * Derives a custom track type from a Format.
     *
     * @return One of the custom types or {@link TrackTypeProvider#TYPE_UNDEFINED} for an unknown type.
     */
    public abstract int getTrackType(@NonNull Format format);

    /**
     * Returns the custom type priority weight.
     * The higher the weight, the higher the priority.
     *
     * @param customTrackType Your custom track type.
     * @return The weight priority of your custom track type.
     */
    public abstract float getTrackTypeWeight(int customTrackType);

    /**
     * Returns the group for a custom track type.
     *
     * @param customTrackType Your custom track type.
     * @param trackType The second type value.
     * @return The group, derived from the given track type.
     */
    public abstract int getGroupType(int customTrackType, int trackType);

    /**
     * Returns whether two custom track types overlap.
     *
     * @param customTrackTypeA One custom track type.
     * @param customTrackTypeB The other custom track type to compare with.
     * @return true if the two track types overlap, false otherwise.
     */
    public abstract boolean typesOverlap(int customTrackTypeA, int customTrackTypeB);
}
