// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.decoder;

import com.google.android.exoplayer2.C;

/** Base of input and output buffers: a set of {@code C.BUFFER_FLAG_*} flags. */
public abstract class Buffer {

    private int flags;

    /** Clears the flags. */
    public void clear() {
        flags = 0;
    }

    public final boolean isDecodeOnly() {
        return getFlag(C.BUFFER_FLAG_DECODE_ONLY);
    }

    public final boolean isEndOfStream() {
        return getFlag(C.BUFFER_FLAG_END_OF_STREAM);
    }

    public final boolean isKeyFrame() {
        return getFlag(C.BUFFER_FLAG_KEY_FRAME);
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void addFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    protected final boolean getFlag(int flag) {
        return (flags & flag) == flag;
    }
}
