/*
 * Connects generic play items to a PageItemPlayer, identifying each item by an Integer session id
 * kept as the item's tag. Items handed to prepareItem become preparing schedules. startSession and
 * stopSession act on the playing or preparing entry whose tag matches, and item state callbacks
 * report prepared, error, release and post-prepared events back with that tag. Ok-to-play changes
 * and scheduler start and stop update the page scheduler's indicator. setPageScheduler must run
 * before any callback that reaches pageScheduler, since none of them check it for null.
 */
package ashy.earl.torralix_page.core;

import android.content.Context;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.PositionListener;
import ashy.earl.player.ScheduleInfo;
import app.core.Logger2;
import app.page.PageVideoItem;
import com.dorsazo.player.base.app.RealtimeReporter;
import torralix.content.TorralixContents;

public class TorralixPageScheduler extends PlayScheduler {
    /**
     * Holds the playing schedule's log tag only while playback is not allowed, and is reused by
     * onStart.
     */
    private String logTag;
    private PageItemPlayer pageScheduler;

    protected TorralixPageScheduler() {
        super("TorralixPageScheduler");
    }

    public Context getContext() {
        // Returns null when no item player is attached.
        ItemPlayer player = getItemPlayer();
        if (player == null) {
            return null;
        }
        return player.getContext();
    }

    /* package */
    void prepareItem(PlayItem item) {
        // Adds the item as a schedule in state 2 with stop type 3 and announces it as preparing.
        newSchedule(item)
                .setState(2)
                .setStopType(3)
                .notifyPreparing("prepare");
    }

    @Override
    protected void onOkPlayChanged(boolean okPlay, ScheduleInfo playingInfo) {
        // Passes a tag only when playback is blocked and something is playing. Otherwise the
        // indicator gets null.
        logTag = (!okPlay && playingInfo != null)
                ? playingInfo.schedule.logTag
                : null;
        pageScheduler.setIndicator(okPlay, logTag);
    }

    @Override
    protected void onStart() {
        pageScheduler.setIndicator(isOkToPlay(), logTag);
    }

    @Override
    protected void onStop() {
        pageScheduler.setIndicator(false, "other-app");
    }

    void setPageScheduler(PageItemPlayer sched) {
        pageScheduler = sched;
    }

    void startSession(int sessionID, long startAt) {
        ScheduleInfo sinfo = getPlayingInfo();
        if (sinfo == null) {
            Logger2.errorFormat("page", "%s~ start no playing item", "TorralixPageScheduler");
            return;
        }
        // The tag must equal the requested session. A mismatch is logged and ignored, so a stale
        // start never moves the wrong item.
        Integer tid = (Integer) sinfo.item.getTag();
        if (tid.intValue() != sessionID) {
            Logger2.errorFormat(
                    "page",
                    "%s~ start session not match: %d vs %d",
                    "TorralixPageScheduler",
                    sessionID,
                    tid
            );
            return;
        }
        PlayItem pi = sinfo.item;
        ((PositionListener) pi).onPositionChanged(startAt);
    }

    /**
     * Checks the playing entry first and then the preparing entry, and marks only the first match
     * with stop type 2. An id matching neither is ignored.
     */
    void stopSession(int sessionId) {
        ScheduleInfo inf = getPlayingInfo();
        if (inf != null) {
            int tid = (Integer) inf.item.getTag();
            if (tid == sessionId) {
                inf.stopType = 2;
                notifyScheduleInfoChanged("stop-playing");
                return;
            }
        }
        inf = getPreparingInfo();
        if (inf != null) {
            int tid = (Integer) inf.item.getTag();
            if (tid == sessionId) {
                inf.stopType = 2;
                notifyPreparingInfoChanged(null, "stop-next");
                return;
            }
        }
    }

    void stopAll() {
        ScheduleInfo inf = getPlayingInfo();
        if (inf != null) {
            // Tags become -1, so later session ids sent with reports or stop requests no longer
            // match these items.
            inf.item.setTag(-1);
        }
        inf = getPreparingInfo();
        if (inf != null) {
            inf.item.setTag(-1);
        }
        notifyStopPlayNow("stop-all");
    }

    @Override
    public void dumpPlayList(StringBuilder sb, String prefix) {
    }

    @Override
    protected void onItemStateChanged(PlayItem item, int state, Object params) {
        switch (state) {
            case PlayItem.PREPARED:
                if (item instanceof PageVideoItem) {
                    // The surface flag is reported only for video items; everything else reports
                    // false.
                    pageScheduler.reportPrepared((Integer) item.getTag(), ((PageVideoItem) item).useSurface);
                } else {
                    pageScheduler.reportPrepared((Integer) item.getTag(), false);
                }
                break;
            case PlayItem.STARTED:
                Object data = item.getData();
                // Play state is reported only for items carrying torralix content. The prepare
                // duration is converted from milliseconds to seconds, so 1500 becomes 1.5.
                if (data instanceof TorralixContents.TorralixContent) {
                    TorralixContents.TorralixContent content = (TorralixContents.TorralixContent) data;
                    RealtimeReporter.reportPlayState(
                            content.vscfId,
                            content.etag,
                            content.vscsId,
                            "wddzp",
                            content.etag,
                            (float) content.duration,
                            item.getPrepareDuration() / 1000.0f
                    );
                }
                break;
            case PlayItem.ERROR:
                PlayError pse = (PlayError) params;
                // The error is sent as text, and a null error becomes "null".
                pageScheduler.reportError((Integer) item.getTag(), String.valueOf(pse));
                break;
            case PlayItem.RELEASED:
                pageScheduler.reportRelease((Integer) item.getTag());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onItemExtraState(PlayItem item, int state, Object params) {
        switch (state) {
            // Only extra state 20 is forwarded; all others are ignored.
            case 20:
                pageScheduler.reportPostPrepared((Integer) item.getTag());
                break;
            default:
                break;
        }
    }

}
