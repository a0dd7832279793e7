/*
 * Immutable value object for one date-range entry of an HLS playlist: an id and a start time in
 * microseconds, plus optional cue, duration, planned duration, end time, class, SCTE-35 fields and
 * a map of client attributes. The constructor only assigns its arguments and parses, checks and
 * derives nothing.
 */
package com.branovex.android.player.models.hls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class HlsDateRange {
    @NonNull
    public final String id;
    public final long startTimeUs;

    @Nullable
    public final String cue;
    @Nullable
    public final Float durationSec;
    @Nullable
    public final Float plannedDuration;
    @Nullable
    public final Long endTimeUs;
    @Nullable
    public final String className;
    @Nullable
    public final String scte35cmd;
    @Nullable
    public final String scte35in;
    @Nullable
    public final String scte35out;
    @NonNull
    public final Map<String, String> clientAttributes;

    /**
     * The parameter order differs from the field order: className comes third, before cue, so
     * positional callers must follow this signature.
     */
    public HlsDateRange(
            @NonNull String id,
            long startTimeUs,
            @Nullable String className,
            @Nullable String cue,
            @Nullable Long endTimeUs,
            @Nullable Float durationSec,
            @Nullable Float plannedDuration,
            @Nullable String scte35cmd,
            @Nullable String scte35in,
            @Nullable String scte35out,
            @NonNull Map<String, String> clientAttributes) {
        this.id = id;
        this.startTimeUs = startTimeUs;
        this.className = className;
        this.cue = cue;
        this.endTimeUs = endTimeUs;
        this.durationSec = durationSec;
        this.plannedDuration = plannedDuration;
        this.scte35cmd = scte35cmd;
        this.scte35in = scte35in;
        this.scte35out = scte35out;
        // The map reference is stored as given, so later changes the caller makes to that map show
        // through this field.
        this.clientAttributes = clientAttributes;
    }

}
