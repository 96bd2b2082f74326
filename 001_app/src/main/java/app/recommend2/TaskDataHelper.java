/*
 * Keeps one screen's interactive recommendation tasks in step with the server, caches them in that
 * screen's store, and reports each new set to a subclass and to registered listeners. A tree of
 * JsonConverter codecs turns RecommendTasks to and from JSON, with each codec handing nested
 * objects to the codec for their type; storageCodec wraps the top one for the cache. init() loads
 * the cached tasks on the IO queue and posts the result to the main queue. There, onInitFinished
 * registers screen, dispatch and IM listeners, publishes the cached tasks and forces a first
 * server check. Every trigger funnels into checkIfNeed, which starts a request only for a bound
 * screen, with none in flight, a recheck pending and held tasks not already at the server's
 * nonzero version. stop() sets released, drops the listeners and cancels any request.
 */
package app.recommend2;

import com.dorsazo.player.base.app.AppContext;
import app.core.Logger2;
import app.cover2.PlayItemCodec;
import app.cover2.Section;
import app.data.PlayerScreenInfo;
import app.dispatch.DispatchListener;
import app.dispatch.DispatchListenerAdapter;
import app.dispatch.DispatchService;
import app.im.ImClient;
import app.im.MessageListener;
import app.dorsazo.client.HistoryStore;
import app.interactive.InteractiveContents;
import app.interactive.InteractiveTask;
import app.interactive2.InteractiveSceneRequest;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import torralix.TorralixTaskJson;

import ashy.earl.common.task.Task;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply onTaskChanged. start() passes ScreenManager to AppBase.initAfter, and the
 * init() override ends in markInited only after the cached tasks have loaded without error. The
 * codecs below read each other's static fields only inside method bodies. Those fields are read
 * when a method runs, after class initialization has set them all, so their declaration order does
 * not matter.
 */
