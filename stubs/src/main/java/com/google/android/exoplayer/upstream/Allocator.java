package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer 1's Allocator: hands out fixed-size byte segments for buffering. */
public interface Allocator {
    byte[] allocate();

    void release(byte[] allocation);

    int getIndividualAllocationLength();
}
