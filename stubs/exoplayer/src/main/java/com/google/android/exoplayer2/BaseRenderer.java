// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.MediaClock;

import java.io.IOException;

/** Base for renderers: keeps the lifecycle state and the stream, and reads from it. */
public abstract class BaseRenderer implements Renderer, RendererCapabilities {

    /** Fork: a stream error of a renderer, tagged with the renderer's track type. */
    public static class RendererStreamException extends IOException {

        public final int trackType;

        public RendererStreamException(int trackType, IOException cause) {
            super(cause);
            this.trackType = trackType;
        }
    }

    private final int trackType;
    private final FormatHolder formatHolder;
    @Nullable
    private RendererConfiguration configuration;
    private int index;
    private int state;
    @Nullable
    private SampleStream stream;
    @Nullable
    private Format[] streamFormats;
    private long streamOffsetUs;
    private long readingPositionUs;
    private boolean streamIsFinal;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
        this.formatHolder = new FormatHolder();
        this.readingPositionUs = C.TIME_END_OF_SOURCE;
    }

    @Override
    public final int getTrackType() {
        return trackType;
    }

    @Override
    public final RendererCapabilities getCapabilities() {
        return this;
    }

    @Override
    public final void setIndex(int index) {
        this.index = index;
    }

    @Override
    @Nullable
    public MediaClock getMediaClock() {
        return null;
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream,
            long positionUs, boolean joining, long offsetUs) throws ExoPlaybackException {
        if (state != STATE_DISABLED) {
            throw new IllegalStateException();
        }
        this.configuration = configuration;
        state = STATE_ENABLED;
        onEnabled(joining);
        replaceStream(formats, stream, offsetUs);
        onPositionReset(positionUs, joining);
    }

    @Override
    public final void start() throws ExoPlaybackException {
        if (state != STATE_ENABLED) {
            throw new IllegalStateException();
        }
        state = STATE_STARTED;
        onStarted();
    }

    @Override
    public final void replaceStream(Format[] formats, SampleStream stream, long offsetUs)
            throws ExoPlaybackException {
        if (streamIsFinal) {
            throw new IllegalStateException();
        }
        this.stream = stream;
        this.readingPositionUs = offsetUs;
        this.streamFormats = formats;
        this.streamOffsetUs = offsetUs;
        onStreamChanged(formats, offsetUs);
    }

    @Override
    @Nullable
    public final SampleStream getStream() {
        return stream;
    }

    @Override
    public final boolean hasReadStreamToEnd() {
        return readingPositionUs == C.TIME_END_OF_SOURCE;
    }

    @Override
    public final long getReadingPositionUs() {
        return readingPositionUs;
    }

    @Override
    public final void setCurrentStreamFinal() {
        streamIsFinal = true;
    }

    @Override
    public final boolean isCurrentStreamFinal() {
        return streamIsFinal;
    }

    @Override
    public final void maybeThrowStreamError() throws IOException {
        // With no stream set, this stub returns without checking for an error, whereas ExoPlayer's
        // BaseRenderer calls the stream unchecked and would throw NullPointerException.
        if (stream == null) {
            return;
        }
        try {
            stream.maybeThrowError();
        } catch (RendererStreamException e) {
            throw e;
        } catch (IOException e) {
            throw new RendererStreamException(trackType, e);
        }
    }

    @Override
    public final void resetPosition(long positionUs) throws ExoPlaybackException {
        streamIsFinal = false;
        readingPositionUs = positionUs;
        onPositionReset(positionUs, false);
    }

    @Override
    public final void stop() throws ExoPlaybackException {
        if (state != STATE_STARTED) {
            throw new IllegalStateException();
        }
        state = STATE_ENABLED;
        onStopped();
    }

    @Override
    public final void disable() {
        if (state != STATE_ENABLED) {
            throw new IllegalStateException();
        }
        formatHolder.clear();
        state = STATE_DISABLED;
        stream = null;
        streamFormats = null;
        streamIsFinal = false;
        onDisabled();
    }

    @Override
    public final void reset() {
        if (state != STATE_DISABLED) {
            throw new IllegalStateException();
        }
        formatHolder.clear();
        onReset();
    }

    @Override
    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return ADAPTIVE_NOT_SUPPORTED;
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object payload) throws ExoPlaybackException {
    }

    protected void onEnabled(boolean joining) throws ExoPlaybackException {
    }

    protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
    }

    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    }

    protected void onStarted() throws ExoPlaybackException {
    }

    protected void onStopped() throws ExoPlaybackException {
    }

    protected void onDisabled() {
    }

    protected void onReset() {
    }

    protected final FormatHolder getFormatHolder() {
        formatHolder.clear();
        return formatHolder;
    }

    @Nullable
    protected final Format[] getStreamFormats() {
        return streamFormats;
    }

    @Nullable
    protected final RendererConfiguration getConfiguration() {
        return configuration;
    }

    protected final int getIndex() {
        return index;
    }

    protected final long getStreamOffsetUs() {
        return streamOffsetUs;
    }

    /**
     * Reads from the stream into the holder or buffer; returns one of the C.RESULT_* values.
     * Buffer times come back with the stream offset added.
     */
    protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer,
            boolean formatRequired) {
        // With no stream set, this stub reports RESULT_NOTHING_READ, whereas ExoPlayer's
        // BaseRenderer reads from the stream unchecked and would throw NullPointerException.
        if (stream == null) {
            return C.RESULT_NOTHING_READ;
        }
        int result = stream.readData(formatHolder, buffer, formatRequired);
        if (result == C.RESULT_BUFFER_READ) {
            if (buffer.isEndOfStream()) {
                readingPositionUs = C.TIME_END_OF_SOURCE;
                return streamIsFinal ? C.RESULT_BUFFER_READ : C.RESULT_NOTHING_READ;
            }
            buffer.timeUs += streamOffsetUs;
            readingPositionUs = Math.max(readingPositionUs, buffer.timeUs);
        } else if (result == C.RESULT_FORMAT_READ) {
            Format format = formatHolder.format;
            if (format != null && format.subsampleOffsetUs != Long.MAX_VALUE) {
                formatHolder.format =
                        format.copyWithSubsampleOffsetUs(format.subsampleOffsetUs + streamOffsetUs);
            }
        }
        return result;
    }

    protected int skipSource(long positionUs) {
        // With no stream set, this stub skips nothing and returns 0, whereas ExoPlayer's
        // BaseRenderer would throw NullPointerException.
        return stream == null ? 0 : stream.skipData(positionUs - streamOffsetUs);
    }

    protected final boolean isSourceReady() {
        // With no stream set and the stream not read to its end, this stub reports not ready,
        // whereas ExoPlayer's BaseRenderer calls isReady() on the stream unchecked.
        return hasReadStreamToEnd() ? streamIsFinal : (stream != null && stream.isReady());
    }

    protected final ExoPlaybackException createRendererException(Exception cause, @Nullable Format format) {
        int formatSupport = RendererCapabilities.FORMAT_HANDLED;
        if (format != null) {
            try {
                formatSupport = supportsFormat(format) & RendererCapabilities.FORMAT_SUPPORT_MASK;
            } catch (ExoPlaybackException e) {
                // Keep FORMAT_HANDLED.
            }
        }
        return ExoPlaybackException.createForRenderer(cause, index, format, formatSupport);
    }

    /** Whether the DRM session manager can play content with the given DRM data (none needed: true). */
    protected static boolean supportsFormatDrm(@Nullable DrmSessionManager<?> drmSessionManager,
            @Nullable DrmInitData drmInitData) {
        if (drmInitData == null) {
            return true;
        }
        return drmSessionManager != null && drmSessionManager.canAcquireSession(drmInitData);
    }
}
