// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.audio;

/** Where an audio renderer writes its output. In this stand-in nothing is written to it. */
public interface AudioSink {

    /** Thrown when the sink cannot be configured for a format. */
    final class ConfigurationException extends Exception {

        public ConfigurationException(Throwable cause) {
            super(cause);
        }

        public ConfigurationException(String message) {
            super(message);
        }
    }

    /** Thrown when the audio track cannot be initialized. */
    final class InitializationException extends Exception {

        /** The state the audio track was in, {@code android.media.AudioTrack.STATE_*}. */
        public final int audioTrackState;

        public InitializationException(int audioTrackState, int sampleRate, int channelConfig,
                                       int bufferSize) {
            super("AudioTrack init failed: " + audioTrackState + ", Config(" + sampleRate + ", "
                    + channelConfig + ", " + bufferSize + ")");
            this.audioTrackState = audioTrackState;
        }
    }

    /** Thrown when writing to the audio track fails. */
    final class WriteException extends Exception {

        /** The error value returned by the audio track. */
        public final int errorCode;

        public WriteException(int errorCode) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }

    void setAudioAttributes(AudioAttributes audioAttributes);

    void setAudioSessionId(int audioSessionId);

    void setVolume(float volume);

    /** Drops whatever the sink holds and releases its audio track. */
    void reset();
}
