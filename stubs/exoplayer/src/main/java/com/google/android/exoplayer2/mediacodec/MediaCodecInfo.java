// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.AudioCapabilities;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.VideoCapabilities;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

/** A decoder the platform offers for one MIME type. */
public final class MediaCodecInfo {

    /** Codec name, for example {@code OMX.qcom.video.decoder.avc}. */
    public final String name;
    /** The MIME type the codec was looked up for. */
    public final String mimeType;
    /** The MIME type as the codec lists it. */
    public final String codecMimeType;
    /** Capabilities for {@link #codecMimeType}; null when unknown (passthrough). */
    @Nullable
    public final CodecCapabilities capabilities;
    public final boolean adaptive;
    public final boolean tunneling;
    public final boolean secure;
    public final boolean passthrough;
    /** Whether the codec runs in hardware. */
    public final boolean hardwareAccelerated;

    private MediaCodecInfo(String name, String mimeType, String codecMimeType,
                           @Nullable CodecCapabilities capabilities, boolean passthrough,
                           boolean hardwareAccelerated, boolean secure) {
        this.name = name;
        this.mimeType = mimeType;
        this.codecMimeType = codecMimeType;
        this.capabilities = capabilities;
        this.passthrough = passthrough;
        this.hardwareAccelerated = hardwareAccelerated;
        this.adaptive = capabilities != null
                && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_AdaptivePlayback);
        this.tunneling = capabilities != null
                && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback);
        this.secure = secure || (capabilities != null
                && capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback));
    }

    /** A passthrough "decoder": audio is handed to the output undecoded. */
    public static MediaCodecInfo newPassthroughInstance(String name) {
        return new MediaCodecInfo(name, MimeTypes.AUDIO_RAW, MimeTypes.AUDIO_RAW, null,
                true, false, false);
    }

    public static MediaCodecInfo newInstance(String name, String mimeType, String codecMimeType,
                                             @Nullable CodecCapabilities capabilities,
                                             boolean hardwareAccelerated, boolean secure) {
        return new MediaCodecInfo(name, mimeType, codecMimeType, capabilities, false,
                hardwareAccelerated, secure);
    }

    /**
     * Fork (public): whether the codec can decode {@code format}, judged by the platform
     * capabilities for its size and frame rate (video) or sample rate and channel count (audio).
     * True when the capabilities are unknown.
     */
    public boolean isCodecSupported(Format format) {
        if (capabilities == null) {
            return true;
        }
        VideoCapabilities video = capabilities.getVideoCapabilities();
        if (video != null && format.width > 0 && format.height > 0) {
            if (format.frameRate > 0) {
                return video.areSizeAndRateSupported(format.width, format.height, format.frameRate);
            }
            return video.isSizeSupported(format.width, format.height);
        }
        AudioCapabilities audio = capabilities.getAudioCapabilities();
        if (audio != null) {
            if (format.sampleRate > 0 && !audio.isSampleRateSupported(format.sampleRate)) {
                return false;
            }
            return format.channelCount <= 0
                    || format.channelCount <= audio.getMaxInputChannelCount();
        }
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
