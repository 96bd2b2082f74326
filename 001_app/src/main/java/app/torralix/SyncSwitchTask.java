/*
 * Tracks the sync-switch settings of one screen's current play list, hands each change to the
 * subclass through onSyncInfoChanged, and saves it in the screen's HistoryStore as JSON. start()
 * passes the task source to initAfter. init() reads the current task, registers the listener,
 * marks itself inited, then reports and saves the first value even when that value is null. Later
 * tasks reach the listener, which skips any value equal to the current one. The two JsonConverter
 * constants turn one SyncSwitchInfo, and a SyncSwitchInfos list of them, to and from JSON.
 */
package app.torralix;

import torralix.TorralixPlayList;
import torralix.TorralixTaskSource;

import app.json.JsonConverter;
import app.json.JsonUtils;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.dorsazo.client.HistoryStore;

public abstract class SyncSwitchTask extends AppBase {

    public static final JsonConverter SYNC_INFO_JSON_CONVERTER = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return syncInfoToJson((TorralixPlayList.SyncSwitchInfo) value);
        }

        @Override
        public TorralixPlayList.SyncSwitchInfo fromJson(JSONObject json) {
            long[] syncScreenIds = JsonUtils.toLongArray(json.optJSONArray("syncScreenIds"));
            // When toLongArray gives null, an empty array is used so the ids are never null. A
            // missing flag or master id takes the org.json defaults of false and 0.
            return new TorralixPlayList.SyncSwitchInfo(
                    json.optBoolean("syncWithLongerList"),
                    json.optLong("syncMasterScreenId"),
                    syncScreenIds == null ? new long[0] : syncScreenIds
            );
        }

        public JSONObject syncInfoToJson(TorralixPlayList.SyncSwitchInfo syncInfo) {
            try {
                return new JSONObject()
                        .put("syncMasterScreenId", syncInfo.syncMasterScreenId)
                        .put("syncWithLongerList", syncInfo.syncWithLongerList)
                        .put("syncScreenIds", JsonUtils.toJsonArray(syncInfo.syncScreenIds));
            } catch (JSONException e) {
                // On a JSONException the stack trace is printed and null is returned in place of
                // partial JSON.
                e.printStackTrace();
                return null;
            }
        }
    };

    public static final JsonConverter LIST_JSON_CONVERTER = new JsonConverter() {
        @Override
        public JSONObject toJson(Object value) {
            return syncSwitchInfosToJson((SyncSwitchInfos) value);
        }

        @Override
        public SyncSwitchInfos fromJson(JSONObject json) {
            List<TorralixPlayList.SyncSwitchInfo> list = JsonUtils.fromJsonArray(json.optJSONArray("list"), SYNC_INFO_JSON_CONVERTER);
            // When fromJsonArray gives null the result is null, matching the null that toSyncInfo
            // uses for a task with no infos.
            if (list == null) {
                return null;
            }
            return new SyncSwitchInfos(list);
        }

        public JSONObject syncSwitchInfosToJson(SyncSwitchInfos infoList) {
            try {
                return new JSONObject()
                        .put("list", JsonUtils.listToJsonArray(infoList.list, SYNC_INFO_JSON_CONVERTER));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    private static final HistoryStore.Key LIST_CONVERTER_KEY = new HistoryStore.Key(LIST_JSON_CONVERTER);
    private final HistoryStore reporter;
    private final TorralixTaskSource torraLixTask;
    private SyncSwitchInfos currentSyncInfo;
    private final TorralixTaskSource.TaskListener syncListener = new TorralixTaskSource.TaskListener() {
        @Override
        public void onTaskChanged(TorralixPlayList newTask) {
            // Equal info is ignored, so subclasses and the store only see changes. A null current
            // value matches a null result, so it is not reported or saved again.
            SyncSwitchInfos newSyncInfo = toSyncInfo(newTask);
            if (currentSyncInfo == null ? newSyncInfo == null : currentSyncInfo.equals(newSyncInfo)) {
                return;
            }
            currentSyncInfo = newSyncInfo;
            onSyncInfoChanged(currentSyncInfo);
            reporter.save("torralix_sync_switch_infos", LIST_CONVERTER_KEY, currentSyncInfo, null);
        }
    };

    protected abstract void onSyncInfoChanged(SyncSwitchInfos info);

    public SyncSwitchTask(long screenID) {
        // The store is the screen cache for this id. The main screen uses the shared
        // TorralixTaskSource instance, and other screens use the one registered as their
        // torralixTask subsystem.
        reporter = ScreenSubsystemRegistry.getInstance().getScreenCache(screenID);
        if (ScreenSubsystemRegistry.isMainScreen(screenID)) {
            torraLixTask = TorralixTaskSource.getInstance();
        } else {
            torraLixTask = (TorralixTaskSource) ScreenSubsystemRegistry.getInstance().getSubSystem(screenID, ScreenSubsystemRegistry.SubSystem.torralixTask);
        }
    }

    private SyncSwitchInfos toSyncInfo(TorralixPlayList torralixPlayList) {
        // A null task, null infos and an empty list all map to null, so having no list and having
        // an empty list count as the same state.
        if (torralixPlayList == null || torralixPlayList.syncSwitchInfos == null || torralixPlayList.syncSwitchInfos.isEmpty()) {
            return null;
        }
        return new SyncSwitchInfos(torralixPlayList.syncSwitchInfos);
    }

    @Override
    protected void init() {
        currentSyncInfo = toSyncInfo(torraLixTask.getCurrentTask());
        // The listener is added after the current task is read, so any later change is compared
        // against this value before it is reported.
        torraLixTask.addListener(syncListener);
        markInited();
        onSyncInfoChanged(currentSyncInfo);
        reporter.save("torralix_sync_switch_infos", LIST_CONVERTER_KEY, currentSyncInfo, null);
    }

    public void start() {
        initAfter(torraLixTask);
    }
}
