/*
 * Implements seven VideoRendererListener callbacks with empty bodies; the Format they receive is
 * ExoPlayer's Format, not the ABR one, and the only parameter marked NonNull is the decoder name
 * passed on release.
 */
package com.branovex.android.player;

import android.view.Surface;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

/**
 * {@link VideoRendererListener} whose callbacks do nothing. Subclasses override only the ones they
 * need.
 */
public abstract class AbstractVideoRendererListener implements VideoRendererListener {

    /**
     * Enabled and disabled each receive DecoderCounters; since both bodies here are empty, a
     * subclass may override either one alone.
     */
    @Override
    public void onVideoEnabled(DecoderCounters decoderCounters) {
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName,
                                          long initializedTimestampMs,
                                          long initializationDurationMs) {
    }

    @Override
    public void onVideoDecoderReleased(@NonNull String decoderName, long releasedTimestampMs,
                                       long releaseDurationMs) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
    }

    @Override
    public void onVideoDisabled(DecoderCounters decoderCounters) {
    }
}
