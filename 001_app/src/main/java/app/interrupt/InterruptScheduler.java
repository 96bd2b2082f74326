/*
 * Cache player whose sections are replaced by the commercials of each interrupt result.
 * updateTasks clears the shared list, copies in any items and calls playSections even when the
 * list stays empty.
 */
package app.interrupt;

import app.commercial.CommercialRequest.CommercialResult;

import ashy.earl.player_normal.items.CachePlayer;

import java.util.ArrayList;
import java.util.List;

public class InterruptScheduler extends CachePlayer {
    private List items;

    InterruptScheduler() {
        super("InterruptScheduler");
        this.items = new ArrayList();
    }

    public void updateTasks(CommercialResult result) {
        items.clear();
        if (result != null && result.commercials != null && result.commercials.items != null) {
            items.addAll(result.commercials.items);
        }
        super.playSections(items, 1, 0, 2, 0, null, "play-task-changed");
    }
}
