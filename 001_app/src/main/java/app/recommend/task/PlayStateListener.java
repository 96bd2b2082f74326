package app.recommend.task;

import ashy.earl.player.PlayScheduler;

/**
 * Playback phase callbacks, each passing the scheduler and two timing values.
 */
public interface PlayStateListener {
    void onPrepared(PlayScheduler scheduler, long availableTime,int needTime);
    void onStarted(PlayScheduler scheduler, long availableTime,int needTime);
    void onPaused(PlayScheduler scheduler, long timer,int showTimer);
    void onCompleted(PlayScheduler scheduler, long timer,int showTimer);
}