abstract public class TaskDataHelper extends AppBase {
    /**
     * Top-level codec for RecommendTasks: the long "version" plus "taskList", whose entries are
     * encoded and decoded with sceneCodec. fromJson uses optLong, so a missing version reads as 0.
     */
    private static final JsonConverter taskCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            // The cast throws ClassCastException for anything other than RecommendTasks. The
            // JSONException catch in encode does not handle it.
            return encode((RecommendTasks) data);
        }

        @Override
        public RecommendTasks fromJson(JSONObject json) {
            return new RecommendTasks(json.optLong("version"), JsonUtils.fromJsonArray(json.optJSONArray("taskList"), sceneCodec));
        }

        // Any JSONException is printed and turns the whole result into null, so callers of toJson
        // must cope with a null object.
        public JSONObject encode(RecommendTasks playItem) {
            JSONObject contents = null;
            try {
                contents = new JSONObject()
                        .put("taskList", JsonUtils.listToJsonArray(playItem.tasks, sceneCodec))
                        .put("version", playItem.version);

                return contents;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for one InteractiveTask. Each key written in encode is the key read back in fromJson,
     * so a round trip keeps playLevel, the contexts and triggers lists, and the single trigger,
     * action and newAction objects.
     */
    private static final JsonConverter sceneCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask) data);
        }

        @Override
        public InteractiveTask fromJson(JSONObject json) {
            // Missing ints read as 0 through optInt. Missing arrays and objects are passed to
            // JsonUtils as null.
            return new InteractiveTask(json.optInt("playLevel"), JsonUtils.fromJsonArray(json.optJSONArray("contexts"), contextCodec),
                    JsonUtils.fromJsonArray(json.optJSONArray("triggers"), sceneTriggerCodec),
                    (InteractiveTask.MTrigger) JsonUtils.fromJsonObject(json.optJSONObject("trigger"), triggerCodec),
                    (InteractiveTask.ActionData) JsonUtils.fromJsonObject(json.optJSONObject("action"), actionCodec),
                    (InteractiveTask.NewActionData) JsonUtils.fromJsonObject(json.optJSONObject("newAction"), contentCodec));
        }

        public JSONObject encode(InteractiveTask interactiveScene) {
            JSONObject contents = null;
            try {
                contents = new JSONObject()
                        .put("playLevel", interactiveScene.playLevel)
                        .put("contexts", JsonUtils.listToJsonArray(interactiveScene.contexts, contextCodec))
                        .put("triggers", JsonUtils.listToJsonArray(interactiveScene.triggers, sceneTriggerCodec))
                        .put("trigger", JsonUtils.toJsonObject(interactiveScene.trigger, triggerCodec))
                        .put("action", JsonUtils.toJsonObject(interactiveScene.action, actionCodec))
                        .put("newAction", JsonUtils.toJsonObject(interactiveScene.newAction, contentCodec));

                return contents;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Public codec for NewActionData. It only wraps the "contents" list, whose items go through
     * resourceCodec.
     */
    public static final JsonConverter contentCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.NewActionData) data);
        }

        @Override
        public InteractiveTask.NewActionData fromJson(JSONObject json) {
            return new InteractiveTask.NewActionData(JsonUtils.fromJsonArray(json.optJSONArray("contents"), resourceCodec));
        }

        public JSONObject encode(InteractiveTask.NewActionData contentData) {
            JSONObject contents = null;
            try {
                contents = new JSONObject()
                        .put("contents", JsonUtils.listToJsonArray(contentData.contents, resourceCodec));

                return contents;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for InteractiveTask.Content. The task id is stored under "taskID" in both directions.
     * "resources" and "pageResources" are both lists decoded and encoded with playDataCodec.
     */
    private static final JsonConverter resourceCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.Content) data);
        }

        @Override
        public InteractiveTask.Content fromJson(JSONObject json) {
            // optString returns an empty string, not null, for a missing "intent" or "queryApi",
            // so decoded Content never carries null there.
            return new InteractiveTask.Content(json.optInt("themeId"), json.optLong("taskID"),
                    json.optInt("duration"), JsonUtils.fromJsonArray(json.optJSONArray("resources"), playDataCodec),
                    JsonUtils.fromJsonArray(json.optJSONArray("pageResources"), playDataCodec),
                    json.optString("intent"), json.optString("queryApi"));
        }

        public JSONObject encode(InteractiveTask.Content content) {
            JSONObject contents = null;
            try {
                contents = new JSONObject()
                        .put("themeId", content.themeId)
                        .put("taskID", content.taskId)
                        .put("duration", content.duration)
                        .put("resources", JsonUtils.listToJsonArray(content.resources, playDataCodec))
                        .put("pageResources", JsonUtils.listToJsonArray(content.pageResources, playDataCodec))
                        .put("intent", content.intent)
                        .put("queryApi", content.queryApi);

                return contents;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for JsNote. The stored keys keep the "mVoice" prefix in both directions, so renaming
     * either side breaks reading of cached data.
     */
    private static final JsonConverter voiceCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.JsNote) data);
        }

        @Override
        public InteractiveTask.JsNote fromJson(JSONObject json) {
            return new InteractiveTask.JsNote(json.optString("mVoiceSwitch"), json.optInt("mVoiceDelay"),
                    json.optString("mVoiceContent"));
        }

        public JSONObject encode(InteractiveTask.JsNote note) {
            JSONObject audiode = null;
            try {
                audiode = new JSONObject()
                        .put("mVoiceSwitch", note.voiceSwitch)
                        .put("mVoiceDelay", note.voiceDelay)
                        .put("mVoiceContent", note.voiceContent);

                return audiode;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for ResourceIndex. It is recursive: "resourceIndices" holds nested ResourceIndex
     * entries handled by this same codec, so a tree of any depth round-trips. "pages" goes through
     * TorralixTaskJson.sceneItemCodec.
     */
    private static final JsonConverter playDataCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.ResourceIndex) data);
        }

        @Override
        public InteractiveTask.ResourceIndex fromJson(JSONObject json) {
            // duration is read as a double with default 0 and narrowed to float. For example, a
            // stored 2.5 yields 2.5f, and a missing key yields 0f.
            return new InteractiveTask.ResourceIndex(json.optString("playForm"),
                    json.optInt("count"), json.optLong("screenId"),
                    JsonUtils.fromJsonArray(json.optJSONArray("resourceIndices"), playDataCodec),
                    json.optLong("resourceId"), json.optString("resourceType"), (float) json.optDouble("duration", 0),
                    (InteractiveTask.JsNote) JsonUtils.fromJsonObject(json.optJSONObject("jsNote"), voiceCodec),
                    (InteractiveTask.ResourceItem) JsonUtils.fromJsonObject(json.optJSONObject("appConfig"), appConfigCodec),
                    JsonUtils.fromJsonArray(json.optJSONArray("pages"), TorralixTaskJson.sceneItemCodec));
        }

        public JSONObject encode(InteractiveTask.ResourceIndex playData) {
            JSONObject playDatae = null;
            try {
                // The resourceItem field is stored under the key "appConfig", which fromJson reads
                // back through appConfigCodec. A NaN or infinite duration makes put throw, and
                // then the whole entry encodes as null.
                playDatae = new JSONObject()
                        .put("playForm", playData.playForm)
                        .put("count", playData.count)
                        .put("screenId", playData.screenId)
                        .put("resourceIndices", JsonUtils.listToJsonArray(playData.resourceIndices, playDataCodec))
                        .put("resourceId", playData.resourceId)
                        .put("resourceType", playData.resourceType)
                        .put("duration", playData.duration)
                        .put("jsNote", JsonUtils.toJsonObject(playData.jsNote, voiceCodec))
                        .put("appConfig", JsonUtils.toJsonObject(playData.resourceItem, appConfigCodec))
                        .put("pages", JsonUtils.listToJsonArray(playData.pages, TorralixTaskJson.sceneItemCodec));

                return playDatae;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    //应用资源
    private static final JsonConverter appConfigCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.ResourceItem) data);
        }

        @Override
        public InteractiveTask.ResourceItem fromJson(JSONObject json) {
            // "packageName" and "componentName" are passed to the constructor in that order.
            // "intentItems" is decoded with intentItemCodec.
            return new InteractiveTask.ResourceItem(json.optString("packageName"), json.optString("componentName"),
                    JsonUtils.fromJsonArray(json.optJSONArray("intentItems"), intentItemCodec));
        }

        // Writes the type field under "packageName" and the url field under "componentName".
        // Unlike most codecs here, the catch returns null without printing anything.
        public JSONObject encode(InteractiveTask.ResourceItem resourceItem) {
            JSONObject appConfig = null;
            try {
                appConfig = new JSONObject()
                        .put("packageName", resourceItem.type)
                        .put("componentName", resourceItem.url)
                        .put("intentItems", JsonUtils.listToJsonArray(resourceItem.items, intentItemCodec));

                return appConfig;
            } catch (JSONException e) {
                return null;
            }
        }
    };
    /**
     * Codec for IntentItem: a plain key/value pair stored as "intentKey" and "intentValue".
     */
    private static final JsonConverter intentItemCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.IntentItem) data);
        }

        @Override
        public InteractiveTask.IntentItem fromJson(JSONObject json) {
            return new InteractiveTask.IntentItem(json.optString("intentKey"),
                    json.optString("intentValue"));
        }

        public JSONObject encode(InteractiveTask.IntentItem intentItem) {
            JSONObject appConfig = null;
            try {
                appConfig = new JSONObject()
                        .put("intentKey", intentItem.intentKey)
                        .put("intentValue", intentItem.intentValue);

                return appConfig;
            } catch (JSONException e) {
                return null;
            }
        }
    };

    /**
     * Codec for MTrigger. It copies the free-form "params" object into a HashMap of strings and
     * recurses through "list" for nested triggers.
     */
    private static final JsonConverter triggerCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.MTrigger) data);
        }

        @Override
        public InteractiveTask.MTrigger fromJson(JSONObject json) {
            // When "params" is absent, paramMapObj stays null rather than empty. This matches
            // encode, where null params produce a null value that JSONObject.put drops.
            JSONObject paramJsonObj = json.optJSONObject("params");
            HashMap<String, String> paramMapObj = null;
            if (null != paramJsonObj) {
                Iterator<String> iterator = paramJsonObj.keys();
                paramMapObj = new HashMap<>();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // optString converts non-string values to text. For example, {"limit":3}
                    // becomes the entry "limit" to "3", so types inside params are not preserved.
                    String value = paramJsonObj.optString(key);
                    if (value == null) {
                        continue;
                    }
                    paramMapObj.put(key, value);
                }
            }

            // "list" holds nested triggers, decoded recursively with this codec. The key "prority"
            // must keep this spelling, since encode writes the same one. "ralsavel" and
            // "activityid" carry sourceUri and sourceId.
            return new InteractiveTask.MTrigger(json.optString("type"), json.optString("name"), paramMapObj,
                    JsonUtils.fromJsonArray(json.optJSONArray("list"), triggerCodec), json.optString("mode"),
                    json.optLong("screenID"), json.optString("deviceType"), json.optInt("prority"),
                    json.optString("theme_target_type"), json.optString("ralsavel"),
                    json.optString("activityid"));
        }

        // Mirrors fromJson key for key. The same "prority" spelling is used, and "ralsavel" and
        // "activityid" are fed from sourceUri and sourceId.
        public JSONObject encode(InteractiveTask.MTrigger trigger) {
            JSONObject mTrigger = null;

            try {
                JSONObject paramsObj = null;
                if (null != trigger.params) {
                    paramsObj = new JSONObject();
                    // params must be a HashMap here. Any other Map type makes this cast throw
                    // ClassCastException, which the JSONException catch does not handle. Null
                    // values are skipped, so they vanish on a round trip.
                    for (Map.Entry<String, String> entry : ((HashMap<String, String>) trigger.params).entrySet()) {
                        String value = entry.getValue();
                        if (value == null) {
                            continue;
                        }
                        paramsObj.put(entry.getKey(), value);
                    }
                }
                mTrigger = new JSONObject()
                        .put("type", trigger.type)
                        .put("name", trigger.name)
                        .put("params", paramsObj)
                        .put("list", JsonUtils.listToJsonArray(trigger.list, triggerCodec))
                        .put("mode", trigger.mode)
                        .put("screenID", trigger.screenId)
                        .put("deviceType", trigger.deviceType)
                        .put("prority", trigger.priority)
                        .put("theme_target_type", trigger.themeTargetType)
                        .put("ralsavel", trigger.sourceUri)
                        .put("activityid", trigger.sourceId);

                return mTrigger;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for ContextData. As in resourceCodec, the task id uses the key "taskID" with a capital
     * D in both directions.
     */
    private static final JsonConverter contextCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.ContextData) data);
        }

        @Override
        public InteractiveTask.ContextData fromJson(JSONObject json) {
            return new InteractiveTask.ContextData(json.optString("playType"), json.optInt("contextType"),
                    json.optInt("csValue"), json.optLong("taskID"));
        }

        public JSONObject encode(InteractiveTask.ContextData contextData) {
            JSONObject triggerData = null;
            try {
                triggerData = new JSONObject()
                        .put("playType", contextData.playType)
                        .put("contextType", contextData.contextType)
                        .put("csValue", contextData.csValue)
                        .put("taskID", contextData.taskId);

                return triggerData;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };
    /**
     * Codec for TriggerData. It holds one optional sub-trigger of each kind (face, IM, click,
     * label), each delegated to its own codec. Null sub-triggers are dropped from the JSON by put
     * and read back as absent objects.
     */
    private static final JsonConverter sceneTriggerCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.TriggerData) data);
        }

        @Override
        public InteractiveTask.TriggerData fromJson(JSONObject json) {
            return new InteractiveTask.TriggerData(json.optLong("screenId"), json.optString("triggerCond"),
                    (InteractiveTask.FaceTrigger) JsonUtils.fromJsonObject(json.optJSONObject("faceTrigger"), personCodec),
                    (InteractiveTask.ImTrigger) JsonUtils.fromJsonObject(json.optJSONObject("imTrigger"), commandCodec),
                    (InteractiveTask.ClickTrigger) JsonUtils.fromJsonObject(json.optJSONObject("clickTrigger"), clickCodec),
                    (InteractiveTask.LabelTrigger) JsonUtils.fromJsonObject(json.optJSONObject("labelTrigger"), labelCodec),
                    json.optString("lastTaskPlayState"), json.optInt("delayTime"));
        }

        public JSONObject encode(InteractiveTask.TriggerData triggerData) {
            JSONObject triggerDatae = null;
            try {
                triggerDatae = new JSONObject()
                        .put("screenId", triggerData.screenId)
                        .put("triggerCond", triggerData.triggerCond)
                        .put("faceTrigger", JsonUtils.toJsonObject(triggerData.faceTrigger, personCodec))
                        .put("imTrigger", JsonUtils.toJsonObject(triggerData.imTrigger, commandCodec))
                        .put("clickTrigger", JsonUtils.toJsonObject(triggerData.clickTrigger, clickCodec))
                        .put("labelTrigger", JsonUtils.toJsonObject(triggerData.labelTrigger, labelCodec))
                        .put("lastTaskPlayState", triggerData.lastTaskPlayState)
                        .put("delayTime", triggerData.delayTime);
                return triggerDatae;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for FaceTrigger. isVip uses optBoolean, so a missing key reads as false.
     * userTokenArray is stored as a single string, not a JSON array.
     */
    private static final JsonConverter personCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.FaceTrigger) data);
        }

        @Override
        public InteractiveTask.FaceTrigger fromJson(JSONObject json) {
            return new InteractiveTask.FaceTrigger(json.optString("personFlg"), json.optString("gender"),
                    json.optBoolean("isVip"), json.optString("ageRange"), json.optString("userTokenArray"));
        }

        public JSONObject encode(InteractiveTask.FaceTrigger faceTrigger) {
            JSONObject faceTriggere = null;
            try {
                faceTriggere = new JSONObject()
                        .put("personFlg", faceTrigger.personFlg)
                        .put("gender", faceTrigger.gender)
                        .put("isVip", faceTrigger.isVip)
                        .put("ageRange", faceTrigger.ageRange)
                        .put("userTokenArray", faceTrigger.userTokenArray);
                return faceTriggere;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for ImTrigger. "params" here is a plain string, unlike the params object in
     * triggerCodec.
     */
    private static final JsonConverter commandCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.ImTrigger) data);
        }

        @Override
        public InteractiveTask.ImTrigger fromJson(JSONObject json) {
            return new InteractiveTask.ImTrigger(json.optString("cmd"), json.optString("params"));
        }

        public JSONObject encode(InteractiveTask.ImTrigger imTrigger) {
            JSONObject imTriggere = null;
            try {
                imTriggere = new JSONObject()
                        .put("cmd", imTrigger.cmd)
                        .put("params", imTrigger.params);
                return imTriggere;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for ClickTrigger: state, linkID, clickLabel and time. Missing ints read as 0.
     */
    private static final JsonConverter clickCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.ClickTrigger) data);
        }

        @Override
        public InteractiveTask.ClickTrigger fromJson(JSONObject json) {
            return new InteractiveTask.ClickTrigger(json.optString("state"), json.optInt("linkID"),
                    json.optString("clickLabel"), json.optInt("time"));
        }

        public JSONObject encode(InteractiveTask.ClickTrigger clickTrigger) {
            JSONObject clickTriggere = null;
            try {
                clickTriggere = new JSONObject()
                        .put("state", clickTrigger.state)
                        .put("linkID", clickTrigger.linkId)
                        .put("clickLabel", clickTrigger.clickLabel)
                        .put("time", clickTrigger.time);
                return clickTriggere;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for LabelTrigger: two strings, "labelKey" and "labelType".
     */
    private static final JsonConverter labelCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.LabelTrigger) data);
        }

        @Override
        public InteractiveTask.LabelTrigger fromJson(JSONObject json) {
            return new InteractiveTask.LabelTrigger(json.optString("labelKey"), json.optString("labelType"));
        }

        public JSONObject encode(InteractiveTask.LabelTrigger labelTrigger) {
            JSONObject labelTriggere = null;
            try {
                labelTriggere = new JSONObject()
                        .put("labelKey", labelTrigger.labelKey)
                        .put("labelType", labelTrigger.labelType);
                return labelTriggere;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for ActionData. The in and out animation lists use snake_case keys. It carries both a
     * single "contentData" and a "contentDatas" list, and both go through contentDataCodec.
     */
    private static final JsonConverter actionCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.ActionData) data);
        }

        @Override
        public InteractiveTask.ActionData fromJson(JSONObject json) {
            return new InteractiveTask.ActionData(json.optString("intent"),
                    JsonUtils.fromJsonArray(json.optJSONArray("in_animate"), animationCodec),
                    JsonUtils.fromJsonArray(json.optJSONArray("out_animate"), animationCodec),
                    (InteractiveTask.ContentData) JsonUtils.fromJsonObject(json.optJSONObject("contentData"), contentDataCodec),
                    JsonUtils.fromJsonArray(json.optJSONArray("contentDatas"), contentDataCodec));
        }

        public JSONObject encode(InteractiveTask.ActionData trigger) {
            JSONObject actionData = null;
            try {
                actionData = new JSONObject()
                        .put("intent", trigger.intent)
                        .put("in_animate", JsonUtils.listToJsonArray(trigger.inAnimate, animationCodec))
                        .put("out_animate", JsonUtils.listToJsonArray(trigger.outAnimate, animationCodec))
                        .put("contentData", JsonUtils.toJsonObject(trigger.contentData, contentDataCodec))
                        .put("contentDatas", JsonUtils.listToJsonArray(trigger.contentDatas, contentDataCodec));
                return actionData;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    private static final JsonConverter contentDataCodec = new JsonConverter() {

        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.ContentData) data);
        }

        @Override
        public InteractiveTask.ContentData fromJson(JSONObject json) {
            // themeId alone defaults to -1 when missing, while every other number here defaults to
            // 0. A cached entry without a theme therefore decodes with themeId -1, not 0.
            // "playOder" is the key in both directions.
            return new InteractiveTask.ContentData(json.optString("playType"), json.optString("playOder"),
                    json.optInt("playRandomCount"), json.optString("queryApiMethod"),
                    json.optInt("playTime"), json.optInt("themeId", -1),
                    json.optLong("screenId"), json.optLong("taskId"),
                    json.optLong("nextTaskId"), json.optLong("sectionId"),
                    JsonUtils.fromJsonArray(json.optJSONArray("resourceDatas"), sectionCodec),
                    json.optString("intent"));
        }

        public JSONObject encode(InteractiveTask.ContentData contentData) {
            JSONObject contents = null;
            try {
                contents = new JSONObject()
                        .put("playType", contentData.playType)
                        .put("playOder", contentData.playOrder)
                        .put("playRandomCount", contentData.playRandomCount)
                        .put("queryApiMethod", contentData.queryApiMethod)
                        .put("playTime", contentData.playTime)
                        .put("themeId", contentData.themeId)
                        .put("screenId", contentData.screenId)
                        .put("taskId", contentData.taskId)
                        .put("nextTaskId", contentData.nextTaskId)
                        .put("sectionId", contentData.sectionId)
                        .put("resourceDatas", JsonUtils.listToJsonArray(contentData.resourceDatas, sectionCodec))
                        .put("intent", contentData.intent);

                return contents;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for InteractiveContents.SingleContent. "section" is delegated to
     * PlayItemCodec.playItemSerializer, so the section's stored form is defined by that codec.
     */
    private static final JsonConverter sectionCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveContents.SingleContent) data);
        }

        @Override
        public InteractiveContents.SingleContent fromJson(JSONObject json) {
            return new InteractiveContents.SingleContent(json.optInt("type"),
                    json.optLong("sectionId"),
                    json.optString("sectionType"),
                    json.optInt("duration"),
                    json.optString("etag"),
                    (InteractiveContents.AlphaVideoData) JsonUtils.fromJsonObject(json.optJSONObject("alphaVideoData"), alphaVideoCodec),
                    (Section) JsonUtils.fromJsonObject(json.optJSONObject("section"), PlayItemCodec.playItemSerializer),
                    (InteractiveContents.ProData) JsonUtils.fromJsonObject(json.optJSONObject("proData"), proDataCodec),
                    json.optString("playForm"));
        }

        public JSONObject encode(InteractiveContents.SingleContent singleContent) {
            JSONObject sectione = null;
            try {
                sectione = new JSONObject()
                        .put("type", singleContent.type)
                        .put("sectionId", singleContent.sectionId)
                        .put("sectionType", singleContent.sectionType)
                        .put("duration", singleContent.duration)
                        .put("etag", singleContent.etag)
                        .put("alphaVideoData", JsonUtils.toJsonObject(singleContent.alphaVideoData, alphaVideoCodec))
                        .put("section", JsonUtils.toJsonObject(singleContent.section, PlayItemCodec.playItemSerializer))
                        .put("proData", JsonUtils.toJsonObject(singleContent.proData, proDataCodec))
                        .put("playForm", singleContent.playForm);
                return sectione;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Public codec for AlphaVideoData. csBgColor is stored as an int, exactly as held in the
     * object.
     */
    public static final JsonConverter alphaVideoCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveContents.AlphaVideoData) data);
        }

        @Override
        public InteractiveContents.AlphaVideoData fromJson(JSONObject json) {
            return new InteractiveContents.AlphaVideoData(json.optInt("csID"),
                    json.optString("csKey"),
                    json.optString("csUrl"),
                    json.optInt("csBgColor"));
        }

        public JSONObject encode(InteractiveContents.AlphaVideoData alphaVideoData) {
            JSONObject comide = null;
            try {
                comide = new JSONObject()
                        .put("csID", alphaVideoData.csId)
                        .put("csKey", alphaVideoData.csKey)
                        .put("csUrl", alphaVideoData.csUrl)
                        .put("csBgColor", alphaVideoData.csBgColor);
                return comide;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Public codec for ProData. It holds product text fields and URLs plus a "thumbData" list
     * encoded with thumbCodec.
     */
    public static final JsonConverter proDataCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveContents.ProData) data);
        }

        @Override
        public InteractiveContents.ProData fromJson(JSONObject json) {
            return new InteractiveContents.ProData(json.optString("proMainUrl"),
                    json.optLong("proId"),
                    json.optString("proEnName"),
                    json.optString("proName"),
                    json.optString("proDesc"),
                    json.optString("proShortDesc"),
                    json.optString("proDetailUrl"),
                    JsonUtils.fromJsonArray(json.optJSONArray("thumbData"), thumbCodec));
        }

        public JSONObject encode(InteractiveContents.ProData proData) {
            JSONObject proDatae = null;
            try {
                proDatae = new JSONObject()
                        .put("proMainUrl", proData.proMainUrl)
                        .put("proId", proData.proId)
                        .put("proEnName", proData.proEnName)
                        .put("proName", proData.proName)
                        .put("proDesc", proData.proDesc)
                        .put("proShortDesc", proData.proShortDesc)
                        .put("proDetailUrl", proData.proDetailUrl)
                        .put("thumbData", JsonUtils.listToJsonArray(proData.thumbData, thumbCodec));
                return proDatae;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for Thumb: two URL strings, "artworkProUrl" and "thumbProUrl".
     */
    private static final JsonConverter thumbCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveContents.Thumb) data);
        }

        @Override
        public InteractiveContents.Thumb fromJson(JSONObject json) {
            return new InteractiveContents.Thumb(
                    json.optString("artworkProUrl"),
                    json.optString("thumbProUrl"));
        }

        public JSONObject encode(InteractiveContents.Thumb thumb) {
            JSONObject thumbe = null;
            try {
                thumbe = new JSONObject()
                        .put("artworkProUrl", thumb.artworkProUrl)
                        .put("thumbProUrl", thumb.thumbProUrl);
                return thumbe;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    /**
     * Codec for AnimationData, used for both the in_animate and out_animate lists of actionCodec.
     */
    private static final JsonConverter animationCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((InteractiveTask.AnimationData) data);
        }

        @Override
        public InteractiveTask.AnimationData fromJson(JSONObject json) {
            return new InteractiveTask.AnimationData(json.optLong("screenId"), json.optString("animationType"),
                    json.optInt("sOffset"), json.optInt("duration"), json.optString("orientationType"));
        }

        public JSONObject encode(InteractiveTask.AnimationData animationData) {
            JSONObject triggerData = null;
            try {
                triggerData = new JSONObject()
                        .put("screenId", animationData.screenId)
                        .put("animationType", animationData.animationType)
                        .put("sOffset", animationData.sOffset)
                        .put("duration", animationData.duration)
                        .put("orientationType", animationData.orientationType);

                return triggerData;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    };

    // Hands the task loaded from storage in init() back to onInitFinished
    private static final AsyncCallback initTaskCallback = new AsyncCallback(TaskDataHelper.class, "didGotInitTask") {
        @Override
        public Object invoke(Object holder, EventArgs args) {
            // args is cast to ErrorArgs. Its data is the RecommendTasks loaded in init(), which
            // may be null, and its error is the Throwable caught there, or null on success.
            return handleResult((TaskDataHelper) holder, (ErrorArgs) args);
        }

        public Void handleResult(TaskDataHelper item, ErrorArgs args) {
            item.onInitFinished((RecommendTasks) args.data, (Throwable) args.error);
            return null;
        }
    };

    /**
     * Runs on the main queue after init()'s IO work. The released check means stop() before the
     * load finishes leaves nothing registered. A load error is rethrown on the main queue, and in
     * that case markInited is never reached.
     */
    private void onInitFinished(RecommendTasks playTask, Throwable e) {
        if (released) {
            return;
        }

        if (e != null) {
            throw new RuntimeException(e);
        }

        // The listeners are registered before the first check. A screen, dispatch or IM event
        // arriving after this point can start a request.
        player.addScreenInfoListener(screenListener);
        dispatchManager.addListener(dispatchListener);
        ImClient.getInstance().addListener(imListener);

        Logger2.debugFormat("recommend", "%s[%d]~ init finish", "TaskDataHelper", screenId);

        // Publishes the cached tasks first, even when null. Setting needRecheckApi then makes
        // checkIfNeed fetch from the server if the screen is bound and the version test allows it.
        notifyTaskChanged(playTask);
        needRecheckApi = true;
        checkIfNeed();

        // Called last, so the cached tasks have already been published when this runs.
        markInited();
    }

    /**
     * Set only by stop() and never set back to false in this class. Once set, a late
     * onInitFinished returns immediately.
     */
    private boolean released;
    private final ScreenManager player = ScreenManager.getInstance();
    private final ScreenManager.ScreenInfoListener screenListener = info -> {
        onScreenInfoChanged(info);
    };
    private final DispatchService dispatchManager = DispatchService.getInstance();

    /**
     * The latest published task set. It is null until onInitFinished publishes the cache, and
     * stays null if nothing was cached. checkIfNeed compares its version with the server's.
     */
    private RecommendTasks playTask;

    /**
     * Wraps taskCodec so the whole RecommendTasks is stored and read back under one key.
     */
    private final HistoryStore.HistoryCodec storageCodec = new HistoryStore.HistoryCodec(taskCodec);

    /**
     * Reads the "get_interactive_scene_by_assist" entry. For example, with held tasks at version
     * 5, a server version of 7 sets the recheck flag and checks. A server version of 5 or less
     * does nothing. A missing or zero entry only reruns checkIfNeed, which requests only if a
     * recheck is already pending.
     */
    private void onDispatchVersionChanged(DispatchVersion version) {
        Logger2.debugFormat("recommend", "%s[%d]~ DispatchListener onVersionChanged() version :  %s", "TaskDataHelper", screenId, version);
        if (version == null) {
            return;
        }

        DispatchVersion.Version versionObj = version.get("get_interactive_scene_by_assist");
        long taskVersion = versionObj != null ? versionObj.version : 0;
        if (taskVersion > 0) {
            if (playTask == null || playTask.version < taskVersion) {
                needRecheckApi = true;
                checkIfNeed();
            }
        } else {
            checkIfNeed();
        }
    }

    /**
     * Routes both kinds of version change into onDispatchVersionChanged. Sub-screen versions count
     * only for this helper's screenId, and the global version counts only when this helper serves
     * the main screen.
     */
    private final DispatchListener dispatchListener = new DispatchListenerAdapter() {
        @Override
        public void onSubVersionChanged(long screenId, DispatchVersion version) {
            if (TaskDataHelper.this.screenId != screenId) {
                return;
            }

            onDispatchVersionChanged(version);
        }

        @Override
        public void onVersionChanged(DispatchVersion version) {
            if (!ScreenSubsystemRegistry.isMainScreen(screenId)) {
                return;
            }
            onDispatchVersionChanged(version);
        }
    };

    /**
     * The request in flight, or null. While it is set, checkIfNeed starts no other request.
     */
    private Task apiTask;

    /**
     * apiTask is cleared first, so the checkIfNeed call below can start a follow-up request. This
     * happens when a trigger set needRecheckApi while the request was running. On error the flag
     * stays false, so the next fetch waits for a new trigger.
     */
    private void onRequestFinished(RecommendTasks playTask, NetCoreException e) {
        Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed callback e:%s , PlayTask : %s ", "TaskDataHelper", screenId, e, playTask);
        apiTask = null;
        if (e != null) {
            return;
        }

        // This runs before this.playTask is replaced, so any version comparison it makes still
        // sees the previous tasks.
        checkIfNeed();

        // A result equal to the held tasks is neither stored nor republished, so listeners hear
        // about real changes only.
        if (this.playTask != null && this.playTask.equals(playTask)) {
            return;
        }

        this.playTask = playTask;
        // The new tasks are cached under "recommend_tasks", the key init() reads at the next
        // start.
        storage.put("recommend_tasks", storageCodec, playTask, null);
        notifyTaskChanged(playTask);
    }

    /**
     * IM control messages with cmd "change_interactive_task" force a server recheck. Messages that
     * parseControlMsg rejects (null) are ignored.
     */
    private final MessageListener imListener = new MessageListener() {
        @Override
        public void onNewMsg(String from, String body) {
            JSONObject control = ImClient.parseControlMsg(body);
            if (control == null) {
                return;
            }

            String cmd = control.optString("cmd");
            if (("change_interactive_task").equals(cmd)) {
                Logger2.debugFormat("recommend", "%s~ newImMessage task update", "TaskDataHelper");
                needRecheckApi = true;
                checkIfNeed();
            }
        }

        @Override
        public void onStateChanged(int state) {
            // Only state 5 forces a recheck. Other connection states are ignored.
            if (state == 5) {
                needRecheckApi = true;
                checkIfNeed();
            }
        }
    };

    /**
     * Raw list of TaskListener objects, notified in registration order. Adding or removing a
     * listener from inside onChanged would break the ArrayList iterator with
     * ConcurrentModificationException.
     */
    private final List listeners = new ArrayList();
    /**
     * Set by init, IM commands, IM state 5 and newer dispatch versions. It is cleared only when
     * checkIfNeed actually issues a request.
     */
    private boolean needRecheckApi;

    /**
     * Only reruns the gate. Losing the binding cancels any request, and regaining it lets a
     * pending recheck go out.
     */
    private void onScreenInfoChanged(PlayerScreenInfo info) {
        checkIfNeed();
    }

    /**
     * Stores the tasks, then calls the subclass hook, then each listener. Null is passed through
     * unchanged.
     */
    private void notifyTaskChanged(RecommendTasks playTask) {
        this.playTask = playTask;
        Logger2.debugFormat("recommend", "%s[%d]~ taskChanged:%s", "TaskDataHelper", screenId, playTask);
        onTaskChanged(playTask);

        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
            TaskListener listener = (TaskListener) iterator.next();
            listener.onChanged(playTask);
        }
    }

    /**
     * Single entry point for server fetches, and every trigger ends here.
     */
    private void checkIfNeed() {
        Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed mApiTask:%s , mNeedRecheckApi : %s", "TaskDataHelper", screenId, apiTask, needRecheckApi);

        PlayerScreenInfo info = player.getScreenInfo();
        // An unbound screen or a non-positive server id cancels any request in flight.
        // needRecheckApi is left untouched, so the fetch goes out once the screen is bound again.
        if (info == null || !info.serverInfo.bind || info.serverInfo.id <= 0) {
            if (apiTask != null) {
                apiTask.cancel();
            }
            apiTask = null;
            return;
        }

        if (apiTask != null || !needRecheckApi) {
            return;
        }

        DispatchVersion version;
        // The main screen reads the global dispatch version. Any other screen reads its own
        // sub-version. With no version yet, nothing is requested.
        if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            version = dispatchManager.getVersion();
        } else {
            version = dispatchManager.getSubVersion(screenId);
        }

        if (version == null) {
            return;
        }

        DispatchVersion.Version local = version.get("get_interactive_scene_by_assist");
        Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed version:%s", "TaskDataHelper", screenId, local);
        if (playTask != null) {
            Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed mPlayTask.version :  " + playTask.version, "TaskDataHelper", screenId);
        } else {
            Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed mPlayTask is null  ", "TaskDataHelper", screenId);
        }

        // Skips only when the held tasks reach a nonzero server version. For example, held 7 and
        // server 7 returns here. Server 0, a missing entry, or no held tasks all go on to request.
        if (playTask != null && local != null && local.version != 0 && playTask.version >= local.version) {
            return;
        }

        Logger2.debugFormat("recommend", "%s[%d]~ checkIfNeed  end : %s", "TaskDataHelper", screenId, "end");
        // A screenId of 0, as set by the no-arg constructor, is replaced by the player's current
        // screen id for the request.
        long requestScreenId = screenId == 0 ? player.getScreenId() : screenId;
        InteractiveSceneRequest api = new InteractiveSceneRequest(requestScreenId);
        // The lambda's playTask is the request result and shadows the field. onRequestFinished
        // decides whether to adopt it.
        apiTask = api.makeRequest((playTask, e) -> {
            onRequestFinished(playTask, e);
        });
        // Cleared only after the request is created. An early return above leaves the flag set for
        // a later trigger.
        needRecheckApi = false;
    }

    /**
     * Called on every publish before the listeners, including the cached publish from
     * onInitFinished. playItem may be null.
     */
    abstract protected void onTaskChanged(RecommendTasks playItem);

    public interface TaskListener {
        void onChanged(RecommendTasks castPlayItem);
    }

    /**
     * Uses screen id 0, which checkIfNeed maps to the player's current screen id at request time.
     */
    public TaskDataHelper() {
        this(0L);
    }

    public void addTaskListener(TaskListener listener) {
        listeners.add(listener);
    }

    public RecommendTasks getPlayTask() {
        return playTask;
    }

    public void removeTaskListener(TaskListener listener) {
        listeners.remove(listener);
    }

    private final HistoryStore storage;
    private final long screenId;

    /**
     * The store is the per-screen cache from ScreenSubsystemRegistry for this id. The cached tasks
     * are read from it and written to it.
     */
    public TaskDataHelper(long id) {
        screenId = id;
        storage = ScreenSubsystemRegistry.getInstance().getScreenCache(id);
    }

    @Override
    protected void init() {
        // Storage is read on the IO queue. The result, or the failure, is always posted back
        // through initTaskCallback to the main queue, where onInitFinished touches the shared
        // state.
        AppContext.getIoQueue().post(new Task() {
            @Override
            public void run() {
                try {
                    // When the stored marker is missing or differs from "new_interactive_task",
                    // the cached tasks are blanked and the marker is written. Data in an older
                    // format is then never decoded with these codecs.
                    if (!("new_interactive_task").equals(storage.getString("recommend_tasks_version"))) {
                        Logger2.error("TaskDataHelper", "Player version is too old[the task not support], clear all normal data");
                        storage.putString("recommend_tasks", "");
                        storage.putString("recommend_tasks_version", "new_interactive_task");
                    }

                    RecommendTasks local = (RecommendTasks) storage.getObject("recommend_tasks", storageCodec);
                    AppContext.getMainQueue().post(TaskFactory.create(initTaskCallback, TaskDataHelper.this, local, null));
                } catch (Throwable e) {
                    // Any failure is handed on with null data. onInitFinished rethrows it on the
                    // main queue.
                    AppContext.getMainQueue().post(TaskFactory.create(initTaskCallback, TaskDataHelper.this, null, e));
                }
            }
        });
    }

    public void start() {
        ScreenManager player = ScreenManager.getInstance();
        // init() is not called directly here. The helper is handed to AppBase.initAfter together
        // with ScreenManager.
        initAfter(player);
    }

    /**
     * Removes the listeners onInitFinished added and cancels a request in flight. An init load
     * that returns after this registers nothing.
     */
    public void stop() {
        // Set before the listeners are removed, so an init result still queued on the main queue
        // finds released and stops.
        released = true;
        player.removeScreenInfoListener(screenListener);
        dispatchManager.removeListener(dispatchListener);
        ImClient.getInstance().removeListener(imListener);
        // Cancelling drops any pending result. playTask and the registered TaskListeners are kept
        // as they are.
        if (apiTask != null) {
            apiTask.cancel();
        }
        apiTask = null;
    }

}
