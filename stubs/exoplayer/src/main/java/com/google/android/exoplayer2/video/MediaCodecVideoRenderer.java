// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

/**
 * Video renderer over {@link MediaCodec}. In this stand-in it decodes nothing: it keeps its
 * configuration, takes the surface, scaling mode and frame metadata listener messages, reports the
 * input format (and its size) to the event listener, and keeps the codec hooks a subclass overrides.
 */
public class MediaCodecVideoRenderer extends MediaCodecRenderer {

    /** Largest width, height and input size a codec is configured for. */
    public static final class CodecMaxValues {

        public final int width;
        public final int height;
        public final int inputSize;

        public CodecMaxValues(int width, int height, int inputSize) {
            this.width = width;
            this.height = height;
            this.inputSize = inputSize;
        }
    }

    private final Context context;
    private final long allowedJoiningTimeMs;
    private final int maxDroppedFramesToNotify;
    private final boolean pushBlackScreenOnDispose;
    private final boolean enableUnsecureDecoderFallback;
    private final VideoRendererEventListener.EventDispatcher eventDispatcher;

    @Nullable
    private Surface surface;
    private int scalingMode = 1;
    @Nullable
    private VideoFrameMetadataListener frameMetadataListener;

    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector,
                                   long allowedJoiningTimeMs,
                                   @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   boolean playClearSamplesWithoutKeys,
                                   @Nullable Handler eventHandler,
                                   @Nullable VideoRendererEventListener eventListener,
                                   int maxDroppedFramesToNotify) {
        this(context, null, mediaCodecSelector, allowedJoiningTimeMs, drmSessionManager,
                playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFramesToNotify,
                false, false, false);
    }

    /**
     * Fork: with a codec adapter factory, whether to push a black frame when the renderer is
     * disposed, and the decoder fallback switches.
     */
    public MediaCodecVideoRenderer(Context context,
                                   @Nullable MediaCodecAdapter.Factory codecAdapterFactory,
                                   MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
                                   @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   boolean playClearSamplesWithoutKeys,
                                   @Nullable Handler eventHandler,
                                   @Nullable VideoRendererEventListener eventListener,
                                   int maxDroppedFramesToNotify, boolean pushBlackScreenOnDispose,
                                   boolean enableDecoderFallback,
                                   boolean enableUnsecureDecoderFallback) {
        super(C.TRACK_TYPE_VIDEO, codecAdapterFactory, mediaCodecSelector, drmSessionManager,
                playClearSamplesWithoutKeys, enableDecoderFallback);
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.maxDroppedFramesToNotify = maxDroppedFramesToNotify;
        this.pushBlackScreenOnDispose = pushBlackScreenOnDispose;
        this.enableUnsecureDecoderFallback = enableUnsecureDecoderFallback;
        this.eventDispatcher = new VideoRendererEventListener.EventDispatcher(eventHandler,
                eventListener);
    }

    @Nullable
    public Surface getSurface() {
        return surface;
    }

    public int getScalingMode() {
        return scalingMode;
    }

    public long getAllowedJoiningTimeMs() {
        return allowedJoiningTimeMs;
    }

    public int getMaxDroppedFramesToNotify() {
        return maxDroppedFramesToNotify;
    }

    public boolean isPushBlackScreenOnDispose() {
        return pushBlackScreenOnDispose;
    }

    public boolean isUnsecureDecoderFallbackEnabled() {
        return enableUnsecureDecoderFallback;
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message)
            throws ExoPlaybackException {
        // Each of these three messages is only stored in this stub, whereas ExoPlayer's renderer
        // also acts on them: it attaches a new surface to the running codec (or releases and
        // re-creates the codec) and applies the scaling mode to the codec.
        if (messageType == C.MSG_SET_SURFACE) {
            surface = (Surface) message;
        } else if (messageType == C.MSG_SET_SCALING_MODE) {
            scalingMode = (Integer) message;
        } else if (messageType == C.MSG_SET_VIDEO_FRAME_METADATA_LISTENER) {
            frameMetadataListener = (VideoFrameMetadataListener) message;
        } else {
            super.handleMessage(messageType, message);
        }
    }

    @Override
    protected void onEnabled(boolean joining) throws ExoPlaybackException {
        super.onEnabled(joining);
        eventDispatcher.enabled(decoderCounters);
    }

    @Override
    protected void onDisabled() {
        super.onDisabled();
        eventDispatcher.disabled(decoderCounters);
    }

    @Override
    protected void onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
        super.onInputFormatChanged(formatHolder);
        Format format = formatHolder.format;
        if (format == null) {
            return;
        }
        eventDispatcher.inputFormatChanged(format);
        // In this stub the size is reported from the input format as soon as it changes, whereas
        // ExoPlayer's renderer reports it from the decoder output once frames are rendered, so
        // listeners here may hear it earlier.
        if (format.width > 0 && format.height > 0) {
            eventDispatcher.videoSizeChanged(format.width, format.height, format.rotationDegrees,
                    format.pixelWidthHeightRatio);
        }
    }

    /**
     * Whether a codec configured for {@code oldFormat} can take {@code newFormat} without being
     * recreated: same MIME type and rotation, and either an adaptive codec or the same size.
     */
    protected boolean canReconfigureCodec(MediaCodec codec, boolean codecIsAdaptive,
                                          Format oldFormat, Format newFormat) {
        if (oldFormat == null || newFormat == null) {
            return false;
        }
        boolean sameMimeType = oldFormat.sampleMimeType == null
                ? newFormat.sampleMimeType == null
                : oldFormat.sampleMimeType.equals(newFormat.sampleMimeType);
        return sameMimeType && oldFormat.rotationDegrees == newFormat.rotationDegrees
                && (codecIsAdaptive || (oldFormat.width == newFormat.width
                && oldFormat.height == newFormat.height));
    }

    /** Whether to render to a placeholder surface while the app gives none. */
    protected boolean shouldUseDummySurface(boolean codecIsSecure) {
        // In this stub a secure codec always gets false, whereas ExoPlayer also allows a
        // placeholder surface for secure codecs on devices that support a secure one.
        return Build.VERSION.SDK_INT >= 23 && !codecIsSecure;
    }

    /**
     * The largest size and input size over {@code streamFormats} of the same MIME type as {@code
     * format} ({@link Format#NO_VALUE} input size when unknown).
     */
    protected CodecMaxValues getCodecMaxValues(MediaCodecInfo codecInfo, Format format,
                                               Format[] streamFormats)
            throws MediaCodecUtil.DecoderQueryException {
        int maxWidth = format.width;
        int maxHeight = format.height;
        // An unknown input size stays Format.NO_VALUE here unless a matching stream format gives
        // one, whereas ExoPlayer estimates it from the MIME type and frame dimensions.
        int maxInputSize = format.maxInputSize;
        for (Format streamFormat : streamFormats) {
            if (streamFormat.sampleMimeType != null
                    && streamFormat.sampleMimeType.equals(format.sampleMimeType)) {
                maxWidth = Math.max(maxWidth, streamFormat.width);
                maxHeight = Math.max(maxHeight, streamFormat.height);
                if (streamFormat.maxInputSize != Format.NO_VALUE) {
                    maxInputSize = Math.max(maxInputSize, streamFormat.maxInputSize);
                }
            }
        }
        return new CodecMaxValues(maxWidth, maxHeight, maxInputSize);
    }

    /** The {@link MediaFormat} a codec would be configured with for {@code format}. */
    protected MediaFormat getMediaFormat(Format format, CodecMaxValues codecMaxValues,
                                         boolean deviceNeedsAutoFrcWorkaround,
                                         int tunnelingAudioSessionId) {
        // This stub does not write the format's color info, whereas ExoPlayer's renderer copies it
        // into the MediaFormat.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(format.sampleMimeType,
                format.width, format.height);
        if (format.frameRate > 0) {
            mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, format.frameRate);
        }
        if (format.rotationDegrees != 0 && format.rotationDegrees != Format.NO_VALUE) {
            mediaFormat.setInteger(MediaFormat.KEY_ROTATION, format.rotationDegrees);
        }
        for (int i = 0; i < format.initializationData.size(); i++) {
            mediaFormat.setByteBuffer("csd-" + i,
                    java.nio.ByteBuffer.wrap(format.initializationData.get(i)));
        }
        if (codecMaxValues.width > 0 && codecMaxValues.height > 0) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, codecMaxValues.width);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, codecMaxValues.height);
        }
        if (codecMaxValues.inputSize != Format.NO_VALUE) {
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, codecMaxValues.inputSize);
        }
        if (deviceNeedsAutoFrcWorkaround) {
            mediaFormat.setInteger("auto-frc", 0);
        }
        if (tunnelingAudioSessionId != C.AUDIO_SESSION_ID_UNSET) {
            mediaFormat.setFeatureEnabled(
                    android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
            mediaFormat.setInteger(MediaFormat.KEY_AUDIO_SESSION_ID, tunnelingAudioSessionId);
        }
        return mediaFormat;
    }

    @Nullable
    protected final VideoFrameMetadataListener getFrameMetadataListener() {
        return frameMetadataListener;
    }

    protected final Context getContext() {
        return context;
    }
}
