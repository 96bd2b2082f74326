/*
 * Keeps a DefaultPlayItem for one screen id in the schedule. One is scheduled on start; an item
 * error, or playing becoming allowed, schedules another unless an item is already preparing. Every
 * item uses start type 2, stop type 3 and a tag naming why it was made.
 */
package dorsazo.defaultplay;

import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;

public class FallbackScheduler extends PlayScheduler {
    public FallbackScheduler(long subScreenId) {
        super("FallbackScheduler");
        this.screenId = subScreenId;
    }

    public FallbackScheduler() {
        this(0);
    }

    private final long screenId;

    @Override
    protected void onStart() {
        newSchedule(new DefaultPlayItem(screenId))
                .withStartType(2)
                .withStopType(3)
                .withTag("prepare");
    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onItemStateChanged(PlayItem item, int newState, Object extra) {
        switch (newState) {
            case PlayItem.ERROR:
                // A preparing item already stands in as the replacement, so a second one is not
                // queued behind it.
                if (hasPreparinItem()) {
                    break;
                }
                newSchedule(new DefaultPlayItem(screenId))
                        .withStartType(2)
                        .withStopType(3)
                        .withTag("itemError");
                break;
        }
    }

    @Override
    protected void onOkPlayChanged(boolean okPlay, ScheduleInfo info) {
        // Nothing is scheduled when okPlay is false.
        if (okPlay && !hasPreparinItem()) {
            newSchedule(new DefaultPlayItem(screenId))
                    .withStartType(2)
                    .withStopType(3)
                    .withTag("okToPlay");
        }
    }

    @Override
    public void dumpPlayList(StringBuilder sb, String leadingSpaces) {
        // Playing is checked first, so [+] is shown when an item plays even if another is
        // preparing.
        if (getPlayingInfo() != null) {
            sb.append(leadingSpaces).append("[+]DefaultItem").append('\n');
        } else if (getPreparingInfo() != null) {
            sb.append(leadingSpaces).append("[-]DefaultItem").append('\n');
        } else {
            sb.append(leadingSpaces).append("No item").append('\n');
        }
    }
}
