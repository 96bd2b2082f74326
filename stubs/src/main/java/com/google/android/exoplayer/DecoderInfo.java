package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1's DecoderInfo: a decoder's name and whether it adapts to new sizes. */
public final class DecoderInfo {
    public final String name;
    public final boolean adaptive;

    public DecoderInfo(String name, boolean adaptive) {
        this.name = name;
        this.adaptive = adaptive;
    }
}
