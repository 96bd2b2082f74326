package com.google.android.exoplayer.upstream;

import java.util.ArrayDeque;

/** Stand-in for ExoPlayer 1's DefaultAllocator: segments of one size, kept for reuse once released. */
public final class DefaultAllocator implements Allocator {
    private final int individualAllocationSize;
    private final ArrayDeque<byte[]> free = new ArrayDeque<>();

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }

    /** With initialAllocationCount segments made up front. */
    public DefaultAllocator(int individualAllocationSize, int initialAllocationCount) {
        this(individualAllocationSize);
        for (int i = 0; i < initialAllocationCount; i++) {
            free.addLast(new byte[individualAllocationSize]);
        }
    }

    @Override
    public synchronized byte[] allocate() {
        byte[] a = free.pollFirst();
        return a != null ? a : new byte[individualAllocationSize];
    }

    @Override
    public synchronized void release(byte[] allocation) {
        free.addLast(allocation);
    }

    @Override
    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
