package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's TrackRenderer: one track kind (audio or video) of a sample source. The
 * player reads the source from it and passes it messages.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    private MediaPlayerExoPlayer player;

    /** The source this renderer reads. */
    abstract SampleSource getSource();

    final void attach(MediaPlayerExoPlayer player) {
        this.player = player;
    }

    final MediaPlayerExoPlayer player() {
        return player;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
