package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1's CodecCounters: what a decoding renderer did with its output buffers. */
public final class CodecCounters {
    public int rendered;
    public int skipped;
    public int dropped;
    public int maxConsecutiveDropped;
}
