package app.event;

import ashy.earl.player.ScheduleInfo;

/**
 * One item event of a player: the item (its schedule info), the event type (a PlayItem state or
 * extra event) and its extra data.
 */
public class PlayerEvent {
    public final ScheduleInfo info;
    public final int type;
    public final Object extra;

    public PlayerEvent(ScheduleInfo info, int type, Object extra) {
        this.info = info;
        this.type = type;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "PlayerEvent{type=" + type + ", info=" + info + ", extra=" + extra + "}";
    }
}
