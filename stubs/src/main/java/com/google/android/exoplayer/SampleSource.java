package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1's SampleSource: where a renderer's media comes from. */
public interface SampleSource {
}
