package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's MediaClock: a renderer that keeps the playback position itself
 * (getMediaClock) sets where the player plays from.
 */
public interface MediaClock {
    long getPositionUs();
}
