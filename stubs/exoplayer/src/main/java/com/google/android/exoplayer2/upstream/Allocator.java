// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

/** Hands out {@link Allocation}s of a fixed length for media buffers. */
public interface Allocator {

    Allocation allocate();

    void release(Allocation allocation);

    void release(Allocation[] allocations);

    /** Frees memory that is kept for reuse but not needed for the current target size. */
    void trim();

    /** The bytes currently handed out. */
    int getTotalBytesAllocated();

    int getIndividualAllocationLength();
}
