/*
 * Declares callbacks for audio renderer events, using ExoPlayer's Format and DecoderCounters
 * types. They cover enable and disable, decoder setup, input format and session id changes, sink
 * underruns and timestamp mismatches.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public interface AudioRendererListener {

    void onAudioEnabled(DecoderCounters decoderCounters);

    void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onAudioInputFormatChanged(Format format);

    void onAudioDisabled(DecoderCounters decoderCounters);

    void onAudioSessionId(int audioSessionId);

    void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

    /**
     * Both mismatch callbacks take the same four timestamp and clock values and differ only in
     * name.
     */
    void onPositionFramesMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs, long systemTimeUs, long playbackPositionUs);

    void onSystemTimeUsMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs, long systemTimeUs, long playbackPositionUs);
}
