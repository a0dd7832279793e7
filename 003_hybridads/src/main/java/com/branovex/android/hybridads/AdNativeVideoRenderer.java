/*
 * Streams compressed AVC or HEVC ad video from the ExoPlayer sample stream to a remote tuner-HAL
 * player service, which does the decoding, instead of decoding it locally. The constructor creates
 * a shared-memory input buffer and registers it with the service, so that step must succeed before
 * any render call. The first format read in render sends the codec setup to the service through
 * configureAdVideo, including the HybridAdView ad surface, the initialization data, the colour
 * info and the computed maximum sizes. After that, each render call copies at most one sample into
 * the shared buffer and announces it with signalAdVideoBufferReady. End of stream is sent as a
 * zero-length signal, and releaseDecoder closes the remote ad player and frees the shared memory.
 */
package com.branovex.android.hybridads;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.android.hybridads.ui.HybridAdView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.tunerhal.aidl.IPlayerService;
import com.branovex.android.tunerhal.aidl.dvb.ByteArray;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.SimpleDecoderVideoRenderer;
import com.google.android.exoplayer2.video.VideoDecoderException;
import com.google.android.exoplayer2.video.VideoDecoderInputBuffer;
import com.google.android.exoplayer2.video.VideoDecoderOutputBuffer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Ending is driven only by inputEndOfStream, and readiness is fixed at true, so playback progress
 * here depends on samples being pushed to the service.
 */
public class AdNativeVideoRenderer extends SimpleDecoderVideoRenderer {
    /**
     * Used only when there is a single stream format: for example, a declared size of 100000
     * becomes 150000, then capped by the per-mime estimate.
     */
    private static final float INITIAL_FORMAT_MAX_INPUT_SIZE_SCALE_FACTOR = 1.5F;
    /**
     * Candidate long edges in descending order, tried one by one by getCodecMaxSize.
     */
    private static final int[] STANDARD_LONG_EDGE_VIDEO_PX = {1920, 1600, 1440, 1280, 960, 854, 640, 540, 480};
    private final long adDuration;
    private final HybridAdView hybridAdView;
    /**
     * Reads formats without sample data, and peeks for the end-of-stream flag after each sample is
     * sent.
     */
    private final DecoderInputBuffer flagsOnlyBuffer;
    private final int playerServiceInstance;
    private final PlayerConfig playerConfig;
    private final boolean rendererUsesSharedMemory;
    private final IPlayerService tunerhalPlayerService;
    /**
     * Held in microseconds after the constructor's conversion.
     */
    private final long splicePts;
    private final String TAG = "AdNativeVideoRenderer";
    private CodecMaxValues maxVal;
    private AdNativeDecoder decoder = null;
    private long firstFramePts = Long.MIN_VALUE;
    private final VideoRendererEventListener.EventDispatcher eventDispatcher;
    @Nullable
    private Surface mSurface;
    private long maxAdPts = -1;
    @Nullable
    private Format inputFormat;
    /**
     * The shared-memory region the service reads from; sample bytes land here and are announced by
     * length.
     */
    private DecoderInputBuffer inputBuffer;
    /**
     * Set on end of input or on a peeked end-of-stream flag, reported by isEnded, and reset by
     * onStreamChanged.
     */
    private boolean inputEndOfStream;
    /**
     * Timestamp of the last sample signalled, kept only for the end-of-input log.
     */
    private long lastPts = 0;
    private boolean renderedFirstFrame;
    /**
     * Set on a mid-stream format change so the next started render writes the new initialization
     * data into the shared buffer.
     */
    private boolean formatSet;
    /**
     * Size of the shared region, also the capacity requested by ensureSpaceForWrite.
     */
    private final int sharedMemorySizeInBytes;

