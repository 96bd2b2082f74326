package dorsazo.defaultplay;

import app.data.PlayerScreenInfo;

import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;

import com.dorsazo.player.base.app.ScreenManager;

/**
 * Holds the screen with the default item while the player knows no screen info yet (a device not
 * bound, or before the first answer), and gives the screen up as soon as screen info arrives.
 */
public class PlaceholderItem extends PlayScheduler {
    private final ScreenManager.ScreenInfoListener screenListener = new ScreenManager.ScreenInfoListener() {
        @Override
        public void onScreenInfoChanged(PlayerScreenInfo info) {
            if (info != null) {
                notifyStopPlayNow("screen-info-ready");
            } else {
                schedulePlaceholder("screen-info-lost");
            }
        }
    };

    public PlaceholderItem() {
        super("PlaceholderItem");
    }

    private void schedulePlaceholder(String reason) {
        if (getPlayingInfo() != null || getPreparingInfo() != null) {
            return;
        }
        newSchedule(new DefaultPlayItem())
                .withStartType(2)
                .withStopType(3)
                .withTag(reason);
    }

    @Override
    protected void onStart() {
        ScreenManager.getInstance().addScreenInfoListener(screenListener);
        if (ScreenManager.getInstance().getScreenInfo() == null) {
            schedulePlaceholder("no-screen-info");
        }
    }

    @Override
    protected void onStop() {
        ScreenManager.getInstance().removeScreenInfoListener(screenListener);
    }

    @Override
    protected void onItemStateChanged(PlayItem item, int newState, Object extra) {
        // State 7: error; the placeholder is not retried
        if (newState == 7) {
            notifyStopPlayNow("item-error");
        }
    }

    @Override
    protected void onOkPlayChanged(boolean okPlay, ScheduleInfo info) {
    }

    @Override
    public void dumpPlayList(StringBuilder sb, String leadingSpaces) {
        if (getPlayingInfo() != null) {
            sb.append(leadingSpaces).append("[+]Placeholder").append('\n');
        } else if (getPreparingInfo() != null) {
            sb.append(leadingSpaces).append("[-]Placeholder").append('\n');
        } else {
            sb.append(leadingSpaces).append("No item").append('\n');
        }
    }
}
