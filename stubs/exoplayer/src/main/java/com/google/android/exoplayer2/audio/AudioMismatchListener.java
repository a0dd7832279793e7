// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.audio;

/**
 * Fork: told by {@link DefaultAudioSink} when the audio track position (in frames) or its
 * timestamp system time drifts too far from what was expected.
 */
public interface AudioMismatchListener {

    void onPositionFramesMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs,
                                  long systemTimeUs, long playbackPositionUs);

    void onSystemTimeUsMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs,
                                long systemTimeUs, long playbackPositionUs);
}
