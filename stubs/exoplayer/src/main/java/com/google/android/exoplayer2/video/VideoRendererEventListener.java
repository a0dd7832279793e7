// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.video;

import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

import java.util.function.Consumer;

/** Events of a video renderer. Every method does nothing unless overridden. */
public interface VideoRendererEventListener {

    default void onVideoEnabled(DecoderCounters counters) {
    }

    default void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
                                           long initializationDurationMs) {
    }

    default void onVideoInputFormatChanged(Format format) {
    }

    default void onDroppedFrames(int count, long elapsedMs) {
    }

    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                    float pixelWidthHeightRatio) {
    }

    default void onRenderedFirstFrame(@Nullable Surface surface) {
    }

    default void onVideoDecoderReleased(String decoderName, long releasedTimestampMs,
                                        long releaseDurationMs) {
    }

    default void onVideoDisabled(DecoderCounters counters) {
    }

    /**
     * Delivers events to a listener on the thread of a handler. Without a listener the events are
     * dropped; without a handler they are delivered on the calling thread.
     */
    final class EventDispatcher {

        @Nullable
        private final Handler handler;
        @Nullable
        private final VideoRendererEventListener listener;

        public EventDispatcher(@Nullable Handler handler,
                               @Nullable VideoRendererEventListener listener) {
            // A null handler is accepted here even when a listener is given, and events then reach
            // the listener on the calling thread; ExoPlayer's own EventDispatcher instead fails
            // its null check on the handler in that case.
            this.handler = handler;
            this.listener = listener;
        }

        public void enabled(DecoderCounters counters) {
            dispatch(l -> l.onVideoEnabled(counters));
        }

        public void decoderInitialized(String decoderName, long initializedTimestampMs,
                                       long initializationDurationMs) {
            dispatch(l -> l.onVideoDecoderInitialized(decoderName, initializedTimestampMs,
                    initializationDurationMs));
        }

        public void inputFormatChanged(Format format) {
            dispatch(l -> l.onVideoInputFormatChanged(format));
        }

        public void droppedFrames(int droppedFrameCount, long elapsedMs) {
            dispatch(l -> l.onDroppedFrames(droppedFrameCount, elapsedMs));
        }

        public void videoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                     float pixelWidthHeightRatio) {
            dispatch(l -> l.onVideoSizeChanged(width, height, unappliedRotationDegrees,
                    pixelWidthHeightRatio));
        }

        public void renderedFirstFrame(@Nullable Surface surface) {
            dispatch(l -> l.onRenderedFirstFrame(surface));
        }

        public void decoderReleased(String decoderName, long releasedTimestampMs,
                                    long releaseDurationMs) {
            dispatch(l -> l.onVideoDecoderReleased(decoderName, releasedTimestampMs,
                    releaseDurationMs));
        }

        public void disabled(DecoderCounters counters) {
            counters.ensureUpdated();
            dispatch(l -> l.onVideoDisabled(counters));
        }

        private void dispatch(Consumer<VideoRendererEventListener> event) {
            VideoRendererEventListener target = listener;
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
