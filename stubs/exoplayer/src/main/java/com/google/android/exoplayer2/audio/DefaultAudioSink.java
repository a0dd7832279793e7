// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.audio;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * The audio sink over an {@code android.media.AudioTrack}. This stand-in renders no audio: it keeps
 * its configuration (capabilities, processors, volume, attributes, session id) and its fork
 * {@link AudioMismatchListener}.
 */
public final class DefaultAudioSink implements AudioSink {

    @Nullable
    private final Context context;
    @Nullable
    private final AudioCapabilities audioCapabilities;
    private final AudioProcessor[] audioProcessors;
    private final boolean enableFloatOutput;
    @Nullable
    private final AudioMismatchListener audioMismatchListener;

    private AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
    private int audioSessionId;
    private float volume = 1f;

    public DefaultAudioSink(@Nullable AudioCapabilities audioCapabilities,
                            AudioProcessor[] audioProcessors) {
        this(null, audioCapabilities, audioProcessors, false, null);
    }

    /** Fork: with a context and a listener told about audio position mismatches. */
    public DefaultAudioSink(@Nullable Context context, @Nullable AudioCapabilities audioCapabilities,
                            AudioProcessor[] audioProcessors, boolean enableFloatOutput,
                            @Nullable AudioMismatchListener audioMismatchListener) {
        this.context = context;
        this.audioCapabilities = audioCapabilities;
        this.audioProcessors = audioProcessors;
        this.enableFloatOutput = enableFloatOutput;
        this.audioMismatchListener = audioMismatchListener;
    }

    /** Whether the output can take {@code encoding} without decoding (passthrough). */
    public boolean supportsOutput(int encoding) {
        return audioCapabilities != null && audioCapabilities.supportsEncoding(encoding);
    }

    @Nullable
    public AudioMismatchListener getAudioMismatchListener() {
        return audioMismatchListener;
    }

    public AudioProcessor[] getAudioProcessors() {
        return audioProcessors;
    }

    public boolean isFloatOutputEnabled() {
        return enableFloatOutput;
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes) {
        this.audioAttributes = audioAttributes;
    }

    public AudioAttributes getAudioAttributes() {
        return audioAttributes;
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void reset() {
    }
}
