// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.io.IOException;

/** A fatal playback error, from the source, a renderer, or elsewhere. */
public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_REMOTE = 3;
    public static final int TYPE_OUT_OF_MEMORY = 4;

    public final int type;
    /** Index of the failing renderer, or {@link C#INDEX_UNSET}. */
    public final int rendererIndex;
    /** Format the failing renderer was using, if any. */
    @Nullable
    public final Format rendererFormat;
    public final int rendererFormatSupport;
    public final long timestampMs;

    @Nullable
    private final Throwable cause;

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, null, C.INDEX_UNSET, null,
                RendererCapabilities.FORMAT_HANDLED);
    }

    public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex,
            @Nullable Format rendererFormat, int rendererFormatSupport) {
        return new ExoPlaybackException(TYPE_RENDERER, cause, null, rendererIndex, rendererFormat,
                rendererFormat == null ? RendererCapabilities.FORMAT_HANDLED : rendererFormatSupport);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause, null, C.INDEX_UNSET, null,
                RendererCapabilities.FORMAT_HANDLED);
    }

    public static ExoPlaybackException createForRemote(String message) {
        return new ExoPlaybackException(TYPE_REMOTE, null, message, C.INDEX_UNSET, null,
                RendererCapabilities.FORMAT_HANDLED);
    }

    public static ExoPlaybackException createForOutOfMemoryError(OutOfMemoryError cause) {
        return new ExoPlaybackException(TYPE_OUT_OF_MEMORY, cause, null, C.INDEX_UNSET, null,
                RendererCapabilities.FORMAT_HANDLED);
    }

    private ExoPlaybackException(int type, @Nullable Throwable cause, @Nullable String message,
            int rendererIndex, @Nullable Format rendererFormat, int rendererFormatSupport) {
        super(message != null ? message : (cause == null ? null : cause.toString()), cause);
        this.type = type;
        this.cause = cause;
        this.rendererIndex = rendererIndex;
        this.rendererFormat = rendererFormat;
        this.rendererFormatSupport = rendererFormatSupport;
        this.timestampMs = SystemClock.elapsedRealtime();
    }

    /** The cause of a {@link #TYPE_SOURCE} error. */
    public IOException getSourceException() {
        if (type != TYPE_SOURCE) {
            throw new IllegalStateException();
        }
        return (IOException) cause;
    }

    /** The cause of a {@link #TYPE_RENDERER} error. */
    public Exception getRendererException() {
        if (type != TYPE_RENDERER) {
            throw new IllegalStateException();
        }
        return (Exception) cause;
    }

    /** The cause of a {@link #TYPE_UNEXPECTED} error. */
    public RuntimeException getUnexpectedException() {
        if (type != TYPE_UNEXPECTED) {
            throw new IllegalStateException();
        }
        return (RuntimeException) cause;
    }

    /** The cause of a {@link #TYPE_OUT_OF_MEMORY} error. */
    public OutOfMemoryError getOutOfMemoryError() {
        if (type != TYPE_OUT_OF_MEMORY) {
            throw new IllegalStateException();
        }
        return (OutOfMemoryError) cause;
    }
}
