/*
 * Plays lists of play items through the CachePlayer base class and reports progress to one
 * optional PlayCallback at a time. schedule stores the callback and its flags, then hands the list
 * to playSections; item state changes and count-based ends are passed on to that callback.
 * Runnables given to runWhenReady before the player is ok to play are queued and run when onStart
 * fires. stopPlayNow, which onStop also calls, drops the callback so that a later event cannot
 * reach a caller from an earlier schedule.
 */
package app.dalsanix;

import ashy.earl.player.PlayItem;
import ashy.earl.player_normal.items.CachePlayer;
import ashy.earl.player_normal.items.SectionItem;

import app.cache2.CacheManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DalsaNixScheduler extends CachePlayer {
    /**
     * Set by schedule. It is cleared by stopPlayNow, and also after an end-by-count when
     * keepCallback is false.
     */
    private PlayCallback callback;
    /**
     * Runnables queued by runWhenReady while isOkToPlay is false. onStart runs them in insertion
     * order.
     */
    private List pendingTasks = new ArrayList();
    private boolean keepCallback = false;
    private boolean finishOnPlay = false;

    DalsaNixScheduler() {
        super("DalsaNixScheduler");
    }

    @Override
    protected void onItemStateChanged(PlayItem playItem, int state, Object info) {
        super.onItemStateChanged(playItem, state, info);
        // PREPARED fires onPlayStarted and STARTED fires onPlayStopped. Any other state is only
        // passed to the superclass.
        if (state == PlayItem.PREPARED) {
            // Set only when schedule was called with playSection true, so a prepared SectionItem
            // then shows its control frame before the callback runs.
            if (finishOnPlay && (playItem instanceof SectionItem)) {
                ((SectionItem) playItem).setShowControlFrame();
            }

            if (callback != null) {
                callback.onPlayStarted();
            }
        } else if (state == PlayItem.STARTED && callback != null) {
            callback.onPlayStopped();
        }

    }

    @Override
    protected void onPlayEndByCount(int count) {
        super.onPlayEndByCount(count);
        if (callback != null) {
            callback.onPlayEnded(count);
            // With keepCallback false the callback receives onPlayEnded once, and a later
            // end-by-count reaches no callback.
            if (!keepCallback) {
                callback = null;
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Iterator iter = pendingTasks.iterator();

        while (iter.hasNext()) {
            ((Runnable) iter.next()).run();
        }

        // The list is cleared after the loop, so each queued task runs once per start.
        pendingTasks.clear();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayNow("stop-play");
    }

    /**
     * Replaces any earlier callback without notifying it, so only the most recent caller hears
     * about later events.
     */
    public void schedule(List itemList, boolean keepCallback, CacheManager cacheManager,
                         PlayCallback playCallback, boolean playSection) {
        this.callback = playCallback;
        this.keepCallback = keepCallback;
        this.finishOnPlay = playSection;
        this.playSections(itemList, cacheManager, "play-task-changed");
    }

    public void runWhenReady(Runnable runnable) {
        // If the player is already ok to play, the runnable runs on the caller's thread before
        // this method returns.
        if (isOkToPlay()) {
            runnable.run();
        } else {
            pendingTasks.add(runnable);
        }

    }

    @Override
    public void stopPlayNow(String stop) {
        super.stopPlayNow(stop);
        // Both fields are reset, so the next schedule must supply its own callback and keep flag.
        this.keepCallback = false;
        this.callback = null;
    }

    public interface PlayCallback {
        void onPlayStarted();

        void onPlayEnded(int count);

        void onPlayStopped();
    }
}
