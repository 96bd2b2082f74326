package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's TrackRenderer: one track kind (audio or video) of a sample source. The
 * player reads the source from it and passes it messages.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    /** States as in ExoPlayer 1: 0 unprepared, 1 prepared, 2 enabled, 3 started. */
    public static final int STATE_UNPREPARED = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_ENABLED = 2;
    public static final int STATE_STARTED = 3;

    private MediaPlayerExoPlayer player;
    private int state = STATE_UNPREPARED;

    /** The source this renderer reads. */
    abstract SampleSource getSource();

    final void attach(MediaPlayerExoPlayer player) {
        this.player = player;
    }

    final MediaPlayerExoPlayer player() {
        return player;
    }

    protected final int getState() {
        return state;
    }

    /** The player enables the renderer when its media is prepared, and disables it when let go. */
    final void enable(long positionUs) throws ExoPlaybackException {
        if (state == STATE_UNPREPARED || state == STATE_PREPARED) {
            state = STATE_ENABLED;
            onEnabled(0, positionUs, false);
        }
    }

    final void start() {
        if (state == STATE_ENABLED) {
            state = STATE_STARTED;
            onStarted();
        }
    }

    final void stop() {
        if (state == STATE_STARTED) {
            state = STATE_ENABLED;
            onStopped();
        }
    }

    final void disable() {
        stop();
        if (state == STATE_ENABLED) {
            state = STATE_PREPARED;
            onDisabled();
        }
    }

    protected void onEnabled(int track, long positionUs, boolean joining) throws ExoPlaybackException {
    }

    protected void onStarted() {
    }

    protected void onStopped() {
    }

    protected void onDisabled() {
    }

    /** True when the renderer could render at the current position. */
    protected boolean isReady() {
        return state >= STATE_ENABLED;
    }

    /** The clock this renderer keeps, or null when the player keeps time itself. */
    protected MediaClock getMediaClock() {
        return null;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
