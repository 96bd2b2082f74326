/*
 * A transition step that takes an index from the entered schedule's item tag and reports it once
 * to the attached PageItemPlayer when the step completes; setItemPlayer must be called before a
 * completion with a pending index.
 */
package ashy.earl.torralix_page.core;

import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player.TransitionPlayer;

public class PageItemTask extends TransitionPlayer.Step {
    private int index = -1;
    private PageItemPlayer itemPlayer;

    protected PageItemTask(PlayScheduler scheduler, TransitionPlayer player) {
        super(player, scheduler);
    }

    @Override
    protected void onEnter(ScheduleInfo schedule) {
        index = (int) schedule.item.getTag();
    }

    @Override
    protected void onComplete() {
        // The index is reset to -1 after reporting, so a repeated completion does not report
        // again.
        if (index != -1) {
            itemPlayer.reportSwitched(index);
            index = -1;
        }
    }

    int getIndex() {
        return index;
    }

    void setItemPlayer(PageItemPlayer player) {
        itemPlayer = player;
    }
}
