// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.os.Build;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Looks up the platform decoders in {@link MediaCodecList}, caching the answers. */
public final class MediaCodecUtil {

    /** Thrown when the platform codec list cannot be read. */
    public static class DecoderQueryException extends Exception {

        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private static final String PASSTHROUGH_DECODER_NAME = "OMX.google.raw.decoder";
    /** Smallest frame size assumed decodable: 480x360 luma samples. */
    private static final int MIN_H264_FRAME_SIZE = 480 * 360;

    private static final Map<String, List<MediaCodecInfo>> decoderInfosCache = new HashMap<>();
    private static int maxH264DecodableFrameSize = -1;

    private MediaCodecUtil() {
    }

    /** Forgets the decoders found so far, for tests that change the platform codec list. */
    public static synchronized void clearDecoderInfoCache() {
        decoderInfosCache.clear();
        maxH264DecodableFrameSize = -1;
    }

    /** The first decoder for {@code mimeType}, or null when there is none. */
    @Nullable
    public static MediaCodecInfo getDecoderInfo(String mimeType, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        List<MediaCodecInfo> infos = getDecoderInfos(mimeType, secure, tunneling);
        return infos.isEmpty() ? null : infos.get(0);
    }

    public static MediaCodecInfo getPassthroughDecoderInfo() {
        return MediaCodecInfo.newPassthroughInstance(PASSTHROUGH_DECODER_NAME);
    }

    /**
     * The decoders of the platform for {@code mimeType} that work in the requested secure and
     * tunneling modes, in the order of the platform codec list.
     */
    public static synchronized List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure,
                                                                    boolean tunneling)
            throws DecoderQueryException {
        if (mimeType == null) {
            return Collections.emptyList();
        }
        String key = mimeType.toLowerCase() + "|" + secure + "|" + tunneling;
        List<MediaCodecInfo> cached = decoderInfosCache.get(key);
        if (cached != null) {
            return cached;
        }
        List<MediaCodecInfo> result = new ArrayList<>();
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            // Every decoder listed for the type that passes the mode checks is kept. ExoPlayer
            // also leaves out certain decoders that it knows by name to be unusable.
            for (android.media.MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    CodecCapabilities caps = info.getCapabilitiesForType(type);
                    if (!modeMatches(caps, CodecCapabilities.FEATURE_TunneledPlayback, tunneling)
                            || !modeMatches(caps, CodecCapabilities.FEATURE_SecurePlayback, secure)) {
                        continue;
                    }
                    result.add(MediaCodecInfo.newInstance(info.getName(), mimeType, type, caps,
                            isHardwareAccelerated(info), secure));
                }
            }
        } catch (Exception | LinkageError e) {
            throw new DecoderQueryException(e);
        }
        List<MediaCodecInfo> unmodifiable = Collections.unmodifiableList(result);
        decoderInfosCache.put(key, unmodifiable);
        return unmodifiable;
    }

    private static boolean modeMatches(CodecCapabilities caps, String feature, boolean wanted) {
        if (wanted) {
            return caps.isFeatureSupported(feature);
        }
        return !caps.isFeatureRequired(feature);
    }

    private static boolean isHardwareAccelerated(android.media.MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= 29) {
            return info.isHardwareAccelerated();
        }
        // Before API 29, only these three name prefixes count as software in this stub.
        // ExoPlayer's fallback also treats names such as those starting with omx.ffmpeg. as
        // software, along with any name that starts with neither omx. nor c2., so more decoders
        // are reported as hardware here.
        String name = info.getName().toLowerCase();
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.")
                && !name.startsWith("c2.google.");
    }

    /** The largest H.264 frame (in luma samples) the platform decoder can take. */
    public static synchronized int maxH264DecodableFrameSize() throws DecoderQueryException {
        if (maxH264DecodableFrameSize == -1) {
            int result = 0;
            MediaCodecInfo decoderInfo = getDecoderInfo(MimeTypes.VIDEO_H264, false, false);
            if (decoderInfo != null && decoderInfo.capabilities != null) {
                for (CodecProfileLevel profileLevel : decoderInfo.capabilities.profileLevels) {
                    result = Math.max(avcLevelToMaxFrameSize(profileLevel.level), result);
                }
            }
            // This stub applies the 480x360 floor even when no H.264 decoder is found, and the
            // floor does not depend on the API level. ExoPlayer applies a floor only when a
            // decoder exists, and from API 21 that floor is 720x480.
            maxH264DecodableFrameSize = Math.max(result, MIN_H264_FRAME_SIZE);
        }
        return maxH264DecodableFrameSize;
    }

    /** Maximum frame size of an AVC level: its macroblock limit (H.264 table A-1) times 256. */
    private static int avcLevelToMaxFrameSize(int level) {
        int macroblocks;
        switch (level) {
            case CodecProfileLevel.AVCLevel1:
            case CodecProfileLevel.AVCLevel1b:
                macroblocks = 99;
                break;
            case CodecProfileLevel.AVCLevel11:
            case CodecProfileLevel.AVCLevel12:
            case CodecProfileLevel.AVCLevel13:
            case CodecProfileLevel.AVCLevel2:
                macroblocks = 396;
                break;
            case CodecProfileLevel.AVCLevel21:
                macroblocks = 792;
                break;
            case CodecProfileLevel.AVCLevel22:
            case CodecProfileLevel.AVCLevel3:
                macroblocks = 1620;
                break;
            case CodecProfileLevel.AVCLevel31:
                macroblocks = 3600;
                break;
            case CodecProfileLevel.AVCLevel32:
                macroblocks = 5120;
                break;
            case CodecProfileLevel.AVCLevel4:
            case CodecProfileLevel.AVCLevel41:
                macroblocks = 8192;
                break;
            case CodecProfileLevel.AVCLevel42:
                macroblocks = 8704;
                break;
            case CodecProfileLevel.AVCLevel5:
                macroblocks = 22080;
                break;
            case CodecProfileLevel.AVCLevel51:
            case CodecProfileLevel.AVCLevel52:
                macroblocks = 36864;
                break;
            case CodecProfileLevel.AVCLevel6:
            case CodecProfileLevel.AVCLevel61:
            case CodecProfileLevel.AVCLevel62:
                macroblocks = 139264;
                break;
            default:
                macroblocks = 0;
                break;
        }
        return macroblocks * 256;
    }
}
