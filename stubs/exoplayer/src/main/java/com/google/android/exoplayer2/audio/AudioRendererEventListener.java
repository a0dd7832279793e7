// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.audio;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

import java.util.function.Consumer;

/** Events of an audio renderer. Every method does nothing unless overridden. */
public interface AudioRendererEventListener {

    default void onAudioEnabled(DecoderCounters counters) {
    }

    default void onAudioSessionId(int audioSessionId) {
    }

    default void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs,
                                           long initializationDurationMs) {
    }

    default void onAudioInputFormatChanged(Format format) {
    }

    default void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs,
                                     long elapsedSinceLastFeedMs) {
    }

    default void onAudioDisabled(DecoderCounters counters) {
    }

    /** Fork: the audio track could not be initialized. */
    default void onAudioTrackInitializationError(AudioSink.InitializationException e) {
    }

    /** Fork: the audio sink could not be configured. */
    default void onAudioTrackConfigurationError(AudioSink.ConfigurationException e) {
    }

    /** Fork: writing to the audio track failed. */
    default void onAudioTrackWriteError(AudioSink.WriteException e) {
    }

    /**
     * Delivers events to a listener on the thread of a handler. Without a listener the events are
     * dropped; without a handler they are delivered on the calling thread.
     */
    final class EventDispatcher {

        @Nullable
        private final Handler handler;
        @Nullable
        private final AudioRendererEventListener listener;

        public EventDispatcher(@Nullable Handler handler,
                               @Nullable AudioRendererEventListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public void enabled(DecoderCounters counters) {
            dispatch(l -> l.onAudioEnabled(counters));
        }

        public void decoderInitialized(String decoderName, long initializedTimestampMs,
                                       long initializationDurationMs) {
            dispatch(l -> l.onAudioDecoderInitialized(decoderName, initializedTimestampMs,
                    initializationDurationMs));
        }

        public void inputFormatChanged(Format format) {
            dispatch(l -> l.onAudioInputFormatChanged(format));
        }

        public void audioSessionId(int audioSessionId) {
            dispatch(l -> l.onAudioSessionId(audioSessionId));
        }

        public void audioTrackUnderrun(int bufferSize, long bufferSizeMs,
                                       long elapsedSinceLastFeedMs) {
            dispatch(l -> l.onAudioSinkUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs));
        }

        public void disabled(DecoderCounters counters) {
            counters.ensureUpdated();
            dispatch(l -> l.onAudioDisabled(counters));
        }

        public void audioTrackInitializationError(AudioSink.InitializationException e) {
            dispatch(l -> l.onAudioTrackInitializationError(e));
        }

        public void audioTrackConfigurationError(AudioSink.ConfigurationException e) {
            dispatch(l -> l.onAudioTrackConfigurationError(e));
        }

        public void audioTrackWriteError(AudioSink.WriteException e) {
            dispatch(l -> l.onAudioTrackWriteError(e));
        }

        private void dispatch(Consumer<AudioRendererEventListener> event) {
            AudioRendererEventListener target = listener;
            if (target == null) {
                return;
            }
            if (handler == null) {
                event.accept(target);
            } else {
                handler.post(() -> event.accept(target));
            }
        }
    }
}
