/*
 * Feeds AVC or HEVC samples from the source straight into an AmlNativeDecoder. render replaces the
 * base class loop entirely and never calls it. It reads the format once, takes a pid from the
 * format id, configures the decoder and opens a CAS session if the format carries one. After that,
 * while the renderer is started, each call reads one sample, passes changed ECM data to the CAS
 * session (at once or after a delay) and hands the sample to the decoder through a shared-memory
 * region or a direct buffer. onStarted must run before samples are read, because it creates the
 * input buffer that render, onStopped and the shared-memory path rely on.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import android.media.MediaCas;
import android.media.MediaCasException;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RendererCapabilities.Capabilities;
import com.google.android.exoplayer2.cas.CasSession;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.SimpleDecoderVideoRenderer;
import com.google.android.exoplayer2.video.VideoDecoderException;
import com.google.android.exoplayer2.video.VideoDecoderInputBuffer;
import com.google.android.exoplayer2.video.VideoDecoderOutputBuffer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener.EventDispatcher;

import java.util.Arrays;

@RequiresApi(api = Build.VERSION_CODES.O)
final class LibAmlNativeVideoRenderer extends SimpleDecoderVideoRenderer {

    /**
     * Native decoder given at construction; ingest, pause, surface and close calls all go through
     * it.
     */
    @Nullable
    private AmlNativeDecoder decoder;

    /**
     * Surface from the latest MSG_SET_SURFACE, kept so renderOutputBufferToSurface can apply it to
     * the decoder again.
     */
    @Nullable
    private Surface mSurface;

    /**
     * Stream pid parsed from the format id on the first format read; -1 until then.
     */
    private int pid;

    private boolean rendererUsesSharedMemory = true;
    /**
     * Replaced by the constructor argument; sizes the shared-memory input buffer created in
     * onStarted.
     */
    private int sharedMemorySizeInBytes = 2*1024*1024;

    /**
     * Source-side CAS session taken from the FormatHolder; it supplies the MediaCas session, the
     * state check and the ECM start delay.
     */
    @Nullable
    private CasSession<?> sourceCasSession;

    /**
     * Null until opened; both open loops keep calling openCasSession until it returns non-null.
     */
    @Nullable
    private MediaCas.Session mediaCasSession;

    /**
     * Last ECM processed or queued; compared by content, so an ECM repeated in later samples is
     * not processed again.
     */
    @Nullable
    private byte[] lastEcmData;

    /**
     * elapsedRealtime in ms when a changed ECM was seen while an ECM delay is set; 0 means no
     * delayed ECM is pending.
     */
    private long delayStartTimer;
    /**
     * Set when either read returns end of stream, cleared by onPositionReset; isEnded returns it.
     */
    private boolean inputStreamEnded;
    private final DecoderInputBuffer flagsOnlyBuffer;

    /**
     * Null until the first format read; once set, render skips the format block for good, and
     * isReady depends on it.
     */
    @Nullable
    private Format inputFormat;

    /**
     * Created in onStarted, so a sample read in render before onStarted has run would dereference
     * null.
     */
    private DecoderInputBuffer inputBuffer;
    private final String TAG = "LibAmlVideoRenderer";
    private static final int DEFAULT_NUM_OF_INPUT_BUFFERS = 4;
    private static final int DEFAULT_NUM_OF_OUTPUT_BUFFERS = 4;
    /**
     * Worked value: ceilDivide(1280, 64) = 20 and ceilDivide(720, 64) = 12, so 20 * 12 * 6144 / 2
     * = 737280 bytes.
     */
    private static final int DEFAULT_INPUT_BUFFER_SIZE = Util.ceilDivide(1280, 64) * Util.ceilDivide(720, 64) * 6144 / 2;
    private final int numInputBuffers;
    private final int numOutputBuffers;
    /**
     * Built from the same handler and listener passed to super; it reports the video size once the
     * first format is read.
     */
    private EventDispatcher eventDispatcher;

    public LibAmlNativeVideoRenderer(AmlNativeDecoder decoder, boolean rendererUsesSharedMemory, int sharedMemorySizeInBytes, long allowedJoiningTimeMs, @Nullable Handler eventHandler, @Nullable VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        // Uses four input and four output buffers.
        this(decoder, rendererUsesSharedMemory, sharedMemorySizeInBytes, allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify, DEFAULT_NUM_OF_INPUT_BUFFERS, DEFAULT_NUM_OF_OUTPUT_BUFFERS);
    }

    public LibAmlNativeVideoRenderer(AmlNativeDecoder decoder, boolean rendererUsesSharedMemory, int sharedMemorySizeInBytes, long allowedJoiningTimeMs, @Nullable Handler eventHandler, @Nullable VideoRendererEventListener eventListener, int maxDroppedFramesToNotify, int numInputBuffers, int numOutputBuffers) {
        // Passes no DRM session manager to the base class.
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify, null, false);
        this.numInputBuffers = numInputBuffers;
        this.numOutputBuffers = numOutputBuffers;

        this.eventDispatcher = new EventDispatcher(eventHandler, eventListener);
        Log.d(this.TAG,"created");
        this.flagsOnlyBuffer = DecoderInputBuffer.newFlagsOnlyInstance();
        this.decoder = decoder;
        this.pid = -1;
        this.delayStartTimer = 0;
        this.rendererUsesSharedMemory = rendererUsesSharedMemory;
        this.sharedMemorySizeInBytes = sharedMemorySizeInBytes;
    }

    @Override
    @Capabilities
    protected int supportsFormatInternal(@Nullable DrmSessionManager<ExoMediaCrypto> drmSessionManager, Format format) {
        // Accepts only video/avc and video/hevc, and only when the platform codec list has a
        // decoder for that mime type at the format's width and height.
        String mimeType = format.sampleMimeType;

        int vWidth = format.width;
        int vHeight = format.height;
        if (!"video/avc".equalsIgnoreCase(mimeType) && !"video/hevc".equalsIgnoreCase(mimeType)){
            return C.FORMAT_UNSUPPORTED_TYPE;
        }
        MediaFormat mformat = MediaFormat.createVideoFormat(mimeType,vWidth,vHeight);
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        if (mcl.findDecoderForFormat(mformat) == null) {
            Log.i(TAG,"could not find codec for " + mformat);
            return C.FORMAT_UNSUPPORTED_TYPE;
        }
        // format handled, seamless adaptation
        return 20;

    }

    @Override
    protected SimpleDecoder<VideoDecoderInputBuffer, ? extends VideoDecoderOutputBuffer,
            ? extends VideoDecoderException> createDecoder(
            Format format, @Nullable ExoMediaCrypto mediaCrypto)
            throws VideoDecoderException {
        // The returned decoder satisfies the base class; render never sends samples to it.
        AmlNativeVideoDecoder dummyVideoDeocder =  new AmlNativeVideoDecoder(format, numInputBuffers, numOutputBuffers, 1024);
        return  dummyVideoDeocder;
    }

    /**
     * Only logs; the rate is not passed to the native decoder.
     */
    public void setOperatingRate(float operatingRate) throws ExoPlaybackException {
        Log.d(this.TAG,"setOperatingRate: " + operatingRate);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        int result;
        FormatHolder formatHolder = getFormatHolder();
        if (this.inputFormat == null) {
            this.flagsOnlyBuffer.clear();

            // With the format-required flag set, this read can return only a format or an
            // end-of-stream flag, so no sample data lands in the flags-only buffer.
            result = this.readSource(formatHolder, this.flagsOnlyBuffer, true);


            // A buffer result here means the stream ended before any format arrived; the assertion
            // checks for the end-of-stream flag.
            if (result == C.RESULT_BUFFER_READ) {
                Log.d(TAG,"read format failed 1.");

                Assertions.checkState(this.flagsOnlyBuffer.isEndOfStream());
                this.inputStreamEnded = true;
                return;
            } else if( result == C.RESULT_FORMAT_READ) {
                //format read, FormatHolder valid.

                onInputFormatChanged(formatHolder);
                // Stored after the base class has been told of the format.
                this.inputFormat = formatHolder.format;
                Log.d(TAG,"read format:"+inputFormat.toString());
                this.eventDispatcher.videoSizeChanged(inputFormat.width, inputFormat.height, inputFormat.rotationDegrees, inputFormat.pixelWidthHeightRatio);

                // An id "1/256" splits into two parts and gives pid 256, and an id "256" is parsed
                // whole; any other shape, such as "a/b/c" or a non-numeric part, throws
                // NumberFormatException.
                String [] tmpChannalStr = inputFormat.id.split("/");
                if (tmpChannalStr.length == 2){
                    pid = Integer.parseInt(tmpChannalStr[1]);
                } else {
                    pid = Integer.parseInt(inputFormat.id);
                }

                // The decoder is configured before any CAS session is opened.
                decoder.configureVideo(inputFormat);
                if (this.mediaCasSession==null) {
                    try {
                        this.sourceCasSession = formatHolder.casSession;
                        if (this.sourceCasSession != null) {
                            //loop until we get the session
                            while(this.mediaCasSession == null) {
                                // The retry has no limit or wait; the format's CA private data is
                                // set as soon as a session exists.
                                this.mediaCasSession = sourceCasSession.openCasSession();
                                Log.d(TAG,"try openCasSession 1");
                                if (this.mediaCasSession != null) {
                                    this.mediaCasSession.setPrivateData(inputFormat.caPrivateData);
                                    Log.d(TAG, "setPrivateData 1: " + new String(inputFormat.caPrivateData) );
                                }
                            }
                            Log.d(TAG,"openCasSession 1 Done");
                        }
                    }catch (MediaCasException e) {
                        // The session is cleared before the failure is rethrown as a remote
                        // playback error.
                        this.mediaCasSession=null;
                        throw ExoPlaybackException.createForRemote(e.getMessage());
                    }
                }
            }
            else {
                // Nothing was read, so the format read is tried again on the next call.
                Log.d(TAG,"read format failed 2.");
                return;
            }
        }


        // While not started, ingest is paused on every call and no sample is read.
        if (this.getState() != Renderer.STATE_STARTED) {
            //pause playback
            assert decoder != null;
            decoder.pauseIngest();
            return;
        }

        // Only one sample is read per render call.
        result = this.readSource(formatHolder, this.inputBuffer, false);

        if (result == C.RESULT_NOTHING_READ) {
            return;
        } else if (result == C.RESULT_BUFFER_READ) {
            // At end of stream the buffer is unmapped if it is shared memory, its data dropped and
            // its flags cleared, and the sample is not ingested.
            if (inputBuffer.isEndOfStream()) {
                this.inputStreamEnded = true;
                if (inputBuffer.isSharedMemoryBuffer())
                    inputBuffer.unmapByteBuffer();
                inputBuffer.data = null;
                inputBuffer.clear();
                return;
            }

            try {
                //cas data
                if (inputBuffer.cryptoInfo.ecmData != null) {
                    assert this.sourceCasSession != null;
                    // ECM data is handled only while the source session reports state 5; otherwise
                    // it is skipped, but the sample still goes to the decoder.
                    if (this.sourceCasSession.getState()==5) {
                        // Opens the session here if the format read did not, retrying with no
                        // limit.
                        while(this.mediaCasSession == null) {
                            this.mediaCasSession = this.sourceCasSession.openCasSession();
                            Log.d(TAG,"try openCasSession 2");
                        }
                        assert this.mediaCasSession != null;
                        // The first ECM is processed at once, even when an ECM delay is set.
                        if ( this.lastEcmData == null)
                        {
                            Log.d(TAG, "lastEcmData == null");
                            this.lastEcmData = inputBuffer.cryptoInfo.ecmData;
                            this.mediaCasSession.processEcm(this.lastEcmData);
                        } else {
                            if (!Arrays.equals(this.lastEcmData, inputBuffer.cryptoInfo.ecmData)) {
                                //new ecm data.
                                this.lastEcmData = inputBuffer.cryptoInfo.ecmData;
                                // A changed ECM is processed at once when no delay is set;
                                // otherwise the timer starts and processing waits.
                                if (this.sourceCasSession.getEcmDelayStart()>0) {
                                    //mark delay start.
                                    this.delayStartTimer = SystemClock.elapsedRealtime();
                                }else {
                                    this.mediaCasSession.processEcm(this.lastEcmData);
                                }
                            }
                        }
                        // Example: with a 500 ms delay and a change seen at 10000 ms, the ECM is
                        // processed on the first later call at or after 10500 ms. That call's
                        // sample must also carry ECM data while the state is 5, because this check
                        // sits inside that block.
                        if (this.delayStartTimer>0){
                            long timeDiff = SystemClock.elapsedRealtime()-this.delayStartTimer;
                            if (timeDiff >= this.sourceCasSession.getEcmDelayStart()) {
                                this.delayStartTimer = 0;
                                this.mediaCasSession.processEcm(this.lastEcmData);
                            }
                        }
                    }
                }
            } catch (MediaCasException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                throw ExoPlaybackException.createForRemote(e.getMessage());
            }
            assert decoder != null;
            assert inputBuffer.data != null;
            // With shared memory the sample is already in the region set in onStarted, so only
            // offset 0 and its length are signalled; otherwise the buffer itself is passed up to
            // its limit.
            if (inputBuffer.isSharedMemoryBuffer()) {
                boolean decodeRet = decoder.signalVideoReady(0, 0, inputBuffer.data.limit());
                if (!decodeRet) {
                    Log.d(TAG, "Signal Video Ready Returned False");
                }
            } else {
                boolean decodeRet = decoder.ingestVideo(inputBuffer.data, 0, inputBuffer.data.limit());
                if (!decodeRet) {
                    Log.d(TAG, "Ingest Video Returned False");
                }
            }
            // Counted for every sample handed over, even when the decoder returned false.
            this.decoderCounters.renderedOutputBufferCount++;
            this.decoderCounters.inputBufferCount++;
            this.decoderCounters.ensureUpdated();

            // Unmapped, detached and cleared, so each read starts from an empty buffer.
            if (inputBuffer.isSharedMemoryBuffer())
                inputBuffer.unmapByteBuffer();
            inputBuffer.data = null;
            inputBuffer.clear();

        }
        else {
            // This branch also takes a mid-stream RESULT_FORMAT_READ; the new format is not
            // applied, and the buffer is only reset.
            if (inputBuffer.isSharedMemoryBuffer())
                inputBuffer.unmapByteBuffer();
            inputBuffer.data = null;
            inputBuffer.clear();
        }

    }
    @Override
    protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) throws VideoDecoderException {

        // Draws nothing from the output buffer; it re-applies the stored surface to the native
        // decoder and releases the buffer.
        if (decoder == null) {
            throw new VideoDecoderException("Failed to render output buffer to surface: decoder is not initialized.");
        }

        Log.d(TAG,"renderOutputBufferToSurface");
        if (mSurface != null)
            decoder.setSurface(mSurface);

        outputBuffer.release();
    }

    @Override
    protected void setDecoderOutputMode(int outputMode) {
        // Only logs; the output mode is not passed on.
        Log.d(TAG,"setDecoderOutputMode:"+outputMode);
    }

    @Override
    public void handleMessage(int messageType, @androidx.annotation.Nullable Object message) throws ExoPlaybackException {
        Log.d(TAG,"handleMessage");
        if (messageType == C.MSG_SET_SURFACE) {

            // A null surface is stored but not passed to the decoder.
            mSurface = (Surface)message;

            Log.d(TAG,"HandleMessage: MSG_SET_SURFACE");

            if (decoder != null && mSurface != null) {
                // An invalid surface is stored and then reported as a renderer error, and it is
                // not set on the decoder.
                if (!mSurface.isValid()){
                    // an invalid surface is reported as a renderer error
                    throw createRendererException(
                            new AmlNativeVideoDecoderException("setSurface Exception"), inputFormat);
                }
                Log.d(TAG,"mSurface is valid");
                decoder.setSurface(mSurface);
            }
        } else if (messageType == C.MSG_SET_VIDEO_DECODER_OUTPUT_BUFFER_RENDERER){
            // Accepted and ignored; this message type is not forwarded to the base class.
            Log.d(TAG,"HandleMessage: MSG_SET_VIDEO_DECODER_OUTPUT_BUFFER_RENDERER");

        }
        else {
            Log.d(TAG,"HandleMessage: SUPER...");
            // All other message types go to the base class handling.
            super.handleMessage(messageType, message);
        }
    }

    /**
     * Reports ended once the end-of-stream buffer has been read from the source.
     */
    @Override
    public boolean isEnded() {
        return this.inputStreamEnded;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        super.onPositionReset(positionUs, joining);
        // inputFormat is kept, so after a seek render does not read the format or reopen CAS
        // again.
        this.inputStreamEnded = false;
    }

    @Override
    public boolean isReady() {
        // True as soon as a format has been read, whether or not samples are buffered.
        return this.decoder != null && this.inputFormat != null;
    }

    @Override
    protected void onStarted() {
        super.onStarted();
        Log.d(TAG,"Video OnStarted Called!!");
        // With no decoder, inputBuffer stays unset. Each start creates a new input buffer, and in
        // shared-memory mode the new region is registered with the decoder.
        if (decoder != null ){
            if (rendererUsesSharedMemory) {

                this.inputBuffer = DecoderInputBuffer.newSharedMemoryInstance("decoderSharedMemVideo", sharedMemorySizeInBytes);
                decoder.setVideoSharedMemory(this.inputBuffer.shmemRegion);
            } else {
                this.inputBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
            }
        }

    }

    @Override
    protected void onStopped() {
        super.onStopped();
        assert(decoder != null);
        decoder.pauseIngest();
        // Only the shared-memory buffer is released; a direct buffer stays until the next
        // onStarted replaces it.
        if (this.inputBuffer.isSharedMemoryBuffer())
            this.inputBuffer.releaseSharedMemoryBuffer();
    }

    /**
     * Ingest is paused before the player is closed. The surface from MSG_SET_SURFACE belongs to
     * the app and is kept for later use.
     */
    @Override
    protected void releaseDecoder() {
        // The base class decoder is released first, and the native player is closed last.
        super.releaseDecoder();
        assert(decoder != null);
        decoder.pauseIngest();
        decoder.playerClose();
    }
}
