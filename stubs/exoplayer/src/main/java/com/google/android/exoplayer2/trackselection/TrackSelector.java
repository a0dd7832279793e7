// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * Chooses the tracks the renderers play. The player calls {@link #init} once, then
 * {@link #selectTracks} for each prepared period and {@link #onSelectionActivated} with the
 * {@link TrackSelectorResult#info} of the result it puts into use. A selector whose choice has
 * changed calls {@link #invalidate()}, and the player selects again.
 */
public abstract class TrackSelector {

    /** Told (by the selector) that earlier selections are no longer valid. */
    public interface InvalidationListener {

        void onTrackSelectionsInvalidated();

        /** The capabilities of renderer have changed; by default handled as an invalidation. */
        default void onRendererCapabilitiesChanged(Renderer renderer) {
            onTrackSelectionsInvalidated();
        }
    }

    @Nullable private InvalidationListener listener;
    @Nullable private BandwidthMeter bandwidthMeter;

    public final void init(InvalidationListener listener, @Nullable BandwidthMeter bandwidthMeter) {
        this.listener = listener;
        this.bandwidthMeter = bandwidthMeter;
    }

    /**
     * Fork (with the manifest argument): selects tracks of trackGroups for the renderers, whose
     * capabilities are given in renderer order.
     */
    public abstract TrackSelectorResult selectTracks(RendererCapabilities[] rendererCapabilities,
            TrackGroupArray trackGroups, MediaPeriodId periodId, Timeline timeline, @Nullable Object manifest)
            throws ExoPlaybackException;

    /** Called when the result whose info this is has been put into use. */
    public abstract void onSelectionActivated(@Nullable Object info);

    /** The listener renderers tell about capability changes, or null if not interested. */
    @Nullable
    public RendererCapabilities.Listener getRendererCapabilitiesListener() {
        return null;
    }

    /** Tells the player that the selections must be made again. */
    protected final void invalidate() {
        InvalidationListener listener = this.listener;
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }

    /** Tells the player that renderer's capabilities changed, so the selections must be made again. */
    protected final void invalidateForRendererCapabilitiesChange(Renderer renderer) {
        InvalidationListener listener = this.listener;
        if (listener != null) {
            listener.onRendererCapabilitiesChanged(renderer);
        }
    }

    @Nullable
    protected final BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }
}
