// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.mediacodec;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

import java.util.List;

/** Chooses the decoders a renderer may use. */
public interface MediaCodecSelector {

    /** Selects the platform decoders through {@link MediaCodecUtil}. */
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
        @Override
        public List<MediaCodecInfo> getDecoderInfos(String mimeType, @Nullable Format format,
                                                    boolean requiresSecureDecoder,
                                                    boolean requiresTunnelingDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            return MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder,
                    requiresTunnelingDecoder);
        }

        @Nullable
        @Override
        public MediaCodecInfo getPassthroughDecoderInfo() {
            return MediaCodecUtil.getPassthroughDecoderInfo();
        }
    };

    /** Decoders for {@code mimeType}, best first. */
    List<MediaCodecInfo> getDecoderInfos(String mimeType, @Nullable Format format,
                                         boolean requiresSecureDecoder,
                                         boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException;

    /** The passthrough decoder, or null when passthrough is not possible. */
    @Nullable
    MediaCodecInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException;
}
