// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import java.util.ArrayDeque;

/** An {@link Allocator} with a pool of equally sized byte arrays that are reused after release. */
public final class DefaultAllocator implements Allocator {

    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private final ArrayDeque<Allocation> available = new ArrayDeque<>();

    private int targetBufferSize;
    private int allocatedCount;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        if (individualAllocationSize <= 0) {
            throw new IllegalArgumentException("Allocation size must be positive");
        }
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }

    public synchronized void reset() {
        if (trimOnReset) {
            setTargetBufferSize(0);
        }
    }

    public synchronized void setTargetBufferSize(int targetBufferSize) {
        boolean shrinking = targetBufferSize < this.targetBufferSize;
        this.targetBufferSize = targetBufferSize;
        if (shrinking) {
            trim();
        }
    }

    @Override
    public synchronized Allocation allocate() {
        allocatedCount++;
        // The array released longest ago is reused first here, whereas ExoPlayer's
        // DefaultAllocator reuses the most recently released one first.
        Allocation allocation = available.pollFirst();
        return allocation != null ? allocation : new Allocation(new byte[individualAllocationSize], 0);
    }

    @Override
    public synchronized void release(Allocation allocation) {
        available.addLast(allocation);
        allocatedCount--;
        notifyAll();
    }

    @Override
    public synchronized void release(Allocation[] allocations) {
        for (Allocation allocation : allocations) {
            available.addLast(allocation);
        }
        allocatedCount -= allocations.length;
        notifyAll();
    }

    @Override
    public synchronized void trim() {
        int targetCount = (targetBufferSize + individualAllocationSize - 1) / individualAllocationSize;
        int keep = Math.max(0, targetCount - allocatedCount);
        while (available.size() > keep) {
            available.pollLast();
        }
    }

    @Override
    public synchronized int getTotalBytesAllocated() {
        return allocatedCount * individualAllocationSize;
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
