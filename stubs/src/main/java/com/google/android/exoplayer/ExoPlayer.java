package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's player interface (com.google.android.exoplayer, not served by a
 * registry): renderers are handed to prepare(), messages reach them through sendMessage(), and
 * listeners hear the 1..5 state changes. Factory builds a player that plays through
 * android.media.MediaPlayer, reading the sample source's DataSource.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** Duration or position not known. */
    long UNKNOWN_TIME = -1;

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    /** Something that takes messages from the player (the renderers). */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    final class Factory {
        private Factory() {
        }

        /** A player for up to rendererCount renderers; it reports on the looper that prepares it. */
        public static ExoPlayer newInstance(int rendererCount) {
            return new MediaPlayerExoPlayer(rendererCount);
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    int getPlaybackState();

    long getDuration();

    long getCurrentPosition();
}
