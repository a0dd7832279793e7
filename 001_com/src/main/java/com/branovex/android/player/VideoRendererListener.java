/*
 * Declares the video renderer lifecycle callbacks: enable and disable with decoder counters,
 * decoder setup and release with timing values, input format changes, dropped frame counts and the
 * first rendered frame.
 */
package com.branovex.android.player;

import android.view.Surface;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public interface VideoRendererListener {
    void onVideoEnabled(DecoderCounters decoderCounters);


    void onVideoDecoderInitialized(String decoderName,
                                   long initializedTimestampMs,
                                   long initializationDurationMs);

    /**
     * Unlike the initialization callback, the decoder name here is marked non-null.
     */
    void onVideoDecoderReleased(@NonNull String decoderName, long releasedTimestampMs,
                                long releaseDurationMs);

    void onVideoInputFormatChanged(Format format);

    void onDroppedFrames(int count, long elapsedMs);

    void onRenderedFirstFrame(Surface surface);

    void onVideoDisabled(DecoderCounters decoderCounters);

}
