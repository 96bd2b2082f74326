package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1's MediaFormatHolder: the format read for a track. */
public final class MediaFormatHolder {
    public MediaFormat format;
}
