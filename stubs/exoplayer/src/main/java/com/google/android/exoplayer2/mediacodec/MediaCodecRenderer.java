// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.mediacodec;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;

/**
 * Base of the renderers that would decode through {@link android.media.MediaCodec}. In this
 * stand-in no codec is created: the renderer reads the input format (and reports it through
 * {@link #onInputFormatChanged}), then takes the samples of its stream without decoding them until
 * the end of the stream. {@link #supportsFormat} asks the platform decoders for real.
 */
public abstract class MediaCodecRenderer extends BaseRenderer {

    /** Thrown when a decoder cannot be created or configured. */
    public static class DecoderInitializationException extends Exception {

        /** MIME type of the sample that needed the decoder. */
        @Nullable
        public final String mimeType;
        /** Whether a secure decoder was needed. */
        public final boolean secureDecoderRequired;
        /** The decoder that failed, or null when none was found. */
        @Nullable
        public final MediaCodecInfo codecInfo;
        @Nullable
        public final String diagnosticInfo;

        public DecoderInitializationException(Format format, @Nullable Throwable cause,
                                              boolean secureDecoderRequired,
                                              @Nullable MediaCodecInfo codecInfo) {
            super("Decoder init failed: " + (codecInfo == null ? "no decoder" : codecInfo.name)
                    + ", " + format, cause);
            this.mimeType = format.sampleMimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.codecInfo = codecInfo;
            this.diagnosticInfo = null;
        }
    }

    /** Fork bit of a format support value: the decoder runs in hardware. */
    protected static final int HARDWARE_ACCELERATION_SUPPORTED = 0x8000;

    @Nullable
    private final MediaCodecAdapter.Factory codecAdapterFactory;
    private final MediaCodecSelector mediaCodecSelector;
    @Nullable
    private final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
    private final boolean playClearSamplesWithoutKeys;
    private final boolean enableDecoderFallback;
    private final DecoderInputBuffer sampleBuffer;

    protected DecoderCounters decoderCounters;

    @Nullable
    private Format inputFormat;
    private boolean inputStreamEnded;
    private boolean feedYieldEnabled;
    private float operatingRate = 1f;

    protected MediaCodecRenderer(int trackType,
                                 @Nullable MediaCodecAdapter.Factory codecAdapterFactory,
                                 MediaCodecSelector mediaCodecSelector,
                                 @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                 boolean playClearSamplesWithoutKeys,
                                 boolean enableDecoderFallback) {
        super(trackType);
        this.codecAdapterFactory = codecAdapterFactory;
        this.mediaCodecSelector = mediaCodecSelector;
        this.drmSessionManager = drmSessionManager;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.enableDecoderFallback = enableDecoderFallback;
        this.sampleBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        this.decoderCounters = new DecoderCounters();
    }

    /** Fork: whether feeding the codec yields to other work between buffers. Kept only. */
    public void experimental_setFeedYieldEnabled(boolean enabled) {
        feedYieldEnabled = enabled;
    }

    public boolean isFeedYieldEnabled() {
        return feedYieldEnabled;
    }

    @Nullable
    public MediaCodecAdapter.Factory getCodecAdapterFactory() {
        return codecAdapterFactory;
    }

    public MediaCodecSelector getMediaCodecSelector() {
        return mediaCodecSelector;
    }

    @Nullable
    public DrmSessionManager<FrameworkMediaCrypto> getDrmSessionManager() {
        return drmSessionManager;
    }

    public boolean getPlayClearSamplesWithoutKeys() {
        return playClearSamplesWithoutKeys;
    }

    public boolean isDecoderFallbackEnabled() {
        return enableDecoderFallback;
    }

    /** The format last read from the stream, or null before the first one. */
    @Nullable
    protected final Format getInputFormat() {
        return inputFormat;
    }

    @Override
    public final int supportsFormat(Format format) throws ExoPlaybackException {
        try {
            return supportsFormat(mediaCodecSelector, drmSessionManager, format);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            throw createRendererException(e, format);
        }
    }

    /**
     * The support for {@code format}: its MIME type must be of this renderer's track type, a
     * decoder must be found for it, and its DRM (if any) must be acceptable to the session manager.
     * Adds the adaptive, tunneling and (fork) hardware bits of the first decoder.
     */
    protected int supportsFormat(MediaCodecSelector mediaCodecSelector,
                                 @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                 Format format) throws MediaCodecUtil.DecoderQueryException {
        String mimeType = format.sampleMimeType;
        boolean typeMatches = getTrackType() == C.TRACK_TYPE_VIDEO
                ? MimeTypes.isVideo(mimeType) : MimeTypes.isAudio(mimeType);
        if (!typeMatches) {
            return FORMAT_UNSUPPORTED_TYPE;
        }
        if (!supportsFormatDrm(drmSessionManager, format.drmInitData)) {
            return FORMAT_UNSUPPORTED_DRM;
        }
        List<MediaCodecInfo> decoderInfos = mediaCodecSelector.getDecoderInfos(mimeType, format,
                /* requiresSecureDecoder= */ false, /* requiresTunnelingDecoder= */ false);
        if (decoderInfos.isEmpty()) {
            return FORMAT_UNSUPPORTED_SUBTYPE;
        }
        MediaCodecInfo decoderInfo = decoderInfos.get(0);
        int support = decoderInfo.isCodecSupported(format)
                ? FORMAT_HANDLED : FORMAT_EXCEEDS_CAPABILITIES;
        support |= decoderInfo.adaptive ? ADAPTIVE_SEAMLESS : ADAPTIVE_NOT_SEAMLESS;
        if (decoderInfo.tunneling) {
            support |= TUNNELING_SUPPORTED;
        }
        if (decoderInfo.hardwareAccelerated) {
            support |= HARDWARE_ACCELERATION_SUPPORTED;
        }
        return support;
    }

    @Override
    public void setOperatingRate(float operatingRate) throws ExoPlaybackException {
        this.operatingRate = operatingRate;
    }

    protected final float getOperatingRate() {
        return operatingRate;
    }

    @Override
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
        decoderCounters = new DecoderCounters();
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        inputStreamEnded = false;
    }

    @Override
    protected void onDisabled() {
        inputFormat = null;
        inputStreamEnded = false;
    }

    /** Called with each new input format read from the stream. */
    protected void onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
        inputFormat = formatHolder.format;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        FormatHolder formatHolder = getFormatHolder();
        while (!inputStreamEnded) {
            sampleBuffer.clear();
            int result = readSource(formatHolder, sampleBuffer, inputFormat == null);
            if (result == C.RESULT_FORMAT_READ) {
                onInputFormatChanged(formatHolder);
            } else if (result == C.RESULT_BUFFER_READ) {
                if (sampleBuffer.isEndOfStream()) {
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
}
