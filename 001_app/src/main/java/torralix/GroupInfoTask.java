/*
 * Turns each plan from a TorralixTaskSource into a TorralixGroupInfo holding only its group
 * fields, and hands that value to the subclass and to the screen's HistoryStore. start() defers
 * init(), which reads the current plan, registers moveListener, marks itself initialised, then
 * reports and saves the first value even when it is null. Later plans arrive through moveListener,
 * which drops any whose group fields equal the last ones. The static jsonConverter is the codec
 * the cache uses for the saved value.
 */
package torralix;

import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the group-related part of the current torralix task, reports each change to the subclass
 * and saves it under "torralix_group_info".
 */
public abstract class GroupInfoTask extends AppBase {
    /**
     * Shared codec for TorralixGroupInfo, also used as the HistoryStore converter key below.
     */
    public static final JsonConverter<TorralixGroupInfo> jsonConverter = new JsonConverter<TorralixGroupInfo>() {
        @Override
        public JSONObject toJson(TorralixGroupInfo l) {
            return groupInfoToJson(l);
        }

        @Override
        public TorralixGroupInfo fromJson(JSONObject json) {
            // Missing keys fall back through the opt getters: an absent clientMode reads as an
            // empty string, which parseClientMode maps to 3, and absent counts and ids read as 0.
            return new TorralixGroupInfo(TorralixPlayList.parseClientMode(json.optString("clientMode")),
                    JsonUtils.toLongArray(json.optJSONArray("linkedScreens")),
                    json.optInt("groupScreenCount"),
                    json.optLong("groupId"), JsonUtils.fromJsonArray(json.optJSONArray("screenLayouts"), TorralixTaskJson.screenLayoutCodec)
            );
        }

        // clientMode is written by name, so a mode of 2 is stored as "server" and fromJson reads
        // it back as 2.
        public JSONObject groupInfoToJson(TorralixGroupInfo l) {
            try {
                return new JSONObject()
                        .put("clientMode", TorralixPlayList.clientModeName(l.clientMode))
                        .put("linkedScreens", JsonUtils.toJsonArray(l.linkedScreens))
                        .put("groupScreenCount", l.groupScreenCount)
                        .put("groupId", l.groupId)
                        .put("screenLayouts", JsonUtils.listToJsonArray(l.screenLayouts, TorralixTaskJson.screenLayoutCodec))
                        ;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On a JSONException the trace is printed and null is returned rather than a partly
            // filled object.
            return null;
        }
    };
    private static final HistoryStore.ConverterKey converterKey = new HistoryStore.ConverterKey(jsonConverter);
    private final HistoryStore cache;
    /**
     * Last value passed to onGroupInfoChanged and saved; it is null when the plan was null.
     */
    private TorralixGroupInfo groupInfo;
    private final TorralixTaskSource.TaskListener moveListener = new TorralixTaskSource.TaskListener() {
        @Override
        public void onTaskChanged(TorralixPlayList solution) {
            TorralixGroupInfo newGroupInfo = toGroupInfo(solution);
            // A null previous value always counts as a change; otherwise TorralixGroupInfo.equals
            // compares arrays and lists by content, so a new plan with the same group fields is
            // neither reported nor saved.
            if (groupInfo == null || !groupInfo.equals(newGroupInfo)) {
                groupInfo = newGroupInfo;
                onGroupInfoChanged(groupInfo);
                cache.save("torralix_group_info", converterKey, groupInfo, null);
            }

        }
    };
    private final TorralixTaskSource torralixTask;

    public GroupInfoTask(long screenId) {
        ScreenSubsystemRegistry subsystems = ScreenSubsystemRegistry.getInstance();
        cache = subsystems.getScreenCache(screenId);
        // Screen id 0 uses the process-wide TorralixTaskSource. Any other id takes that screen's
        // registered subsystem, which is cast to TorralixTaskSource.
        torralixTask = (screenId == 0 ? TorralixTaskSource.getInstance() : (TorralixTaskSource) subsystems.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.torralixTask));

    }

    private TorralixGroupInfo toGroupInfo(TorralixPlayList list) {
        if (list == null) {
            // A null plan maps to null, which then reaches onGroupInfoChanged and the cache.
            return null;
        }
        return new TorralixGroupInfo(list.clientMode, list.linkedScreens, list.groupScreenCount, list.groupId, list.screenLayouts);
    }

    @Override
    protected void init() {
        // The current plan is read before the listener is added, and this first value is reported
        // without the change check that moveListener applies.
        groupInfo = toGroupInfo(torralixTask.getCurrentTask());
        torralixTask.addListener(moveListener);
        markInited();
        onGroupInfoChanged(groupInfo);
        cache.save("torralix_group_info", converterKey, groupInfo, null);

    }

    public TorralixGroupInfo currentGroupInfo() {
        return groupInfo;
    }


    /**
     * Chains this task's initialization to torralixTask through initAfter.
     */
    public void start() {
        initAfter(torralixTask);
    }

    protected abstract void onGroupInfoChanged(TorralixGroupInfo groupInfo);
}
