package app.recommend.task;

import ashy.earl.player.PlayScheduler;

/**
 * Playback phase callbacks, each passing the scheduler, the task id and the task type.
 */
public interface PlayStateListener {
    void onPlayEnd(PlayScheduler scheduler, long taskId, int type);
    void onPrepared(PlayScheduler scheduler, long taskId, int type);
    void onPlayStart(PlayScheduler scheduler, long taskId, int type);
    void onPlayError(PlayScheduler scheduler, long taskId, int type);
}
