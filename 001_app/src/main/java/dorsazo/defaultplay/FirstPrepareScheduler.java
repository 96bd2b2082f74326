/*
 * Schedules a single DefaultPlayItem for the default screen id at start and, as soon as that item
 * starts or fails, calls notifyStopPlayNow with a reason. It never schedules again and ignores
 * okPlay changes.
 */
package dorsazo.defaultplay;

import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;

public class FirstPrepareScheduler extends PlayScheduler {
    public FirstPrepareScheduler() {
        super("FirstPrepareScheduler");
    }

    @Override
    protected void onStart() {
        newSchedule(new DefaultPlayItem())
                .withStartType(2)
                .withStopType(3)
                .withTag("first-prepare");
    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onItemStateChanged(PlayItem item, int newState, Object extra) {
        switch (newState) {
            // Once the item has started this scheduler steps aside, with a reason saying others
            // may play.
            case PlayItem.STARTED:
                notifyStopPlayNow("let-other-go");
                break;
            case PlayItem.ERROR:
                notifyStopPlayNow("item-error");
                break;
        }
    }

    @Override
    protected void onOkPlayChanged(boolean okPlay, ScheduleInfo info) {

    }

    @Override
    public void dumpPlayList(StringBuilder sb, String leadingSpaces) {
        if (getPlayingInfo() != null) {
            sb.append(leadingSpaces).append("[+]DefaultItem").append('\n');
        } else if (getPreparingInfo() != null) {
            sb.append(leadingSpaces).append("[-]DefaultItem").append('\n');
        } else {
            sb.append(leadingSpaces).append("No item").append('\n');
        }
    }
}
