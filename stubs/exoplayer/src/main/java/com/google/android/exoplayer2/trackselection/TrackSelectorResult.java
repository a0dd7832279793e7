// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.RendererConfiguration;

import java.util.Objects;

/** What a {@link TrackSelector} chose: per renderer a configuration (null: disabled) and a selection. */
public class TrackSelectorResult {

    public final int length;
    public final RendererConfiguration[] rendererConfigurations;
    public final TrackSelectionArray selections;
    /** Selector data handed back to {@link TrackSelector#onSelectionActivated(Object)}. */
    @Nullable public final Object info;

    public TrackSelectorResult(RendererConfiguration[] rendererConfigurations,
            TrackSelection[] selections, @Nullable Object info) {
        this.rendererConfigurations = rendererConfigurations;
        this.selections = new TrackSelectionArray(selections);
        this.info = info;
        this.length = rendererConfigurations.length;
    }

    public boolean isRendererEnabled(int index) {
        return rendererConfigurations[index] != null;
    }

    /** Whether other selects the same for every renderer. */
    public boolean isEquivalent(@Nullable TrackSelectorResult other) {
        if (other == null || other.selections.length != selections.length) {
            return false;
        }
        for (int i = 0; i < selections.length; i++) {
            if (!isEquivalent(other, i)) {
                return false;
            }
        }
        return true;
    }

    /** Whether other selects the same for the renderer at index. */
    public boolean isEquivalent(@Nullable TrackSelectorResult other, int index) {
        if (other == null) {
            return false;
        }
        return Objects.equals(rendererConfigurations[index], other.rendererConfigurations[index])
                && Objects.equals(selections.get(index), other.selections.get(index));
    }
}
