/*
 * Tracks schedule items whose data is a Section while they are prepared, and runs a countdown on
 * the main thread that tells their web content to stop. onItemState adds an item on PREPARED and
 * removes it on RELEASED. startTimer schedules StopTimerTask, which raises elapsedSeconds once a
 * second until it exceeds durationSeconds; it then sends message 1 so the handler runs the stop
 * script on each tracked item whose interactEvent is 3. The playing list and both counters are
 * static, so every instance shares them.
 */
package app.service;

import android.os.Handler;
import android.os.Message;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import callservice.keys.CallServiceKeys;

import com.dorsazo.player.base.app.AppContext;


import app.core.Logger2;

import app.cover2.Section;

import java.util.ArrayList;
import java.util.List;

public class CallServiceTemplateListener  extends ItemPlayer.ListenerAdapter {
    private final int mode = 1;
    private static List playingItems = new ArrayList<ScheduleInfo>();
    private StopTimerTask stopTask = null;
    public static int elapsedSeconds = 0;
    public static int durationSeconds = 0;
    Handler handler = new Handler(AppContext.getContext().getMainLooper()){ // 在主线程上运行
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is sent only by StopTimerTask after its final tick, and the handler then
            // targets the shared playing list.
            if (msg.what == 1) {
                runJsOnWeb(getSharedItems(), "window.CallService(\"stop\")");
            }
        }
    };

    static StopTimerTask getStopTask(CallServiceTemplateListener instance) {
        return instance.stopTask;
    }

    static void stopAndClear(CallServiceTemplateListener instance ) {
        instance.stopTimer();
    }

    static List getSharedItems() {
        return playingItems;
    }

    /**
     * Resets elapsedSeconds and cancels the pending tick only when a task exists; with no task,
     * the method only logs.
     */
    private void stopTimer() {
        if (AppContext.isDebug()) {
            Logger2.debugFormat(CallServiceKeys.serviceName, "%s",
                    "[CallServiceTemplatePlayListener] [stopTime]");
        }
        if (this.stopTask != null) {
            this.elapsedSeconds = 0;
            // removeCallbacks matches this exact Runnable, so the reference must still be held
            // here and can be cleared only afterwards.
            this.handler.removeCallbacks(this.stopTask);
            this.stopTask = null;
        }
    }


    @Override
    public void onItemState(ScheduleInfo itemInfo, int from, Object extra){
        // RELEASED drops the item by identity; PREPARED adds it only when its data is a Section.
        switch (from) {
            case PlayItem.RELEASED:
                // drop the item from the playing list
                if(this.playingItems == null){
                    return;
                }
                for(int i=this.playingItems.size()-1;i>=0;i--){
                    // Items are matched by identity rather than equals, and the loop runs
                    // backwards so each removal leaves the indexes not yet visited unchanged.
                    if(itemInfo == this.playingItems.get(i)){
                        this.playingItems.remove(i);
                    }
                }
                break;
            case PlayItem.PREPARED:
                if (AppContext.isDebug()) {
                    Logger2.debugFormat(CallServiceKeys.serviceName, "%s",
                            "[CallServiceTemplatePlayListener] [onItemPrepared] ");
                }

                Object di = itemInfo.item.getData();
                if(!(di instanceof Section)){
                    return;
                }
                Section item = (Section) di;

                // The (int) cast drops any fraction of the section's duration.
                this.durationSeconds = (int)(item.duration);
                this.playingItems.add(itemInfo);
                // A non-zero count means a countdown has ticked and has not been reset, so the
                // newly prepared item is given the start script straight away.
                if(this.elapsedSeconds != 0){
                    runJsOnWeb(this.playingItems,"window.CallService(\"start\")");
                }
                break;
        }
    }

    public List getPlayingItems() {
        return playingItems;
    }


    public void runJsOnWeb(List items, String js) {
        if (AppContext.isDebug()) {
            Logger2.debugFormat(CallServiceKeys.serviceName, "%s%s",
                    "[CallServiceTemplatePlayListener] [runJsOnWeb] list", items);
        }
        // A null or empty list returns early without touching any item.
        if (items == null || items.size() <= 0) {
            return;
        }
        for (ScheduleInfo itemInfo : (List<ScheduleInfo>)items) {
            // Each tracked item's data is cast to Section; only items with interactEvent 3 get the
            // script, and their item must be a SectionItem.
            Section item = (Section) itemInfo.item.getData();
            if (item.interactEvent == 3 ) {
                ((SectionItem)itemInfo.item).runJsOnWeb(js);
            }
        }
    }

    public void startTimer() {
        // Cancels this instance's running countdown first, so it never has two tasks ticking at
        // once.
        stopTimer();
        this.stopTask = new StopTimerTask();

        // A zero delay runs the first tick on a later pass of the main looper rather than inline.
        this.handler.postDelayed(this.stopTask, 0l);
    }

    class StopTimerTask implements Runnable {

        @Override
        public void run() {
            elapsedSeconds++;

            // Example: with durationSeconds 3, ticks 1 to 3 reschedule and tick 4 stops, about
            // three seconds after the first tick.
            if (elapsedSeconds > durationSeconds){
                handler.sendEmptyMessage(1);
                // Clearing the task reference here stops any further tick from being posted.
                stopAndClear(CallServiceTemplateListener.this);
                elapsedSeconds = 0;
            } else {
                // Reposts the stored task reference to run one second later.
                handler.postDelayed(getStopTask(CallServiceTemplateListener.this), 1000l);
            }
            if (AppContext.isDebug()) {
                Logger2.debugFormat(CallServiceKeys.serviceName, "%s",
                        "[CallServiceTemplatePlayListener] [startTime] count:"
                                + elapsedSeconds + "   " + "duration:" + durationSeconds);
            }


        }
    }
}
