package com.branovex.android.player.filter;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.Format;

/**
 * Carries one format through the track filters. Any nonzero reason means the format is excluded
 * from selection.
 */
public final class FilterFormat {
    @NonNull
    private final Format format;
    @NonNull
    private final Format[] groupFormats;
    private final int mediaType;
    private final boolean isAd;
    private int filterReason;

    public FilterFormat(@NonNull Format format, int mediaType, @NonNull Format[] groupFormats, boolean isAd) {
        this.format = format;
        this.filterReason = 0;
        this.mediaType = mediaType;
        this.isAd = isAd;
        this.groupFormats = groupFormats;
    }

    /**
     * @return The format to be filtered.
     */
    @NonNull
    public Format getFormat() {
        return format;
    }

    /**
     * @return All formats of the same group.
     */
    @NonNull
    public Format[] getGroupFormats() {
        // Returns the stored array itself, not a copy.
        return groupFormats;
    }

    /**
     * Removes the format from the track selection.
     */
    public void remove() {
        // Uses reason bit 1024, which no check in VideoConfigurationTrackFilter uses.
        remove(1024);
    }

    /**
     * Reasons build up by OR, so several filters can each add their own bit; e.g. 32 then 64 gives
     * 96.
     */
    public void remove(int reason) {
        this.filterReason |= reason;
    }

    /**
     * Keeps the format in the track selection.
     */
    public void keep() {
        // Clears every reason so far, not only the most recent one.
        filterReason = 0;
    }

    /**
     * @return The media type of the format.
     */
    public int getMediaType() {
        return mediaType;
    }

    /**
     * Tests whether the current format belongs to an ad.
     *
     * @return {@code true} if the format belongs to an ad, {@code false} otherwise.
     */
    public boolean isAd() {
        return isAd;
    }

    /**
     * @return {@code true} if the format is removed from the track selection.
     */
    public boolean isFiltered() {
        return filterReason != 0;
    }

    public int getFilterReason() {
        return filterReason;
    }
}
