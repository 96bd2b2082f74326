package app.members;

import app.event.PlayerEvent;
import ashy.earl.player.ScheduleInfo;

/**
 * Told by a membersDataSource about the player it listens to.
 */
public interface PlayerCallback {

    void onEvent(PlayerEvent event);

    void onPlayerStarted(ScheduleInfo info, boolean success);

    void onPlayerPrepared(ScheduleInfo info, boolean success);

    void onPlayerProgress(int progress);
}
