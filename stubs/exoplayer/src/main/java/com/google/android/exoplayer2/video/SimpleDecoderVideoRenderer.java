// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.video;

import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;

/**
 * Video renderer over a {@link SimpleDecoder} that a subclass creates. In this stand-in the base
 * class decodes nothing: {@link #render} reads the input format (reporting it and its size) and
 * then takes the samples of the stream without decoding them until its end; subclasses (native
 * renderers) replace it. {@link #releaseDecoder()} runs when the renderer is disabled.
 */
public abstract class SimpleDecoderVideoRenderer extends BaseRenderer {

    private final long allowedJoiningTimeMs;
    private final int maxDroppedFramesToNotify;
    @Nullable
    private final DrmSessionManager<ExoMediaCrypto> drmSessionManager;
    private final boolean playClearSamplesWithoutKeys;
    private final VideoRendererEventListener.EventDispatcher eventDispatcher;
    private final DecoderInputBuffer flagsOnlyBuffer;

    protected DecoderCounters decoderCounters;

    @Nullable
    private Format inputFormat;
    private boolean inputStreamEnded;
    @Nullable
    private Surface surface;
    @Nullable
    private VideoFrameMetadataListener frameMetadataListener;
    @Nullable
    private SimpleDecoder<VideoDecoderInputBuffer, ? extends VideoDecoderOutputBuffer,
            ? extends VideoDecoderException> decoder;

    protected SimpleDecoderVideoRenderer(long allowedJoiningTimeMs, @Nullable Handler eventHandler,
                                         @Nullable VideoRendererEventListener eventListener,
                                         int maxDroppedFramesToNotify,
                                         @Nullable DrmSessionManager<ExoMediaCrypto> drmSessionManager,
                                         boolean playClearSamplesWithoutKeys) {
        super(C.TRACK_TYPE_VIDEO);
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.maxDroppedFramesToNotify = maxDroppedFramesToNotify;
        this.drmSessionManager = drmSessionManager;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.eventDispatcher = new VideoRendererEventListener.EventDispatcher(eventHandler,
                eventListener);
        this.flagsOnlyBuffer = DecoderInputBuffer.newFlagsOnlyInstance();
        this.decoderCounters = new DecoderCounters();
    }

    @Override
    public final int supportsFormat(Format format) {
        return supportsFormatInternal(drmSessionManager, format);
    }

    /** The support of the subclass for {@code format}, a {@code RendererCapabilities} value. */
    protected abstract int supportsFormatInternal(
            @Nullable DrmSessionManager<ExoMediaCrypto> drmSessionManager, Format format);

    /** Creates the decoder for {@code format}. */
    protected abstract SimpleDecoder<VideoDecoderInputBuffer, ? extends VideoDecoderOutputBuffer,
            ? extends VideoDecoderException> createDecoder(Format format,
                                                           @Nullable ExoMediaCrypto mediaCrypto)
            throws VideoDecoderException;

    /** Renders a decoded buffer to {@code surface}. */
    protected abstract void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer,
                                                        Surface surface)
            throws VideoDecoderException;

    /** Sets the output mode ({@code C.VIDEO_OUTPUT_MODE_*}) of the decoder. */
    protected abstract void setDecoderOutputMode(int outputMode);

    /** Takes the new input format from {@code formatHolder} and reports it. */
    protected void onInputFormatChanged(FormatHolder formatHolder) {
        inputFormat = formatHolder.format;
        if (inputFormat != null) {
            eventDispatcher.inputFormatChanged(inputFormat);
        }
    }

    /** Releases the decoder, if one was made. Runs when the renderer is disabled. */
    protected void releaseDecoder() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
            decoderCounters.decoderReleaseCount++;
        }
    }

    /** Creates the decoder for the current input format through {@link #createDecoder}. */
    protected final void maybeInitDecoder() throws ExoPlaybackException {
        if (decoder != null || inputFormat == null) {
            return;
        }
        try {
            decoder = createDecoder(inputFormat, null);
            decoderCounters.decoderInitCount++;
        } catch (VideoDecoderException e) {
            throw createRendererException(e, inputFormat);
        }
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        FormatHolder formatHolder = getFormatHolder();
        while (!inputStreamEnded) {
            flagsOnlyBuffer.clear();
            int result = readSource(formatHolder, flagsOnlyBuffer, inputFormat == null);
            if (result == C.RESULT_FORMAT_READ) {
                onInputFormatChanged(formatHolder);
            } else if (result == C.RESULT_BUFFER_READ) {
                if (flagsOnlyBuffer.isEndOfStream()) {
                    inputStreamEnded = true;
                } else {
                    decoderCounters.inputBufferCount++;
                }
            } else {
                return;
            }
        }
    }

    /** Always ready: nothing is decoded, so nothing is waited for. */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return inputStreamEnded;
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message)
            throws ExoPlaybackException {
        if (messageType == C.MSG_SET_SURFACE) {
            surface = (Surface) message;
        } else if (messageType == C.MSG_SET_VIDEO_FRAME_METADATA_LISTENER) {
            frameMetadataListener = (VideoFrameMetadataListener) message;
        } else {
            super.handleMessage(messageType, message);
        }
    }

    @Nullable
    protected final Surface getSurface() {
        return surface;
    }

    @Nullable
    protected final VideoFrameMetadataListener getFrameMetadataListener() {
        return frameMetadataListener;
    }

    public long getAllowedJoiningTimeMs() {
        return allowedJoiningTimeMs;
    }

    public int getMaxDroppedFramesToNotify() {
        return maxDroppedFramesToNotify;
    }

    public boolean getPlayClearSamplesWithoutKeys() {
        return playClearSamplesWithoutKeys;
    }

    @Override
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
        decoderCounters = new DecoderCounters();
        eventDispatcher.enabled(decoderCounters);
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        inputStreamEnded = false;
    }

    /** Nothing to start: no decoding runs. (Declared without a throws clause for subclasses.) */
    @Override
    protected void onStarted() {
    }

    @Override
    protected void onStopped() {
    }

    @Override
    protected void onDisabled() {
        inputFormat = null;
        inputStreamEnded = false;
        releaseDecoder();
        eventDispatcher.disabled(decoderCounters);
    }
}
