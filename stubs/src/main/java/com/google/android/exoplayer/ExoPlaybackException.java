package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1's ExoPlaybackException: an error raised while playing. */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
