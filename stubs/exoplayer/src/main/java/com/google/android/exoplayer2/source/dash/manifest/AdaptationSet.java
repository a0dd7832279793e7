// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash.manifest;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/** A DASH adaptation set: representations of one content that a player may switch between. */
public class AdaptationSet {

    /** The id of a set without an id attribute. */
    public static final int ID_UNSET = -1;

    public final int id;
    /** The C.TRACK_TYPE_* of the set. */
    public final int type;
    public final List<Representation> representations;
    public final List<Descriptor> accessibilityDescriptors;
    public final List<Descriptor> essentialProperties;
    public final List<Descriptor> supplementalProperties;
    public final List<Descriptor> roleDescriptors;
    public final List<Descriptor> viewpointDescriptors;
    public final List<Descriptor> ratingDescriptors;
    public final List<Descriptor> inbandEventStreams;

    public AdaptationSet(int id, int type, List<Representation> representations,
            @Nullable List<Descriptor> accessibilityDescriptors,
            @Nullable List<Descriptor> essentialProperties,
            @Nullable List<Descriptor> supplementalProperties,
            @Nullable List<Descriptor> roleDescriptors,
            @Nullable List<Descriptor> viewpointDescriptors,
            @Nullable List<Descriptor> ratingDescriptors,
            @Nullable List<Descriptor> inbandEventStreams) {
        this.id = id;
        this.type = type;
        this.representations = Collections.unmodifiableList(representations);
        this.accessibilityDescriptors = unmodifiable(accessibilityDescriptors);
        this.essentialProperties = unmodifiable(essentialProperties);
        this.supplementalProperties = unmodifiable(supplementalProperties);
        this.roleDescriptors = unmodifiable(roleDescriptors);
        this.viewpointDescriptors = unmodifiable(viewpointDescriptors);
        this.ratingDescriptors = unmodifiable(ratingDescriptors);
        this.inbandEventStreams = unmodifiable(inbandEventStreams);
    }

    private static List<Descriptor> unmodifiable(@Nullable List<Descriptor> list) {
        return list == null ? Collections.<Descriptor>emptyList() : Collections.unmodifiableList(list);
    }
}
