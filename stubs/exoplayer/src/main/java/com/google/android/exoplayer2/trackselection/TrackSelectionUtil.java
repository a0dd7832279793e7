// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

/** Helpers for building track selections. */
public final class TrackSelectionUtil {

    /** Creates the selection for a definition with more than one track. */
    public interface AdaptiveTrackSelectionFactory {
        TrackSelection createAdaptiveTrackSelection(TrackSelection.Definition definition);
    }

    private TrackSelectionUtil() {
    }

    /**
     * Creates one selection per definition: the first definition with several tracks gets an
     * adaptive selection from the factory, all others a {@link FixedTrackSelection} of their first
     * track; null definitions give null.
     */
    public static TrackSelection[] createTrackSelectionsForDefinitions(
            @Nullable TrackSelection.Definition[] definitions, AdaptiveTrackSelectionFactory adaptiveTrackSelectionFactory) {
        TrackSelection[] selections = new TrackSelection[definitions.length];
        boolean adaptiveCreated = false;
        for (int i = 0; i < definitions.length; i++) {
            TrackSelection.Definition definition = definitions[i];
            if (definition == null) {
                continue;
            }
            if (definition.tracks.length > 1 && !adaptiveCreated) {
                adaptiveCreated = true;
                selections[i] = adaptiveTrackSelectionFactory.createAdaptiveTrackSelection(definition);
            } else {
                selections[i] = new FixedTrackSelection(definition.group, definition.tracks[0],
                        definition.reason, definition.data);
            }
        }
        return selections;
    }
}
