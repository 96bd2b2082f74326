/*
 * Exposes a bound service through which other apps ask the player to step to the next or previous
 * item, play a section of the current task, or stop, and through which they read playback, layout,
 * error-history and cache-usage data. Play requests are posted to an executor on the main looper.
 * There, startPlayTask cancels any running PlayCachedItemTask and any pending timed stop, then
 * starts a new task, so only one task is current at a time. The task drives OldPlayerManager and
 * listens to item state changes. It reports progress and one final result to the caller's
 * PlayCachedItemListener, then removes itself from the service. The other binder methods read
 * state from other singletons and return JSON strings or CacheUsage lists.
 */
package com.dorsazo.player.server;

import android.util.Log;
import app.cache2.StorageManager;

import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;

import app.ipc.PlayCachedItemListener;
import app.ipc.PlayStatusNames;
import app.ipc.PlayerService;

import app.dalsanix.OldPlayerManager;

import ipc.aidl.PlayTaskManager;

import app.cache3.CacheHelper;

import app.resource.StorageInfo;

import app.task.EventArgs;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.download.TaskFactory;

import torralix.TorralixPlayList;
import torralix.TorralixTaskJson;
import torralix.TorralixTaskSource;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import ashy.earl.common.task.AbstractTask;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayList;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player.SwitchInfo;
import ashy.earl.player_normal.items.FulldayScheduler;
import ashy.earl.player_normal.items.TimerangeScheduler;

import app.json.JsonUtils;

import app.core.Logger2;

import app.torralix.debug.NormalTorralixPlayer;

import collection.SerializerRegistry;

import errorlog.ErrorHistory;

