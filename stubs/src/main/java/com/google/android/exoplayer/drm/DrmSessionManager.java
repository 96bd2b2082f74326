package com.google.android.exoplayer.drm;

/**
 * Stand-in for ExoPlayer 1's DrmSessionManager (not served by a registry): opens DRM sessions for
 * protected media. The MediaPlayer-backed player plays clear media only; nothing here is called.
 */
public interface DrmSessionManager {
}
