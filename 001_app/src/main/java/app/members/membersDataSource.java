package app.members;

import org.json.JSONArray;

import app.event.PlayerEvent;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;

/**
 * The linkage state of a screen: the prize message held for linked screens (hasImMessage,
 * imMessage), the members data the linked screens last reported (getCurrent), and, as a listener
 * of the main player, its item events passed on to the callback.
 */
public class membersDataSource implements ItemPlayer.Listener {
    private final PlayerCallback callback;
    public boolean hasImMessage;
    public String imMessage = "";
    private JSONArray current = new JSONArray();

    public membersDataSource(PlayerCallback callback) {
        this.callback = callback;
    }

    public JSONArray getCurrent() {
        return current;
    }

    /**
     * Takes the members data a linked screen reported; entries already held are kept once, new ones
     * are appended after them.
     */
    public void update(JSONArray reported, JSONArray previous) {
        JSONArray merged = new JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        JSONArray[] lists = {previous, reported};
        for (JSONArray list : lists) {
            if (list == null) continue;
            for (int i = 0; i < list.length(); i++) {
                Object entry = list.opt(i);
                if (entry != null && seen.add(entry.toString())) {
                    merged.put(entry);
                }
            }
        }
        current = merged;
    }

    @Override
    public void onItemState(ScheduleInfo info, int eventType, Object extra) {
        callback.onEvent(new PlayerEvent(info, eventType, extra));
        if (eventType == PlayItem.PREPARED) {
            callback.onPlayerPrepared(info, true);
        } else if (eventType == PlayItem.STARTED) {
            callback.onPlayerStarted(info, true);
        } else if (eventType == PlayItem.ERROR) {
            callback.onPlayerStarted(info, false);
        }
    }

    @Override
    public void onItemExtra(ScheduleInfo info, int eventType, Object extra) {
        callback.onEvent(new PlayerEvent(info, eventType, extra));
        if (extra instanceof Integer) {
            callback.onPlayerProgress((Integer) extra);
        }
    }
}
