// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash.manifest;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/** A DASH period. */
public class Period {

    @Nullable public final String id;
    /** The start of the period in the presentation, in milliseconds. */
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;
    public final List<EventStream> eventStreams;
    @Nullable public final Descriptor assetIdentifier;
    public final List<Descriptor> essentialProperties;
    public final List<Descriptor> supplementalProperties;

    public Period(@Nullable String id, long startMs, List<AdaptationSet> adaptationSets) {
        this(id, startMs, adaptationSets, Collections.<EventStream>emptyList(), null, null, null);
    }

    public Period(@Nullable String id, long startMs, List<AdaptationSet> adaptationSets,
            List<EventStream> eventStreams) {
        this(id, startMs, adaptationSets, eventStreams, null, null, null);
    }

    public Period(@Nullable String id, long startMs, List<AdaptationSet> adaptationSets,
            List<EventStream> eventStreams, @Nullable Descriptor assetIdentifier,
            @Nullable List<Descriptor> essentialProperties,
            @Nullable List<Descriptor> supplementalProperties) {
        this.id = id;
        this.startMs = startMs;
        this.adaptationSets = Collections.unmodifiableList(adaptationSets);
        this.eventStreams = Collections.unmodifiableList(eventStreams);
        this.assetIdentifier = assetIdentifier;
        this.essentialProperties = essentialProperties == null
                ? Collections.<Descriptor>emptyList() : Collections.unmodifiableList(essentialProperties);
        this.supplementalProperties = supplementalProperties == null
                ? Collections.<Descriptor>emptyList()
                : Collections.unmodifiableList(supplementalProperties);
    }

    /** The index of the first adaptation set of the given C.TRACK_TYPE_*, or C.INDEX_UNSET. */
    public int getAdaptationSetIndex(int type) {
        for (int i = 0; i < adaptationSets.size(); i++) {
            if (adaptationSets.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }
}
