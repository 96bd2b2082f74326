/*
 * Converts a TorralixPlayList and each type nested in it to org.json objects and back, with one
 * JsonConverter per type. The converters nest. taskGroupCodec handles the whole list and delegates
 * to taskCodec, syncInfoCodec, screenLayoutCodec and pageScheduleCodec. pageScheduleCodec uses
 * sceneItemCodec and timeRangeCodec, and sceneItemCodec uses sectionCodec, which uses itemCodec.
 * Each toJson casts its argument to its own type and calls encode, which builds the object with
 * chained put calls and returns null if a put throws. Scalars are read with org.json opt getters,
 * so an absent key gives 0, false or an empty string rather than an exception.
 */
package torralix;

import org.json.JSONException;
import org.json.JSONObject;

import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.schedule.ScheduleMode;
import app.schedule.TimeRange;
import api.mockscreen.MockScreenTaskRequest;

/**
 * JSON codecs for TorralixPlayList and its parts. The codec field at the bottom is what the
 * history cache uses under "torralix_tasks". Each toJson/fromJson pair must use the same keys, or
 * cached play lists lose fields on the next load.
 */
public abstract class TorralixTaskJson {
    /**
     * Converts SectionInfo: the "id", "type" and "duration" keys hold the sectionId, sectionType
     * and duration fields.
     */
    private static final JsonConverter itemCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return encode((TorralixPlayList.SectionInfo) o);
        }

        @Override
        public TorralixPlayList.SectionInfo fromJson(JSONObject json) {
            return new TorralixPlayList.SectionInfo(
                    json.optLong("id"),
                    json.optString("type"),
                    json.optLong("duration"));
        }

        // json stays null unless the whole put chain succeeds, so a caller of encode gets either a
        // complete object or null, never a partly filled one.
        public JSONObject encode(TorralixPlayList.SectionInfo section) {
            JSONObject json = null;
            try {
                json = new JSONObject()
                        .put("id", section.sectionId)
                        .put("type", section.sectionType)
                        .put("duration", section.duration);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    };

    /**
     * Converts PlayTile. Its type is stored as the name from PlayTile.typeName and read back with
     * PlayTile.parseType. Its sections list is nested as the "sectionInfos" array through
     * itemCodec.
     */
    private static final JsonConverter sectionCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return encode((TorralixPlayList.PlayTile) o);
        }

        @Override
        public TorralixPlayList.PlayTile fromJson(JSONObject json) {
            return new TorralixPlayList.PlayTile(
                    json.optLong("screenId"),
                    TorralixPlayList.PlayTile.parseType(json.optString("type")),
                    JsonUtils.fromJsonArray(json.optJSONArray("sectionInfos"), TorralixTaskJson.getItemCodec()),
                    json.optLong("firstTileCutTime")
            );
        }

        public JSONObject encode(TorralixPlayList.PlayTile section) {
            JSONObject json = null;
            try {
                json = new JSONObject()
                        .put("sectionInfos", JsonUtils.listToJsonArray(section.sections, TorralixTaskJson.getItemCodec()))
                        .put("screenId", section.screenId)
                        .put("type", TorralixPlayList.PlayTile.typeName(section.type))
                        .put("firstTileCutTime", section.firstTileCutTime);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    };

    /**
     * Converts PlayPage. Its tiles go through sectionCodec, and its key goes under
     * "item_scene_condition" through MockScreenTaskRequest.themeIconCodec.
     */
    public static final JsonConverter sceneItemCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return encode((TorralixPlayList.PlayPage) o);
        }

        @Override
        public TorralixPlayList.PlayPage fromJson(JSONObject json) {
            JSONObject conditionJson = json.optJSONObject("item_scene_condition");
            // optJSONObject returns null both when the key is absent and when it holds something
            // other than an object, so in either case the PlayPage constructor without a condition
            // is used.
            if (conditionJson != null) {
                // The cast to PageKey requires themeIconCodec to produce a PageKey; any other
                // result throws ClassCastException here.
                TorralixPlayList.PageKey condition = (TorralixPlayList.PageKey) JsonUtils.fromJsonObject(conditionJson, MockScreenTaskRequest.themeIconCodec);
                return new TorralixPlayList.PlayPage(
                        json.optLong("id"),
                        json.optLong("duration"),
                        JsonUtils.fromJsonArray(json.optJSONArray("tiles"), TorralixTaskJson.getSectionCodec()),
                        condition);
            }else {
                return new TorralixPlayList.PlayPage(
                        json.optLong("id"),
                        json.optLong("duration"),
                        JsonUtils.fromJsonArray(json.optJSONArray("tiles"), TorralixTaskJson.getSectionCodec())
                );
            }
        }

        public JSONObject encode(TorralixPlayList.PlayPage scene) {
            JSONObject json = null;
            try {
                json = new JSONObject()
                        .put("id", scene.id)
                        .put("duration", scene.duration)
                        .put("tiles", JsonUtils.listToJsonArray(scene.tiles, TorralixTaskJson.getSectionCodec()))
                        .put("item_scene_condition", JsonUtils.toJsonObject(scene.key, MockScreenTaskRequest.themeIconCodec));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    };

    /**
     * Accessors for the private itemCodec and sectionCodec. sectionCodec and sceneItemCodec call
     * them while converting.
     */
    static JsonConverter getItemCodec() {
        return itemCodec;
    }

    static JsonConverter getSectionCodec() {
        return sectionCodec;
    }

    /**
     * Converts ScreenLayout. The keys screenId, x, y and index have the same names as the fields;
     * x, y and index are ints and screenId is a long.
     */
    public static final JsonConverter screenLayoutCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return encode((TorralixPlayList.ScreenLayout) o);
        }

        @Override
        public TorralixPlayList.ScreenLayout fromJson(JSONObject json) {
            return new TorralixPlayList.ScreenLayout(
                    json.optLong("screenId"),
                    json.optInt("x"),
                    json.optInt("y"),
                    json.optInt("index")
            );
        }

        public JSONObject encode(TorralixPlayList.ScreenLayout screenLayout) {
            JSONObject json = null;
            try {
                json = new JSONObject()
                        .put("screenId", screenLayout.screenId)
                        .put("x", screenLayout.x)
                        .put("y", screenLayout.y)
                        .put("index", screenLayout.index);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    };

    /**
     * Converts TaskData. linkedScreens is written with JsonUtils.toJsonArray and read with
     * JsonUtils.toLongArray, and the result of toLongArray goes to the constructor as it is.
     */
    public static final JsonConverter taskCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return encode((TorralixPlayList.TaskData) o);
        }

        @Override
        public TorralixPlayList.TaskData fromJson(JSONObject json) {
            return new TorralixPlayList.TaskData(
                    json.optLong("taskId"),
                    json.optLong("startOffset"),
                    json.optLong("duration"),
                    JsonUtils.toLongArray(json.optJSONArray("linkedScreens")),
                    json.optLong("afterSection")
            );
        }

        public JSONObject encode(TorralixPlayList.TaskData section) {
            JSONObject json = null;
            try {
                json = new JSONObject()
                        .put("linkedScreens", JsonUtils.toJsonArray(section.linkedScreens))
                        .put("taskId", section.taskId)
                        .put("startOffset", section.startOffset)
                        .put("duration", section.duration)
                        .put("afterSection", section.afterSection);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    };

    /**
     * Converts SyncSwitchInfo: a master screen id, the list of synced screen ids and the
     * syncWithLongerList flag.
     */
    private static final JsonConverter syncInfoCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return encode((TorralixPlayList.SyncSwitchInfo) o);
        }

        @Override
        public TorralixPlayList.SyncSwitchInfo fromJson(JSONObject json) {
            long[] parsed = JsonUtils.toLongArray(json.optJSONArray("syncScreenIds"));
            // When toLongArray yields null, an empty array is used instead, so a SyncSwitchInfo
            // built here never holds a null syncScreenIds.
            long[] syncScreenIds = parsed == null ? new long[0] : parsed;
            return new TorralixPlayList.SyncSwitchInfo(
                    json.optBoolean("syncWithLongerList"),
                    json.optLong("syncMasterScreenId"),
                    syncScreenIds
            );
        }

        public JSONObject encode(TorralixPlayList.SyncSwitchInfo obj) {
            JSONObject json = null;
            try {
                json = new JSONObject()
                        .put("syncMasterScreenId", obj.syncMasterScreenId)
                        .put("syncScreenIds", JsonUtils.toJsonArray(obj.syncScreenIds))
                        .put("syncWithLongerList", obj.syncWithLongerList);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    };

    /**
     * Converts TimeRange: its start, end and fullDay fields use the keys "startTime", "endTime"
     * and "isFullDay".
     */
    private static final JsonConverter timeRangeCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return encode((TimeRange) o);
        }

        @Override
        public TimeRange fromJson(JSONObject json) {
            return new TimeRange(
                    json.optLong("startTime"),
                    json.optLong("endTime"),
                    json.optBoolean("isFullDay")
            );
        }

        public JSONObject encode(TimeRange range) {
            JSONObject json = null;
            try {
                json = new JSONObject().
                        put("startTime", range.start).
                        put("endTime", range.end).
                        put("isFullDay", range.fullDay);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    };

    /**
     * Converts PlayTask. Pages nest through sceneItemCodec, and both the timeRanges list and the
     * single limitRange go through timeRangeCodec.
     */
    public static final JsonConverter pageScheduleCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return encode((TorralixPlayList.PlayTask) o);
        }

        @Override
        public TorralixPlayList.PlayTask fromJson(JSONObject json) {
            // "gap" is used as a fallback whenever "adDuration" reads as 0. For example,
            // {"gap":500} gives 500, and so does {"adDuration":0,"gap":500};
            // {"adDuration":300,"gap":500} gives 300.
            long adDuration = json.optLong("adDuration", 0);
            if (adDuration == 0) {
                adDuration = json.optLong("gap", 0);
            }
            return new TorralixPlayList.PlayTask(
                    ScheduleMode.parse(json.optString("mode")),
                    json.optLong("serverId"),
                    json.optBoolean("isExclusive"),
                    JsonUtils.fromJsonArray(json.optJSONArray("pages"), TorralixTaskJson.sceneItemCodec),
                    JsonUtils.fromJsonArray(json.optJSONArray("timeRanges"), TorralixTaskJson.getTimeRangeCodec()),
                    (TimeRange) JsonUtils.fromJsonObject(json.optJSONObject("limitRange"), TorralixTaskJson.getTimeRangeCodec()),
                    adDuration,
                    json.optLong("dsDuration", 0)
            );
        }

        public JSONObject encode(TorralixPlayList.PlayTask schedule) {
            JSONObject json = null;
            try {
                // Field names differ from the keys: tasks goes to "pages", startMs to "serverId",
                // exclusive to "isExclusive", range to "limitRange", startOffset to "adDuration"
                // and endOffset to "dsDuration".
                // fromJson must read each key back into the matching constructor position.
                json = new JSONObject().
                        put("timeRanges", JsonUtils.listToJsonArray(schedule.timeRanges, TorralixTaskJson.getTimeRangeCodec())).
                        put("pages", JsonUtils.listToJsonArray(schedule.tasks, TorralixTaskJson.sceneItemCodec)).
                        put("mode", ScheduleMode.toName(schedule.mode)).
                        put("serverId", schedule.startMs).
                        put("isExclusive", schedule.exclusive).
                        put("limitRange", JsonUtils.toJsonObject(schedule.range, TorralixTaskJson.getTimeRangeCodec())).
                        put("adDuration", schedule.startOffset).
                        put("dsDuration", schedule.endOffset);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    };

    /**
     * Converts a whole TorralixPlayList and is the converter wrapped by codec. clientMode and
     * playMode are stored as names from clientModeName and playModeName and read back through
     * parseClientMode and parsePlayMode.
     */
    private static final JsonConverter taskGroupCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return encode((TorralixPlayList) o);
        }

        @Override
        public TorralixPlayList fromJson(JSONObject json) {
            // Argument order must match the TorralixPlayList constructor. "pageSchedule" is
            // singular in both directions and must stay that way in both. "version" is compared
            // with the server's mock version before a request, so a missing value reads as 0 and
            // always triggers a request.
            return new TorralixPlayList(
                    TorralixPlayList.parseClientMode(json.optString("clientMode")),
                    TorralixPlayList.parsePlayMode(json.optString("playMode")),
                    JsonUtils.fromJsonArray(json.optJSONArray("tasks"), TorralixTaskJson.taskCodec),
                    JsonUtils.toLongArray(json.optJSONArray("linkedScreens")),
                    json.optLong("totalMs"),
                    json.optInt("groupScreenCount"),
                    JsonUtils.fromJsonArray(json.optJSONArray("syncSwitchInfos"), TorralixTaskJson.getSyncInfoCodec()),
                    json.optLong("groupId"),
                    JsonUtils.fromJsonArray(json.optJSONArray("screenLayouts"), screenLayoutCodec),
                    JsonUtils.fromJsonArray(json.optJSONArray("pageSchedule"), pageScheduleCodec),
                    json.optLong("version")
            );
        }

        // The keys are put in a different order from fromJson's arguments. A JSONObject keeps no
        // key order, so only the key names have to match.
        public JSONObject encode(TorralixPlayList playList) {
            JSONObject json = null;
            try {
                json = new JSONObject().
                        put("screenLayouts", JsonUtils.listToJsonArray(playList.screenLayouts, TorralixTaskJson.screenLayoutCodec)).
                        put("tasks", JsonUtils.listToJsonArray(playList.tasks, TorralixTaskJson.taskCodec)).
                        put("linkedScreens", JsonUtils.toJsonArray(playList.linkedScreens)).
                        put("totalMs", playList.totalMs).
                        put("groupScreenCount", playList.groupScreenCount).
                        put("syncSwitchInfos", JsonUtils.listToJsonArray(playList.syncSwitchInfos, TorralixTaskJson.getSyncInfoCodec())).
                        put("clientMode", TorralixPlayList.clientModeName(playList.clientMode)).
                        put("playMode", TorralixPlayList.playModeName(playList.playMode)).
                        put("groupId", playList.groupId).
                        put("pageSchedule", JsonUtils.listToJsonArray(playList.pageSchedules, TorralixTaskJson.pageScheduleCodec)).
                        put("version", playList.version);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return json;
        }
    };

    /**
     * Static fields are set up in the order they are written, so this line must stay below
     * taskGroupCodec. Above it, JsonCacheKey would receive null.
     */
    public static final HistoryStore.CacheKey codec = new HistoryStore.JsonCacheKey(taskGroupCodec);

    /**
     * Accessors for the private syncInfoCodec and timeRangeCodec. taskGroupCodec and
     * pageScheduleCodec call them while converting.
     */
    static JsonConverter getSyncInfoCodec() {
        return syncInfoCodec;
    }

    static JsonConverter getTimeRangeCodec() {
        return timeRangeCodec;
    }
}
