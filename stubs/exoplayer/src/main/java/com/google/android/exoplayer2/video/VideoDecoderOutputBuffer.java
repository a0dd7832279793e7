// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.video;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.decoder.OutputBuffer;

import java.nio.ByteBuffer;

/** Output buffer of a video decoder, returned to its {@link Owner} on {@link #release()}. */
public class VideoDecoderOutputBuffer extends OutputBuffer {

    /** Takes output buffers back. */
    public interface Owner {
        void releaseOutputBuffer(VideoDecoderOutputBuffer outputBuffer);
    }

    private final Owner owner;

    /** Output mode: one of the {@code C.VIDEO_OUTPUT_MODE_*} values. */
    public int mode;
    @Nullable
    public ByteBuffer data;
    public int width;
    public int height;
    @Nullable
    public ColorInfo colorInfo;
    @Nullable
    public ByteBuffer supplementalData;

    public VideoDecoderOutputBuffer(Owner owner) {
        this.owner = owner;
    }

    /** Prepares the buffer for output at {@code timeUs} in {@code mode}. */
    public void init(long timeUs, int mode, @Nullable ByteBuffer supplementalData) {
        this.timeUs = timeUs;
        this.mode = mode;
        this.supplementalData = supplementalData;
    }

    @Override
    public void release() {
        owner.releaseOutputBuffer(this);
    }
}
