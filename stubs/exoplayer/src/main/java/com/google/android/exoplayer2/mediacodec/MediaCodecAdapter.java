// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

import java.io.IOException;

/** A configured {@link MediaCodec} as a renderer drives it. */
public interface MediaCodecAdapter {

    /** What a codec is created and configured with. */
    final class Configuration {

        public final MediaCodecInfo codecInfo;
        public final MediaFormat mediaFormat;
        public final Format format;
        @Nullable
        public final Surface surface;
        @Nullable
        public final MediaCrypto crypto;
        public final int flags;

        public Configuration(MediaCodecInfo codecInfo, MediaFormat mediaFormat, Format format,
                             @Nullable Surface surface, @Nullable MediaCrypto crypto, int flags) {
            this.codecInfo = codecInfo;
            this.mediaFormat = mediaFormat;
            this.format = format;
            this.surface = surface;
            this.crypto = crypto;
            this.flags = flags;
        }
    }

    /** Creates adapters. */
    interface Factory {
        MediaCodecAdapter createAdapter(Configuration configuration) throws IOException;
    }

    /** The codec behind the adapter. */
    MediaCodec getCodec();

    /** Stops and releases the codec. */
    void release();
}
