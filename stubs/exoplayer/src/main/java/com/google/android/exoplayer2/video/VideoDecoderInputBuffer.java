// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.video;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

/** Input buffer of a video decoder. */
public class VideoDecoderInputBuffer extends DecoderInputBuffer {

    @Nullable
    public ColorInfo colorInfo;

    public VideoDecoderInputBuffer() {
        super(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }
}
