/*
 * Extends the ExoPlayer video renderer with switches read from static PlayerSDK settings: whether
 * the codec counts as adaptive, whether a dummy surface is used, and whether the max input size is
 * reported. On devices matched by build device or hardware name, it also tracks the largest SPS
 * reference-frame count seen for the current codec. When a new format needs more reference frames
 * than that, it refuses in-place reconfiguration so that the decoder is rebuilt. The device check
 * runs once, in the constructor, while the reference count and its codec change across
 * canReconfigureCodec calls.
 */
package com.branovex.android.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public class ExtendedMediaCodecVideoTrackRenderer extends MediaCodecVideoRenderer {

    private static final String TAG = "VideoTrackRenderer";
    /**
     * Fixed at construction from the device and hardware names. The reference-frame check is
     * applied only when this is true.
     */
    private boolean codecNeedsRefFrameWorkaround;
    /**
     * Largest reference-frame count seen for maxReferenceFramesCodec, or -1 while it is still
     * unknown.
     */
    private int maxReferenceFrames = -1;
    // Codec instance that maxReferenceFrames belongs to.
    private MediaCodec maxReferenceFramesCodec;

    public ExtendedMediaCodecVideoTrackRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrameCountToNotify, boolean pushBlackScreenOnDispose, boolean enableDecoderFallback, boolean enableUnsecureDecoderFallback) {
        super(context, codecAdapterFactory, mediaCodecSelector, allowedJoiningTimeMs, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFrameCountToNotify, pushBlackScreenOnDispose, enableDecoderFallback, enableUnsecureDecoderFallback);
        codecNeedsRefFrameWorkaround = codecNeedsRefFrameWorkaround();
    }

    private boolean codecNeedsRefFrameWorkaround() {
        // DEVICE is matched without regard to case. HARDWARE is lowercased before being compared
        // with its two names.
        boolean huawei_p7 = Build.DEVICE.equalsIgnoreCase("hwp7");
        boolean huawei_p8Lite = Build.DEVICE.equalsIgnoreCase("hwALE-H");
        boolean qualcommCpu = Build.HARDWARE.toLowerCase().equals("qcom") || Build.HARDWARE.toLowerCase().equals("qualcomm");
        return huawei_p7 || huawei_p8Lite || qualcommCpu;
    }

    @Override
    protected boolean canReconfigureCodec(MediaCodec codec, boolean codecIsAdaptive, Format oldFormat, Format newFormat) {

        // A value of 1 forces the codec to count as adaptive and 2 forces it not to. Any other
        // value leaves the flag passed in, and the result is passed on to the superclass.
        switch (PlayerSDK.FAST_BITRATE_SWITCHING) {
            case 1: // force enable
                Log.i(TAG, "Force enabled fast bitrate switching");
                codecIsAdaptive = true;
                break;
            case 2: // force disable
                Log.i(TAG, "Force disabled fast bitrate switching");
                codecIsAdaptive = false;
                break;
            default:
        }

        if (PlayerSDK.ENABLE_MAX_REF_FRAME_WORKAROUND && codecNeedsRefFrameWorkaround) {
            // -1 means not yet known. If the old format has no SPS, it stays -1 and is retried on
            // the next call. A different codec instance starts again from -1.
            if (codec != maxReferenceFramesCodec) {
                maxReferenceFramesCodec = codec;
                maxReferenceFrames = -1;
            }
            if (maxReferenceFrames < 0) {
                maxReferenceFrames = getMaxReferenceFrames(oldFormat);
            }

            if (newFormat != null && oldFormat != null) {
                // Example: if the old SPS allows 4 reference frames and the new one 5, then reset
                // is true, the stored maximum becomes 5 and false is returned, so the codec is not
                // reused. If the new SPS allows 3, the maximum stays 4 and the superclass decides.
                int newMaxReferenceFrames = getMaxReferenceFrames(newFormat);
                // A new format without an SPS (-1) leaves the stored maximum as it is and skips
                // this check.
                if (newMaxReferenceFrames >= 0) {
                    boolean reset = newMaxReferenceFrames > maxReferenceFrames;
                    maxReferenceFrames = Math.max(maxReferenceFrames, newMaxReferenceFrames);
                    if (reset) {
                        Log.i(TAG, "Number of reference frames increased to " + maxReferenceFrames + ". Resetting decoder!");
                        return false;
                    }
                }
            }
        }
        return super.canReconfigureCodec(codec, codecIsAdaptive, oldFormat, newFormat);
    }

    /*
     * Dummy surface settings can be changed using an internal setting.
     */

    @Override
    protected boolean shouldUseDummySurface(boolean codecIsSecure) {
        // Mode 0 defers to the superclass, mode 2 never uses a dummy surface, and any other value
        // always does.
        if (PlayerSDK.DUMMY_SURFACE_MODE == 0) {
            return super.shouldUseDummySurface(codecIsSecure);
        }
        return PlayerSDK.DUMMY_SURFACE_MODE != 2;
    }

    /*
     * The max input size of the video codec can be forced to unknown using an internal setting.
     */

    @Override
    protected CodecMaxValues getCodecMaxValues(MediaCodecInfo codecInfo, Format format, Format[] streamFormats) throws MediaCodecUtil.DecoderQueryException {
        CodecMaxValues codecMaxValues = super.getCodecMaxValues(codecInfo, format, streamFormats);
        if (PlayerSDK.FORCE_VIDEO_CODEC_MAX_INPUT_SIZE_UNKNOWN) {
            // Width and height from the superclass are kept; only the input size is replaced with
            // -1.
            return new CodecMaxValues(codecMaxValues.width, codecMaxValues.height, -1);
        }
        return codecMaxValues;
    }

    @Override
    protected MediaFormat getMediaFormat(Format format, CodecMaxValues codecMaxValues, boolean deviceNeedsAutoFrcWorkaround, int tunnelingAudioSessionId) {
        MediaFormat mediaFormat = super.getMediaFormat(format, codecMaxValues, deviceNeedsAutoFrcWorkaround, tunnelingAudioSessionId);
        Log.i(TAG, "Media Format use to configure codec: "+mediaFormat.toString());
        return mediaFormat;
    }

    /**
     * Returns the reference-frame count from the first SPS found while scanning the initialization
     * data entries in order, or -1 if the format is null, has no initialization data, or has no
     * SPS.
     */
    private int getMaxReferenceFrames(Format format) {
        if (format == null || format.initializationData == null || format.initializationData.size() == 0) {
            return -1;
        }
        for (byte[] initializationData : format.initializationData) {
            int initializationDataSize = initializationData.length;
            int atomPosition = 0;

            // Scratch state that findNalUnit uses while searching for start codes. It is created
            // fresh for each buffer so that one buffer's state cannot carry into the next.
            final boolean[] prefixFlags = new boolean[3];
            // find all NAL units of initializationData
            while (true) {
                int nalUnitIndex = NalUnitUtil.findNalUnit(initializationData, atomPosition, initializationDataSize, prefixFlags);
                // findNalUnit returns the buffer length when no further start code exists, which
                // ends the scan of this buffer.
                if (nalUnitIndex == initializationDataSize) {
                    break;
                }
                int nalUnitType = NalUnitUtil.getNalUnitType(initializationData, nalUnitIndex);

                if (nalUnitType == NalUnitUtil.NAL_UNIT_TYPE_SPS) {
                    // The parse starts 3 bytes past the returned index, the same offset that
                    // getNalUnitType reads the type from.
                    NalUnitUtil.SpsData spsData = NalUnitUtil.parseSpsNalUnit(initializationData, nalUnitIndex + 3, initializationDataSize);
                    return spsData.maxNumRefFrames;
                }
                // The search resumes past this unit's start code, so the same unit is not found
                // again.
                atomPosition = nalUnitIndex + 3;
            }

        }
        return -1;
    }
}