    public AdNativeVideoRenderer(AdNativeDecoder decoder, IPlayerService tunerhalPlayerService, boolean rendererUsesSharedMemory, int sharedMemorySize, long allowedJoiningTimeMs, @Nullable Handler eventHandler, PlayerConfig playerConfig, @Nullable VideoRendererEventListener eventListener, int maxDroppedFramesToNotify, int playerServiceInstance, long splicePts, long adDuration, HybridAdView hybridAdView) throws BranovexPlayerException {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify, null, false);
        this.flagsOnlyBuffer = DecoderInputBuffer.newFlagsOnlyInstance();
        this.decoder = decoder;
        this.tunerhalPlayerService = tunerhalPlayerService;
        this.rendererUsesSharedMemory = rendererUsesSharedMemory;
        this.sharedMemorySizeInBytes = sharedMemorySize;
        this.playerConfig = playerConfig;
        this.eventDispatcher = new VideoRendererEventListener.EventDispatcher(eventHandler, eventListener);
        // 90 kHz ticks to microseconds
        this.splicePts = (splicePts * 100) / 9;
        // Multiplying before dividing keeps precision: 45000 ticks gives 4500000 / 9 = 500000 µs.
        this.adDuration = (adDuration * 100) / 9;
        this.playerServiceInstance = playerServiceInstance;
        this.hybridAdView = hybridAdView;
        this.inputBuffer = DecoderInputBuffer.newSharedMemoryInstance("decoderSharedMemVideo", this.sharedMemorySizeInBytes);
        try {
            // The service must hold the region before render writes any samples into it.
            tunerhalPlayerService.setVideoSharedMemory(playerServiceInstance, this.inputBuffer.shmemRegion);
            this.inputEndOfStream = false;
        } catch (RemoteException e) {
            // The region is freed before throwing so a failed construction does not keep the
            // shared memory.
            this.inputBuffer.releaseSharedMemoryBuffer();
            throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_VIDEO_DECODER_INITIALIZATION, e.getMessage(), e);
        }
    }

    @RequiresApi(api = 21)
    @SuppressLint({"WrongConstant"})
    protected int supportsFormatInternal(@Nullable DrmSessionManager<ExoMediaCrypto> drmSessionManager, Format format) {
        String SUPPORTED_MIME_TYPE = format.sampleMimeType;
        int vWidth = format.width;
        int vHeight = format.height;
        if (!"video/avc".equalsIgnoreCase(SUPPORTED_MIME_TYPE) && !"video/hevc".equalsIgnoreCase(SUPPORTED_MIME_TYPE)) {
            return 0;
        }
        MediaFormat mformat = MediaFormat.createVideoFormat(SUPPORTED_MIME_TYPE, vWidth, vHeight);
        MediaCodecList mcl = new MediaCodecList(1);
        if (mcl.findDecoderForFormat(mformat) != null) {
            return 20;
        }
        Log.i(this.TAG, "could not find codec for " + mformat);
        return 0;
    }

    /**
     * The format and mediaCrypto arguments are not consulted; a new AdNativeVideoDecoder with
     * fixed arguments (4, 4, 2097152) is returned each time.
     */
    protected SimpleDecoder<VideoDecoderInputBuffer, ? extends VideoDecoderOutputBuffer, ? extends VideoDecoderException> createDecoder(Format format, @Nullable ExoMediaCrypto mediaCrypto) throws VideoDecoderException {
        AdNativeVideoDecoder dummyVideoDecoder = new AdNativeVideoDecoder(4, 4, 2097152);
        return dummyVideoDecoder;
    }

    /**
     * Nothing is drawn here; the buffer is only released, after checking that a decoder was
     * supplied to the constructor.
     */
    protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) throws VideoDecoderException {
        if (this.decoder == null) {
            throw new VideoDecoderException("Failed to render output buffer to surface: decoder is not initialized.");
        }
        Log.d(this.TAG, "renderOutputBufferToSurface");
        outputBuffer.release();
    }

    /**
     * Only logs the mode; no output mode is applied.
     */
    protected void setDecoderOutputMode(int outputMode) {
        Log.d(this.TAG, "setDecoderOutputMode:" + outputMode);
    }

    @Override
    protected void onStarted() {
        super.onStarted();
        // Resetting here makes the renderedFirstFrame event fire again after each start.
        this.renderedFirstFrame = false;
        Log.d(this.TAG, "Video OnStarted Called!!");
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
        // Cleared before the superclass call so a new stream is not reported as already ended.
        this.inputEndOfStream = false;
        super.onStreamChanged(formats, offsetUs);
    }

    /**
     * Always reports ready, whether or not any sample has been sent.
     */
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return this.inputEndOfStream;
    }

    /**
     * Each call first makes sure the remote ad video is configured, then acts only while the state
     * is 2 (started). It sends at most one sample or an end signal, then peeks for the
     * end-of-stream flag or a format change. Any RemoteException becomes a renderer
     * ExoPlaybackException.
     */
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        try {
            long[] currentPts = {1};
            FormatHolder formatHolder = getFormatHolder();
            if (this.inputFormat == null) {
                this.flagsOnlyBuffer.clear();
                // Passing true asks readSource for the format only, so no sample data is taken
                // into the flags-only buffer.
                if (readSource(formatHolder, this.flagsOnlyBuffer, true) == C.RESULT_FORMAT_READ) {
                    onInputFormatChanged(formatHolder);
                    this.inputFormat = formatHolder.format;
                    this.eventDispatcher.videoSizeChanged(this.inputFormat.width, this.inputFormat.height, this.inputFormat.rotationDegrees, this.inputFormat.pixelWidthHeightRatio);
                    try {
                        // -1 values and a null HDR array are what the service receives when the
                        // format has no colour info.
                        int colorTransferInner = -1;
                        int colorRangeInner = -1;
                        int colorSpaceInner = -1;
                        byte[] hdrStaticInfoInner = null;
                        if (this.inputFormat.colorInfo != null) {
                            colorTransferInner = this.inputFormat.colorInfo.colorTransfer;
                            colorRangeInner = this.inputFormat.colorInfo.colorRange;
                            colorSpaceInner = this.inputFormat.colorInfo.colorSpace;
                            hdrStaticInfoInner = this.inputFormat.colorInfo.hdrStaticInfo;
                        }
                        this.maxVal = getCodecMaxValues(this.inputFormat, getStreamFormats());
                        // The service gets three times the computed size: AVC 1920x1080 gives
                        // 1566720, so 4700160 is sent.
                        int maxInputSize = this.maxVal.inputSize * 3;
                        Log.d(this.TAG, "read format:" + this.inputFormat.toString() + " Max Values = " + this.maxVal.width + "/" + this.maxVal.height + "/" + this.maxVal.inputSize);
                        this.tunerhalPlayerService.configureAdVideo(this.playerServiceInstance, this.hybridAdView.getAdSurface(), this.inputFormat.sampleMimeType, this.inputFormat.width, this.inputFormat.height, getParceleableByteArray(this.inputFormat.initializationData), this.inputFormat.frameRate, this.inputFormat.rotationDegrees, colorTransferInner, colorRangeInner, colorSpaceInner, ByteArray.builder().setBytes(hdrStaticInfoInner).build(), this.maxVal.width, this.maxVal.height, maxInputSize);
                    } catch (RemoteException e) {
                        throw ExoPlaybackException.createForRenderer(e, 0, null, 0);
                    }
                }
            }
            // Samples are pushed only in state 2 (started); in other states the format setup above
            // can still run.
            if (getState() != 2) {
                return;
            }
            // After a mid-stream format change, each initialization-data array is written into the
            // shared buffer before the next read, once per change.
            if (this.formatSet) {
                this.inputBuffer.ensureSpaceForWrite(this.sharedMemorySizeInBytes);
                assert this.inputBuffer.data != null;
                for (int i = 0; i < Objects.requireNonNull(this.inputFormat).initializationData.size(); i++) {
                    this.inputBuffer.data.put(this.inputFormat.initializationData.get(i));
                }
                this.formatSet = false;
            }
            // Reads at most one sample per render call.
            int readRet = readSource(formatHolder, this.inputBuffer, false);
            if (readRet == C.RESULT_NOTHING_READ) {
                return;
            }
            if (readRet == C.RESULT_BUFFER_READ) {
                if (this.inputBuffer.data != null) {
                    // The limit is the sample's byte count, sent with offset 0.
                    int limit = this.inputBuffer.data.limit();
                    this.lastPts = this.inputBuffer.timeUs;
                    this.tunerhalPlayerService.signalAdVideoBufferReady(this.playerServiceInstance, 0, 0, limit, this.inputBuffer.timeUs);
                    // The counters are updated here by hand, since no local decoder produces
                    // output to count.
                    this.decoderCounters.renderedOutputBufferCount++;
                    this.decoderCounters.inputBufferCount++;
                    this.decoderCounters.ensureUpdated();
                    // After each signal the buffer is unmapped, cleared and its data dropped,
                    // ready for the next readSource.
                    this.inputBuffer.unmapByteBuffer();
                    this.inputBuffer.clear();
                    this.inputBuffer.data = null;
                    // Fires once per start, with whatever surface handleMessage stored, which may
                    // be null.
                    if (!this.renderedFirstFrame) {
                        this.renderedFirstFrame = true;
                        this.eventDispatcher.renderedFirstFrame(this.mSurface);
                    }
                }
            } else if (readRet == C.RESULT_FORMAT_READ) {
                Log.d(this.TAG, "FORMAT CHANGED MIDWAY ");
                onInputFormatChanged(formatHolder);
                this.inputFormat = formatHolder.format;
                this.formatSet = true;
            } else if (readRet != C.RESULT_END_OF_INPUT) {
                // For any other result, the buffer is reset the same way as after a sent sample.
                if (this.inputBuffer.isSharedMemoryBuffer()) {
                    this.inputBuffer.unmapByteBuffer();
                }
                this.inputBuffer.data = null;
                this.inputBuffer.clear();
            } else {
                // The zero-length, zero-timestamp signal marks the end; the flag keeps it from
                // being sent twice.
                if (!this.inputEndOfStream) {
                    this.tunerhalPlayerService.signalAdVideoBufferReady(this.playerServiceInstance, 0, 0, 0, 0L);
                }
                this.inputEndOfStream = true;
                Log.d(this.TAG, "End of Input at PTS " + this.lastPts);
            }
            // No peek once the end has been reached.
            int peekRet = this.inputEndOfStream ? C.RESULT_NOTHING_READ : readSource(formatHolder, this.flagsOnlyBuffer, false);
            // An end-of-stream flag seen here is signalled at once, rather than on the next render
            // call.
            if (peekRet == C.RESULT_BUFFER_READ && this.flagsOnlyBuffer.isEndOfStream()) {
                Log.d(this.TAG, "End of stream");
                this.tunerhalPlayerService.signalAdVideoBufferReady(this.playerServiceInstance, 0, 0, 0, 0L);
                this.inputEndOfStream = true;
            } else if (peekRet == C.RESULT_FORMAT_READ) {
                Log.d(this.TAG, "FORMAT CHANGED MIDWAY ");
                onInputFormatChanged(formatHolder);
                this.inputFormat = formatHolder.format;
                this.formatSet = true;
            }
        } catch (RemoteException e2) {
            throw ExoPlaybackException.createForRenderer(e2, 0, null, 0);
        }
    }

    @Override
    protected void onStopped() {
        Log.d(this.TAG, "onStopped called");
        super.onStopped();
    }

    @Override
    protected void releaseDecoder() {
        // A failed remote close is only logged, so the shared memory below is still freed.
        super.releaseDecoder();
        if (this.tunerhalPlayerService != null) {
            try {
                this.tunerhalPlayerService.closeAdPlayer(this.playerServiceInstance);
            } catch (RemoteException e) {
                Log.e(this.TAG, "Unable to get Close AD with Remote Service -" + e.getMessage());
            }
        }
        if (this.inputBuffer.isSharedMemoryBuffer()) {
            this.inputBuffer.releaseSharedMemoryBuffer();
        }
    }

    /**
     * Only message type 1 is handled, storing the surface used for the first-frame event; other
     * types are ignored.
     */
    public void handleMessage(int messageType, @Nullable Object message) {
        if (messageType == 1) {
            this.mSurface = (Surface) message;
            Log.d(this.TAG, "HandleMessage: MSG_SET_SURFACE");
        }
    }

    /**
     * Wraps each byte[] for the AIDL call, keeping the order; an empty list gives an empty list.
     */
    private List<ByteArray> getParceleableByteArray(List<byte[]> byteArrayList) {
        List<ByteArray> arrayList = new ArrayList<>(byteArrayList.size());
        for (int i = 0; i < byteArrayList.size(); i++) {
            arrayList.add(ByteArray.builder().setBytes(byteArrayList.get(i)).build());
        }
        return arrayList;
    }

    /**
     * With one stream format, it scales that format's input size. With several, it takes the
     * maximum width, height and input size over the video formats and, if any size is unknown,
     * enlarges them from getCodecMaxSize.
     */
    protected CodecMaxValues getCodecMaxValues(Format format, Format[] streamFormats) {
        int codecMaxWidth = format.width;
        int codecMaxHeight = format.height;
        int codecMaxInputSize = getMaxInputSize(format);
        if (streamFormats.length == 1) {
            // A -1 (unknown) size is passed through unscaled.
            if (codecMaxInputSize != -1) {
                int mimeMaxInputSize = getCodecMaxInputSize(format.sampleMimeType, format.width, format.height);
                if (mimeMaxInputSize != -1) {
                    // For example, AVC 1920x1080 with no declared size gives 1566720, which is
                    // below 2350080, so 1566720 stays.
                    codecMaxInputSize = Math.min((int) (((float) codecMaxInputSize) * INITIAL_FORMAT_MAX_INPUT_SIZE_SCALE_FACTOR), mimeMaxInputSize);
                }
            }
            return new CodecMaxValues(codecMaxWidth, codecMaxHeight, codecMaxInputSize);
        }
        boolean haveUnknownDimensions = false;
        for (Format streamFormat : streamFormats) {
            // Formats whose mime lacks "video" are skipped, and a -1 dimension never lowers a
            // maximum because Math.max is used.
            if (streamFormat.sampleMimeType.contains("video")) {
                haveUnknownDimensions |= streamFormat.width == -1 || streamFormat.height == -1;
                codecMaxWidth = Math.max(codecMaxWidth, streamFormat.width);
                codecMaxHeight = Math.max(codecMaxHeight, streamFormat.height);
                codecMaxInputSize = Math.max(codecMaxInputSize, getMaxInputSize(streamFormat));
                Log.d(this.TAG, "Stream Foramt = " + streamFormat);
            }
        }
        if (haveUnknownDimensions) {
            com.google.android.exoplayer2.util.Log.w(this.TAG, "Resolutions unknown. Codec max resolution: " + codecMaxWidth + "x" + codecMaxHeight);
            Point codecMaxSize = getCodecMaxSize(format);
            if (codecMaxSize != null) {
                codecMaxWidth = Math.max(codecMaxWidth, codecMaxSize.x);
                codecMaxHeight = Math.max(codecMaxHeight, codecMaxSize.y);
                // Recomputed for the enlarged size; a -1 result for an unsupported mime leaves the
                // old value.
                codecMaxInputSize = Math.max(codecMaxInputSize, getCodecMaxInputSize(format.sampleMimeType, codecMaxWidth, codecMaxHeight));
                Log.w(this.TAG, "Codec max resolution adjusted to: " + codecMaxWidth + "x" + codecMaxHeight);
            }
        }
        return new CodecMaxValues(codecMaxWidth, codecMaxHeight, codecMaxInputSize);
    }

    /**
     * Immutable width, height and input size, which render uses for configureAdVideo.
     */
    protected static final class CodecMaxValues {
        public final int height;
        public final int inputSize;
        public final int width;

        public CodecMaxValues(int width, int height, int inputSize) {
            this.width = width;
            this.height = height;
            this.inputSize = inputSize;
        }
    }

    /**
     * A declared size is padded by all initialization-data bytes: 100000 plus arrays of 30 and 8
     * bytes gives 100038. An undeclared size is estimated from the mime and the dimensions.
     */
    private static int getMaxInputSize(Format format) {
        if (format.maxInputSize != -1) {
            int totalInitializationDataSize = 0;
            int initializationDataCount = format.initializationData.size();
            for (int i = 0; i < initializationDataCount; i++) {
                totalInitializationDataSize += format.initializationData.get(i).length;
            }
            return format.maxInputSize + totalInitializationDataSize;
        }
        return getCodecMaxInputSize(format.sampleMimeType, format.width, format.height);
    }

    /**
     * Estimates bytes as 1.5 per pixel divided by the minimum compression ratio: HEVC 1280x720
     * gives 921600 * 3 / 8 = 345600. Unknown dimensions or an unlisted mime give -1.
     */
    private static int getCodecMaxInputSize(String sampleMimeType, int width, int height) {
        int maxPixels;
        int minCompressionRatio;
        if (width == -1 || height == -1) {
            return -1;
        }
        switch (sampleMimeType) {
            case "video/3gpp":
            case "video/mp4v-es":
                maxPixels = width * height;
                minCompressionRatio = 2;
                break;
            case "video/avc":
                // Dimensions are rounded up to whole 16-pixel blocks: a height of 1080 counts as
                // 68 * 16 = 1088.
                maxPixels = Util.ceilDivide(width, 16) * Util.ceilDivide(height, 16) * 16 * 16;
                minCompressionRatio = 2;
                break;
            case "video/x-vnd.on2.vp8":
                maxPixels = width * height;
                minCompressionRatio = 2;
                break;
            case "video/hevc":
            case "video/x-vnd.on2.vp9":
                maxPixels = width * height;
                minCompressionRatio = 4;
                break;
            default:
                return -1;
        }
        return (maxPixels * 3) / (minCompressionRatio * 2);
    }

    /**
     * Scales each standard long edge by the format's aspect ratio, aligns both edges to 16, and
     * returns the first size the H.264 limit allows. For 1280x720 (ratio 0.5625), 1920 gives 1080,
     * aligned to 1088, so it returns 1920x1088 if that fits. Vertical videos get their edges
     * swapped back.
     */
    private static Point getCodecMaxSize(Format format) {
        boolean isVerticalVideo = format.height > format.width;
        int formatLongEdgePx = isVerticalVideo ? format.height : format.width;
        int formatShortEdgePx = isVerticalVideo ? format.width : format.height;
        float aspectRatio = ((float) formatShortEdgePx) / ((float) formatLongEdgePx);
        for (int longEdgePx : STANDARD_LONG_EDGE_VIDEO_PX) {
            int shortEdgePx = (int) (((float) longEdgePx) * aspectRatio);
            // Because the candidates descend, once one is not larger in both edges, no later one
            // can be, so the search stops.
            if (longEdgePx <= formatLongEdgePx || shortEdgePx <= formatShortEdgePx) {
                return null;
            }
            try {
                int alignedLongEdgePx = Util.ceilDivide(longEdgePx, 16) * 16;
                shortEdgePx = Util.ceilDivide(shortEdgePx, 16) * 16;
                if (alignedLongEdgePx * shortEdgePx > MediaCodecUtil.maxH264DecodableFrameSize()) {
                    continue;
                }
                return new Point(isVerticalVideo ? shortEdgePx : alignedLongEdgePx, isVerticalVideo ? alignedLongEdgePx : shortEdgePx);
            } catch (MediaCodecUtil.DecoderQueryException e) {
                return null;
            }
        }
        return null;
    }
}
