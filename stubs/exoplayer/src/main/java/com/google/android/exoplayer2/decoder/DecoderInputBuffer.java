// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.decoder;

import android.os.Build;
import android.os.SharedMemory;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.nio.ByteBuffer;

/** Holds one sample: its data, time and flags, and its encryption data. */
public class DecoderInputBuffer extends Buffer {

    /** {@link #ensureSpaceForWrite} fails when the data does not fit. */
    public static final int BUFFER_REPLACEMENT_MODE_DISABLED = 0;
    /** {@link #ensureSpaceForWrite} replaces the data with a larger heap buffer. */
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;
    /** {@link #ensureSpaceForWrite} replaces the data with a larger direct buffer. */
    public static final int BUFFER_REPLACEMENT_MODE_DIRECT = 2;

    public final CryptoInfo cryptoInfo = new CryptoInfo();

    @Nullable
    public ByteBuffer data;

    public long timeUs;

    /**
     * Fork: the shared-memory region behind {@link #data} for a buffer made by {@link
     * #newSharedMemoryInstance}; null where the platform has no shared memory (the buffer then keeps
     * a plain direct buffer of the same size) and after {@link #releaseSharedMemoryBuffer()}.
     */
    @Nullable
    public SharedMemory shmemRegion;

    private final int bufferReplacementMode;
    private final boolean sharedMemoryBuffer;
    private final int sharedMemorySize;
    /** Backing store of a shared-memory buffer where the platform gave no region. */
    @Nullable
    private ByteBuffer plainRegion;

    public DecoderInputBuffer(int bufferReplacementMode) {
        this(bufferReplacementMode, false, 0);
    }

    private DecoderInputBuffer(int bufferReplacementMode, boolean sharedMemoryBuffer, int size) {
        this.bufferReplacementMode = bufferReplacementMode;
        this.sharedMemoryBuffer = sharedMemoryBuffer;
        this.sharedMemorySize = size;
    }

    /** A buffer that carries flags only; any data written to it is an error. */
    public static DecoderInputBuffer newFlagsOnlyInstance() {
        return new DecoderInputBuffer(BUFFER_REPLACEMENT_MODE_DISABLED);
    }

    /**
     * Fork: a buffer of fixed size whose data is a view of a shared-memory region named {@code
     * name}, so that a native decoder reading the region needs no copy. The view is mapped here and
     * again by {@link #ensureSpaceForWrite} after {@link #unmapByteBuffer()}.
     */
    public static DecoderInputBuffer newSharedMemoryInstance(String name, int size) {
        DecoderInputBuffer buffer =
                new DecoderInputBuffer(BUFFER_REPLACEMENT_MODE_DISABLED, true, size);
        buffer.shmemRegion = createRegion(name, size);
        if (buffer.shmemRegion == null) {
            buffer.plainRegion = ByteBuffer.allocateDirect(size);
        }
        buffer.mapByteBuffer();
        return buffer;
    }

    @Nullable
    private static SharedMemory createRegion(String name, int size) {
        try {
            if (Build.VERSION.SDK_INT < 27) {
                return null;
            }
            return SharedMemory.create(name, size);
        } catch (Exception | LinkageError e) {
            // No shared memory here (for example a plain JVM): the buffer falls back to a plain one.
            return null;
        }
    }

    /** Fork: whether this buffer was made by {@link #newSharedMemoryInstance}. */
    public boolean isSharedMemoryBuffer() {
        return sharedMemoryBuffer;
    }

    /** Fork: drops the mapped view of the shared region; {@link #data} becomes null. */
    public void unmapByteBuffer() {
        if (data != null && shmemRegion != null) {
            SharedMemory.unmap(data);
        }
        data = null;
    }

    /** Fork: unmaps and closes the shared region. The buffer holds no data afterwards. */
    public void releaseSharedMemoryBuffer() {
        unmapByteBuffer();
        if (shmemRegion != null) {
            shmemRegion.close();
            shmemRegion = null;
        }
        plainRegion = null;
    }

    private void mapByteBuffer() {
        if (shmemRegion != null) {
            try {
                data = shmemRegion.mapReadWrite();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot map shared memory", e);
            }
        } else if (plainRegion != null) {
            data = plainRegion.duplicate();
            data.clear();
        }
    }

    /**
     * Makes room for {@code length} more bytes after the current position of {@link #data},
     * replacing the data by a larger buffer (keeping what was written) when the replacement mode
     * allows it. A shared-memory buffer only maps its view again and never grows.
     */
    public void ensureSpaceForWrite(int length) {
        if (sharedMemoryBuffer) {
            if (data == null) {
                mapByteBuffer();
            }
            if (data == null || data.remaining() < length) {
                throw new IllegalStateException("Shared memory buffer too small ("
                        + sharedMemorySize + " bytes) for " + length + " more bytes");
            }
            return;
        }
        if (data == null) {
            data = createReplacementByteBuffer(length);
            return;
        }
        int position = data.position();
        int required = position + length;
        if (data.capacity() >= required) {
            return;
        }
        ByteBuffer newData = createReplacementByteBuffer(required);
        if (position > 0) {
            data.flip();
            newData.put(data);
        }
        data = newData;
    }

    private ByteBuffer createReplacementByteBuffer(int size) {
        if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_NORMAL) {
            return ByteBuffer.allocate(size);
        } else if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT) {
            return ByteBuffer.allocateDirect(size);
        }
        int currentCapacity = data == null ? 0 : data.capacity();
        throw new IllegalStateException(
                "Buffer too small (" + currentCapacity + " < " + size + ")");
    }

    /** Whether the buffer holds flags only (no data and no way to get some). */
    public final boolean isFlagsOnly() {
        return data == null && bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DISABLED
                && !sharedMemoryBuffer;
    }

    public final boolean isEncrypted() {
        return getFlag(C.BUFFER_FLAG_ENCRYPTED);
    }

    /** Flips the data so that it can be read from the start. */
    public final void flip() {
        if (data != null) {
            data.flip();
        }
    }

    @Override
    public void clear() {
        super.clear();
        if (data != null) {
            data.clear();
        }
    }
}