import com.dorsazo.player.client.data.AnimationInfo;
import com.dorsazo.player.client.data.CacheUsage;
import com.dorsazo.player.client.data.PlayInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerServiceNew extends Service {

    /**
     * Dispatch key that runs startPlayTask on the service instance. invoke reads first, second and
     * third as the source package, the PlayInfo and the listener, which matches the order play
     * passes them to TaskFactory.create, so the two must change together.
     */
    private static final ReceiveEvent playCachedItemKey = new ReceiveEvent(PlayerServiceNew.class, "playCachedItem") {

        @Override
        public Object dispatch(Object pthis, EventArgs e) {
            return invoke((PlayerServiceNew) pthis, (ReceiveEventArgs) e);
        }

        public Void invoke(PlayerServiceNew pthis, ReceiveEventArgs e) {
            pthis.startPlayTask((String)e.first, (PlayInfo)e.second, (PlayCachedItemListener)e.third);
            return null;
        }
    };

    /**
     * Used by the binder's play method to build the posted task.
     */
    static ReceiveEvent getPlayCachedItemKey() { return playCachedItemKey; }

    /**
     * Carries one play request to a single terminal outcome, reportError or finish. Both are
     * guarded by isFinished, so the callback gets at most one result, and both remove the task
     * from the service.
     */
    private class PlayCachedItemTask extends AbstractTask {
        private final OldPlayerManager playbackManager = OldPlayerManager.getInstance();

        private final PlayInfo playInfo;
        private final PlayCachedItemListener callback;
        private final String source;

        /**
         * Last state reported to the callback; it starts at 0, so the first setState with any
         * other value is reported.
         */
        private int state = 0;

        private PlayCachedItemTask(PlayInfo playInfo, PlayCachedItemListener l, String source) {
            super("extra~pcit");
            this.playInfo = playInfo;
            this.callback = l;
            this.source = source;
        }

        @Override
        protected void onRun() {
            // A null request is still wrapped in a task by startPlayTask and ends here at once
            // with error 6.
            if (playInfo == null) {
                reportError(6, "play info is null!");
                return;
            }
            SwitchInfo swInfo = null;
            AnimationInfo aninfo = playInfo.animationInfo;
            if (aninfo != null) {
                // Durations not above 0 or not below 2000 fall back to 1000: for example 1500
                // stays 1500, while 0 or 2500 become 1000.
                long duration = aninfo.duration > 0 && aninfo.duration < 2000 ? aninfo.duration : 1000L;
                int animationType = 1;
                int animationDir = 0;
                // The animation type maps to a (type, direction) pair: 2 gives (2,2), 3 gives
                // (2,1), 4 gives (3,3) and 5 gives (3,4); any other value keeps the default (1,0).
                switch (aninfo.type) {
                    case 2:
                        animationType = 2;
                        animationDir = 2;
                        break;
                    case 3:
                        animationType = 2;
                        animationDir = 1;
                        break;
                    case 4:
                        animationType = 3;
                        animationDir = 3;
                        break;
                    case 5:
                        animationType = 3;
                        animationDir = 4;
                        break;
                }
                swInfo = new SwitchInfo(animationType, duration, animationDir);
            }

            // Called even when swInfo is null, that is, when the request carries no animation
            // info.
            playbackManager.attachListener(swInfo);

            // playType selects the action: 1 steps forward, 2 steps back, 3 plays a named section
            // and 4 stops.
            switch (playInfo.playType) {
                case 1:
                case 2: {
                    ScheduleInfo sc = playbackManager.getPlayerStatus();
                    if (sc == null) {
                        reportError(5, "current play item is null!");
                        return;
                    }
                    PlayScheduler sp = sc.schedule;
                    // Stepping is allowed only while the current schedule is one of these two
                    // kinds, which are then cast to PlayList; any other schedule ends with error
                    // 8.
                    if (sp instanceof FulldayScheduler || sp instanceof TimerangeScheduler) {
                        PlayList pl = (PlayList)sp;
                        // The listener is added before stepping so that the state changes caused
                        // by the switch reach this task.
                        playbackManager.addListener(playerListener);
                        if (playInfo.playType == 1) {
                            pl.playNext("play-next-by-" + source);
                        }
                        else {
                            pl.playPre("play-pre-by-" + source);
                        }
                    }
                    else {
                        reportError(8, "Can't play when we playing in " + sp.logTag);
                    }
                    break;
                }

                case 3: {
                    Section section = findSection(playInfo.extraItemInfo);
                    if (section == null) {
                        reportError(10, "Can't find section by:" + playInfo.extraItemInfo);
                        return;
                    }
                    playbackManager.addListener(playerListener);

                    // A playCount of 0 plays the section alone, with an optional timed stop; any
                    // other count passes it to playSection with the fixed arguments -1, false and
                    // null.
                    if (playInfo.playControl.playCount == 0) {
                        playbackManager.playSingleSection(section);
                        // Stop the section once the requested duration has passed
                        if (playInfo.playControl.playDuration > 0) {
                            // The timer is stored in the service's field, not the task's, so
                            // startPlayTask and later tasks can cancel it.
                            delayedTask = taskScheduler.schedule(new Task() {
                                @Override
                                public void run() {
                                    playbackManager.stopPlay();
                                }
                            }, playInfo.playControl.playDuration);
                        }
                    } else {
                        playbackManager.playSection(-1, section, false, null);
                    }
                    break;
                }

                case 4: {
                    // Stop finishes straight away with state 3 instead of waiting for a listener
                    // callback, and it clears any timed stop left by an earlier section.
                    playbackManager.stopPlay();
                    if (delayedTask != null) {
                        delayedTask.cancel();
                        delayedTask = null;
                    }
                    finish(3);
                    break;
                }
            }
        }

        /**
         * Called by startPlayTask when a newer request arrives. A task that has already finished
         * is left alone; otherwise its caller gets error 7.
         */
        public void cancel() {
            if (isFinished()) {
                return;
            }
            reportError(7, "canceled by new task");
            if (delayedTask != null) {
                delayedTask.cancel();
                delayedTask = null;
            }
        }

        /**
         * Cleanup runs before the callbacks: the listener is removed and the timer cancelled, then
         * the caller sees progress 4 followed by onCacheResult. A RemoteException from a client
         * that has gone is ignored, so fail and removeTask still run.
         */
        private void reportError(int errorCode, String errorMessage) {
            if (isFinished()) {
                return;
            }
            unregisterListener();
            if (delayedTask != null) {
                delayedTask.cancel();
                delayedTask = null;
            }
            // An empty message is replaced by the name of the error code.
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = PlayStatusNames.errorReasonName(errorCode);
            }
            setState(4);
            if (callback != null) {
                try {
                    callback.onCacheResult(errorCode, errorMessage);
                } catch (RemoteException e2) { }
            }
            if (Logger2.isLoggable("extra", Log.DEBUG)) {
                Logger2.debugFormat("extra", "%s~ error(%s): %s", "PlayCachedItemTask",
                        PlayStatusNames.errorReasonName(errorCode), errorMessage);
            }
            fail(errorMessage);
            PlayerServiceNew.this.removeTask(this);
        }

        /**
         * Successful end: playState is reported through setState, then the task completes with a
         * message such as finish-with- followed by the state name.
         */
        private void finish(int playState) {
            if (isFinished()) {
                return;
            }
            unregisterListener();
            setState(playState);
            complete("finish-with-" + PlayStatusNames.playStateName(playState));
            PlayerServiceNew.this.removeTask(this);
        }

        /**
         * Repeated states are dropped, so the client gets one onCacheProgress per change; the
         * field is updated before the callback.
         */
        private void setState(int state) {
            if (this.state == state) {
                return;
            }
            if (Logger2.isLoggable("extra", Log.DEBUG)) {
                Logger2.debugFormat("extra", "%s~ setState:%s -> %s", "PlayCachedItemTask",
                        PlayStatusNames.playStateName(this.state), PlayStatusNames.playStateName(state));
            }
            this.state = state;
            if (callback != null) {
                try {
                    callback.onCacheProgress(state);
                } catch (RemoteException e) { }
            }
        }

        private void unregisterListener() {
            playbackManager.removeListener(playerListener);
        }

        /**
         * Shared by every playback path. It reports through setState, finish and reportError, and
         * once the task has ended their isFinished guards give late callbacks no effect.
         */
        private ItemPlayer.Listener playerListener = new ItemPlayer.ListenerAdapter() {

            @Override
            public void onItemState(ScheduleInfo item, int state, Object extra) {
                // Item states map to task states: PREPARING becomes 1, PREPARED becomes 2, STARTED
                // finishes with 3, and ERROR fails with error 9.
                switch (state) {
                    case PlayItem.PREPARING:
                        setState(1);
                        break;
                    case PlayItem.PREPARED:
                        setState(2);
                        break;
                    // Both branches below finish with state 3 once the item has started; playType
                    // 4 already finishes in onRun without adding this listener.
                    case PlayItem.STARTED:
                        // TODO: 区分出异常退出?
                        if (playInfo.playType == 1
                                || playInfo.playType == 2
                                || playInfo.playType == 4) {
                            finish(3);
                        }
                        else if (playInfo.playType == 3) {
                            finish(3);
                        }
                        break;
                    case PlayItem.ERROR:
                        // An ERROR item state is expected to carry a PlayError as extra.
                        PlayError e = (PlayError) extra;
                        reportError(9, e.toString());
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Looks up the section in the current PlaySection from PlayTaskManager, searching each
         * zone's items in order before the top-level sections and returning the first match. Any
         * null input or a missing task gives null, which onRun turns into error 10.
         */
        private Section findSection(PlayInfo.ItemInfo extraItem) {
            if (extraItem == null) {
                return null;
            }
            if (extraItem.sectionType == null) {
                return null;
            }
            PlaySection pl = PlayTaskManager.getInstance().getCurrentTask();
            if (pl == null) {
                return null;
            }
            List<Zone> zones = pl.zones;
            if (zones != null) {
                for (Zone zone : zones) {
                    Section s = findSectionIn(zone.items, extraItem);
                        if (s != null) return s;
                }
            }
            return findSectionIn(pl.sections, extraItem);
        }

        /**
         * A match needs an equal sectionType string and the same sectionId; extraItem.sectionType
         * is non-null here because findSection has checked it.
         */
        private Section findSectionIn(List<Section> sections, PlayInfo.ItemInfo extraItem) {
            if (sections == null || sections.isEmpty()) {
                return null;
            }
            for (Section s : sections) {
                if (extraItem.sectionType.equals(s.sectionType) && extraItem.sectionId == s.sectionId) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Copies the six size and count figures of stats into one CacheUsage row for the given storage
     * type, path and mime type.
     */
    private static CacheUsage createStatsInfo(CacheHelper.CacheStats stats, int storageType, String storagePath, String mimeType) {
        return new CacheUsage(storageType, storagePath, mimeType,
                stats.usedSize, stats.usedCount,
                stats.laterReusableSize, stats.laterReusableCount,
                stats.reusedSize, stats.reusedCount);
    }

    /**
     * Main-looper executor created in onCreate; it runs play requests and timed stops.
     */
    private TaskExecutor taskScheduler;
    /**
     * The request in progress, if any; removeTask clears it when that request ends.
     */
    private PlayCachedItemTask currentTask;
    /**
     * Pending timed stop from a section played with a duration. The service and its tasks share
     * it, so any of them can cancel it.
     */
    private Task delayedTask;

    /**
     * Runs on the executor thread, since it is reached only through the dispatch key. The old task
     * is cancelled first, which reports error 7 to its own listener, and only then does the new
     * one start.
     */
    private void startPlayTask(String srcPkg, PlayInfo playInfo, PlayCachedItemListener l) {
        if (currentTask != null) {
            currentTask.cancel();
        }
        // A timed stop left by an earlier request would otherwise stop this one's playback.
        if (delayedTask != null) {
            delayedTask.cancel();
            delayedTask = null;
        }
        // PlayType 5 is sent to the torralix player and never creates a task, so no result is
        // reported through the listener.
        if (playInfo != null && playInfo.playType == 5) {
            NormalTorralixPlayer.getInstance().sendPlayNext(srcPkg);
            return;
        }
        currentTask = new PlayCachedItemTask(playInfo, l, srcPkg);
        currentTask.start();
    }

    /**
     * Clears currentTask only when it still holds this task, so an older task that ends after
     * being replaced does not drop the newer one.
     */
    private void removeTask(PlayCachedItemTask task) {
        if (currentTask == task) {
            currentTask = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before onBind, so binder calls always find the executor
        // set. It runs on the main thread, where OldPlayerManager and its players live.
        taskScheduler = TaskExecutor.create(Looper.getMainLooper());
    }

    private PlayerService.PlayerServiceStub binder = new PlayerService.PlayerServiceStub() {
        @Override
        public void play(PlayInfo playInfo, PlayCachedItemListener listener) {
            if (Logger2.isLoggable("app", Log.DEBUG)) {
                Logger2.debugFormat("app", "%s~ playInfo:%s, listener:%s", "PlayerServiceNew", playInfo, listener);
            }
            // The source package is the first package listed for the caller's uid, or null when
            // none is found. It goes into the step reason strings and the torralix request.
            int uid = Binder.getCallingUid();
            String srcPkg = null;
            String[] packages = getPackageManager().getPackagesForUid(uid);
            if (packages != null && packages.length > 0) {
                srcPkg = packages[0];
            }
            // The work is posted rather than run here, so startPlayTask and the tasks always run
            // on the main looper.
            taskScheduler.execute(TaskFactory.create(
                    PlayerServiceNew.getPlayCachedItemKey(), PlayerServiceNew.this, srcPkg, playInfo, listener).build());
        }

        @Override
        public String getCurrentItemId() {
            // Returns the sections JSON as a string, or null when the manager has none.
            JSONArray jArray = OldPlayerManager.getInstance().getSectionsJson();
            return jArray == null ? null : jArray.toString();
        }

        @Override
        public String getCurrentTitle() {
            // Returns "{}" when there is no current torralix task; screenLayouts is left out when
            // null or empty.
            TorralixPlayList play_list = TorralixTaskSource.getInstance().getCurrentTask();
            JSONObject json = new JSONObject();
            if (play_list != null) {
                try {
                    if(play_list.screenLayouts != null && !play_list.screenLayouts.isEmpty()) {
                        json.put("screenLayouts", JsonUtils.listToJsonArray(
                              play_list.screenLayouts, TorralixTaskJson.screenLayoutCodec));
                    }
                    json.put("groupId", play_list.groupId);
                    json.put("clientMode", TorralixPlayList.clientModeName(play_list.clientMode));
                } catch (JSONException e) {
                    // On a JSON error the trace is printed and the fields added so far are still
                    // returned.
                    e.printStackTrace();
                }
            }
            return json.toString();
        }

        @Override
        public String getPlayerState() {
            // Returns null when the history is empty, otherwise the entries as a JSON array in
            // list order.
            List<JSONObject> lst = ErrorHistory.getInstance().getHistory();
            Logger2.debugFormat("app", "getHistroyErrorInfo  lst =%s", lst);
            if(lst.isEmpty()) {
                return null;
            }
            JSONArray jArray = new JSONArray();
            for(int i=0; i < lst.size(); i++) {
                jArray.put(lst.get(i));
            }
            return jArray.toString();
        }

        @Override
        public List getPlayItems() {
            // Blocks the calling thread while the stats are collected. Outer keys are storage
            // types and inner keys are mime types.
            SerializerRegistry<HashMap<String, CacheHelper.CacheStats>> result = CacheHelper.getInstance().collectStatsBlocking();
            List<StorageInfo> storageInfos = StorageManager.getInstance().getStorageList();
            SerializerRegistry<StorageInfo> storageInfoMap = new SerializerRegistry<>();
            for (StorageInfo info : storageInfos) {
                storageInfoMap.put(info.type, info);
            }
            // Null stats give a null result even when storages are listed.
            if (result == null) {
                return null;
            }
            List<CacheUsage> resultStats = new ArrayList<>();
            CacheHelper.CacheStats summary;

            int size = result.size();
            // Each storage type adds an all row that sums its mime types, then one row per mime
            // type with an empty path. Example: video with used size 300 and count 3, plus image
            // with 100 and 2, give an all row with 400 and 5.
            for (int i = 0; i < size; i++) {
                summary = new CacheHelper.CacheStats();
                HashMap<String, CacheHelper.CacheStats> subResult = result.valueAt(i);
                for (CacheHelper.CacheStats stats : subResult.values()) {
                    summary.usedSize += stats.usedSize;
                    summary.usedCount += stats.usedCount;
                    summary.laterReusableSize += stats.laterReusableSize;
                    summary.laterReusableCount += stats.laterReusableCount;
                    summary.reusedSize += stats.reusedSize;
                    summary.reusedCount += stats.reusedCount;
                }
                int storageType = result.keyAt(i);
                StorageInfo info = storageInfoMap.get(storageType);
                // The path comes from the storage list, or is empty when the type is not in it.
                resultStats.add(createStatsInfo(summary, storageType, info == null ? "" : info.storeDir.getPath(), "all"));
                for (Map.Entry<String, CacheHelper.CacheStats> entry : subResult.entrySet()) {
                    resultStats.add(createStatsInfo(entry.getValue(), storageType, "", entry.getKey()));
                }
            }
            // 补充不存在的存储空间的信息
            for (StorageInfo info : storageInfos) {
                // Each listed storage that still has no all row gets a zeroed one with its path,
                // so every storage in the list appears in the result.
                if (findAllStats(info.type, resultStats) != null) {
                    continue;
                }
                resultStats.add(createStatsInfo(new CacheHelper.CacheStats(), info.type, info.storeDir.getPath(), "all"));
            }

            return resultStats;
        }

        // Returns the first all row for the storage type, skipping per-mime rows, or null when
        // there is none.
        private CacheUsage findAllStats(int storageType, List<CacheUsage> lst) {
            for (CacheUsage s : lst) {
                if ("all".equals(s.mimeType) && s.storageType == storageType) {
                    return s;
                }
            }

            return null;
        }
    };
}
