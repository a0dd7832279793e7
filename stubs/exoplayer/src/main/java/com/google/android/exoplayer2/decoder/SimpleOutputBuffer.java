// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.decoder;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** An output buffer holding decoded bytes, owned by a {@link SimpleDecoder}. */
public class SimpleOutputBuffer extends OutputBuffer {

    private final SimpleDecoder<?, SimpleOutputBuffer, ?> owner;

    @Nullable
    public ByteBuffer data;

    public SimpleOutputBuffer(SimpleDecoder<?, SimpleOutputBuffer, ?> owner) {
        this.owner = owner;
    }

    /** Prepares the buffer for {@code size} bytes of output at {@code timeUs}; returns the data. */
    public ByteBuffer init(long timeUs, int size) {
        this.timeUs = timeUs;
        if (data == null || data.capacity() < size) {
            data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }
        data.position(0);
        data.limit(size);
        return data;
    }

    @Override
    public void clear() {
        super.clear();
        if (data != null) {
            data.clear();
        }
    }

    @Override
    public void release() {
        owner.releaseOutputBuffer(this);
    }
}
