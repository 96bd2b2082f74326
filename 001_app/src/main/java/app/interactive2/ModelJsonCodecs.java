/*
 * Converts the JSON of a versioned recommend task list into InteractiveTask and
 * InteractiveContents model objects. parseVersionedTasks is the entry point: it reads task_list
 * with the scene converter, which hands each nested object or array to further converters through
 * JsonUtils.fromJsonObject and fromJsonArray, down to triggers, contexts, actions, contents and
 * resources. The converters are static singletons with no fields of their own, shared by every
 * caller, and two of them (the MTrigger and resource index converters) call themselves for nested
 * list arrays. Missing keys fall back to the org.json opt defaults of empty string or 0, with
 * explicit fallbacks noted where they occur.
 */
package app.interactive2;

import android.text.TextUtils;

import api.mockscreen.MockScreenTaskRequest;

import app.core.Logger2;

import app.cover2.Section;

import app.interactive.InteractiveContents;

import app.interactive.InteractiveTask;

import app.json.JsonConverter;

import app.json.JsonUtils;

import app.recommend2.RecommendTasks;

import app.schedule.DsScheduleRequest;

import com.dorsazo.player.base.app.ScreenManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the converters as static fields and exposes most of them through package-private getters;
 * each converter looks the others up through those getters inside fromJson, at parse time, so the
 * order the fields are declared in does not matter.
 */
public abstract class ModelJsonCodecs {

    /**
     * Builds an InteractiveTask.MTrigger from one object; the list array is parsed with this same
     * converter, so MTrigger objects nest as deep as the JSON does.
     */
    private static final JsonConverter groupCodec = new JsonConverter<InteractiveTask.MTrigger>() {
        @Override
        public JSONObject toJson(InteractiveTask.MTrigger mTrigger) {
            return null;
        }

        @Override
        public InteractiveTask.MTrigger fromJson(JSONObject data) {
            // Every key outside the fixed set below is kept as a string in scData.
            // theme_target_type, ralsavel and activityid are not in that set, so they land in
            // scData and are also passed as separate arguments.
            HashMap<String, Object> scData = new HashMap<>();
            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Key names here must match the JSON exactly, including prority; a key added to
                // this fixed set also disappears from scData.
                if (!"type".equals(key) && !"name".equals(key) && !"mode".equals(key)
                        && !"list".equals(key) && !"screen_id".equals(key) && !"device_type".equals(key)
                        && !"prority".equals(key)) {
                    // optString turns numbers, booleans and nested objects into their string form,
                    // so every scData value is a String.
                    scData.put(key, data.optString(key));
                }
            }
            // Missing type, name, mode, device_type and the three trailing strings become empty
            // strings, while missing screen_id and prority become 0.
            return new InteractiveTask.MTrigger(data.optString("type"),
                    data.optString("name"),
                    scData,
                    JsonUtils.fromJsonArray(data.optJSONArray("list"),getGroupCodec()),
                    data.optString("mode"),
                    data.optLong("screen_id"),
                    data.optString("device_type"),
                    data.optInt("prority"),
                    data.optString("theme_target_type"),
                    data.optString("ralsavel"),
                    data.optString("activityid")
            );
        }
    };

    /**
     * Builds one InteractiveTask, the element type of task_list.
     */
    private static final JsonConverter sceneCodec = new JsonConverter<InteractiveTask>() {
        @Override
        public JSONObject toJson(InteractiveTask itemData) {
            return null;
        }

        @Override
        public InteractiveTask fromJson(JSONObject data) {
            int playLevel = data.optInt("play_level");
            JSONArray ctArr = data.optJSONArray("context");
            JSONObject msNew = data.optJSONObject("trigger_new");
            JSONObject msOld = data.optJSONObject("action_new");
            JSONArray trArr = data.optJSONArray("trigger");
            JSONObject actObj = data.optJSONObject("action");
            // Returns null instead of a task when context is missing, when neither trigger_new nor
            // trigger exists, or when neither action nor action_new exists; for example
            // {context:[], trigger:[], action_new:{}} passes while {context:[], trigger:[]} is
            // rejected.
            if (ctArr == null || ((msNew == null) && (trArr == null)) || ((actObj == null)
                    && (msOld == null))) {
                return null;
            }
            // Only one of each pair has to be present, so the other trigger or action argument may
            // come from an absent key; trigger_new goes to the MTrigger converter and action_new,
            // held in msOld, goes to the notes converter.
            return new InteractiveTask(playLevel,
                    JsonUtils.fromJsonArray(ctArr, getScheduleCodec()),
                    JsonUtils.fromJsonArray(trArr, getTriggerCodec()),
                    (InteractiveTask.MTrigger) JsonUtils.fromJsonObject(msNew, getGroupCodec()),
                    (InteractiveTask.ActionData) JsonUtils.fromJsonObject(actObj, getActionCodec()),
                    (InteractiveTask.NewActionData) JsonUtils.fromJsonObject(msOld, getNotesCodec()));
        }
    };

    static JsonConverter getSceneCodec() {
        return sceneCodec;
    }

   static JsonConverter getGroupCodec() {
        return groupCodec;
    }

    private static final JsonConverter triggerCodec = new JsonConverter<InteractiveTask.TriggerData>() {
        @Override
        public JSONObject toJson(InteractiveTask.TriggerData itemData) {
            return null;
        }

        @Override
        public InteractiveTask.TriggerData fromJson(JSONObject data) {
            JSONObject faceAc = data.optJSONObject("face_args");
            JSONObject imAc = data.optJSONObject("im_args");
            JSONObject linkAc = data.optJSONObject("click_args");
            int duration = data.optInt("duration");
            // A non-zero top-level duration wins; otherwise face_args.duration is used, so
            // {duration:0, face_args:{duration:5}} gives 5, and with no face_args it stays 0.
            if ((duration == 0) && (faceAc != null)) {
                duration = faceAc.optInt("duration");
            }

            String isOver = data.optString("is_over");
            // is_over follows the same rule: an empty or missing top-level value is replaced by
            // face_args.is_over.
            if ((TextUtils.isEmpty(isOver)) && (faceAc != null)) {
                isOver = faceAc.optString("is_over");
            }

            // A missing, zero or negative screen_id is replaced by the id the ScreenManager
            // singleton reports at parse time, so the result depends on the device state when
            // parsing happens.
            long screenId = data.optLong("screen_id", 0l);
            if (screenId <= 0)
                screenId = ScreenManager.getInstance().getScreenId();
            // Any absent *_args object is handed to JsonUtils.fromJsonObject as null; the argument
            // order here must match the TriggerData constructor.
            return new InteractiveTask.TriggerData(
                    screenId,
                    data.optString("face_cond"),
                    (InteractiveTask.FaceTrigger) JsonUtils.fromJsonObject(faceAc, getFaceArgsCodec()),
                    (InteractiveTask.ImTrigger) JsonUtils.fromJsonObject(imAc, getImCodec()),
                    (InteractiveTask.ClickTrigger) JsonUtils.fromJsonObject(linkAc, getLinkCodec()),
                    (InteractiveTask.LabelTrigger) JsonUtils.fromJsonObject(data.optJSONObject("label_args"), getLabelCodec()),
                    isOver,
                    duration);
        }
    };

    static JsonConverter getTriggerCodec() {
        return triggerCodec;
    }

    /**
     * Reads click_args into a ClickTrigger; missing link_id and duration read as 0.
     */
    private static final JsonConverter linkCodec = new JsonConverter<InteractiveTask.ClickTrigger>() {
        @Override
        public JSONObject toJson(InteractiveTask.ClickTrigger nFaceTrigger) {
            return null;
        }

        @Override
        public InteractiveTask.ClickTrigger fromJson(JSONObject data) {
            return new InteractiveTask.ClickTrigger(
                    data.optString("state"),
                    data.optInt("link_id"),
                    data.optString("label"),
                    data.optInt("duration"));
        }
    };

   static JsonConverter getLinkCodec() {
        return linkCodec;
    }

    /**
     * params is read with optString, so an object or array there arrives as its JSON text.
     */
    private static final JsonConverter imCodec = new JsonConverter<InteractiveTask.ImTrigger>() {
        @Override
        public JSONObject toJson(InteractiveTask.ImTrigger trigger) {
            return null;
        }

        @Override
        public InteractiveTask.ImTrigger fromJson(JSONObject data) {
            return new InteractiveTask.ImTrigger(
                    data.optString("cmd"),
                    data.optString("params")
            );
        }
    };

    static JsonConverter getImCodec() {
        return imCodec;
    }

    /**
     * Reads label_args; both fields default to empty strings.
     */
    private static final JsonConverter labelCodec = new JsonConverter<InteractiveTask.LabelTrigger>() {
        @Override
        public JSONObject toJson(InteractiveTask.LabelTrigger mLabel) {
            return null;
        }

        @Override
        public InteractiveTask.LabelTrigger fromJson(JSONObject data) {
            return new InteractiveTask.LabelTrigger(data.optString("label_key"),data.optString("label_type"));
        }
    };

   static JsonConverter getLabelCodec() {
        return labelCodec;
    }

    private static final JsonConverter scheduleCodec = new JsonConverter<InteractiveTask.ContextData>() {
        @Override
        public JSONObject toJson(InteractiveTask.ContextData itemData) {
            return null;
        }

        @Override
        public InteractiveTask.ContextData fromJson(JSONObject data) {
            // sche_id takes precedence; only when it is missing, zero or negative is task_id used,
            // so {sche_id:0, task_id:42} yields 42.
            long taskId = data.optLong("sche_id");
            if (taskId <= 0)
                taskId = data.optLong("task_id");
            // Missing theme_id and cs_value read as 0 and play_type as an empty string.
            return new InteractiveTask.ContextData(
                    data.optString("play_type"),
                    data.optInt("theme_id"),
                    data.optInt("cs_value"),
                    taskId
            );
        }
    };

    static JsonConverter getScheduleCodec() {
        return scheduleCodec;
    }

    private static final JsonConverter faceArgsCodec = new JsonConverter<InteractiveTask.FaceTrigger>() {
        @Override
        public JSONObject toJson(InteractiveTask.FaceTrigger faceInfo) {
            return null;
        }

        @Override
        public InteractiveTask.FaceTrigger fromJson(JSONObject data) {
            InteractiveTask.FaceTrigger faceTrigger;

            String userTokens = null;
            // usertoken_list is flattened into one comma-separated string, so ["a","b"] becomes
            // "a,b"; a missing or empty array leaves userTokens null rather than empty.
            JSONArray usertokens = data.optJSONArray("usertoken_list");
            if (usertokens!=null && (usertokens.length()>0)) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < usertokens.length(); i++) {
                    sb.append(usertokens.optString(i)).append(',');
                }

                // Removes the comma appended after the last token.
                if (sb.length()>1) {
                    sb.deleteCharAt(sb.length()-1);
                }
                userTokens = sb.toString();
            }
            // vip is true only when the value is exactly 1; any other number, or a missing key,
            // gives false.
            faceTrigger = new InteractiveTask.FaceTrigger(
                    data.optString("face_num"),
                    data.optString("gender"),
                    (data.optInt("vip") == 1),
                    data.optString("age_range"), userTokens);

            return faceTrigger;
        }
    };

    static JsonConverter getFaceArgsCodec() {
        return faceArgsCodec;
    }

    /**
     * Builds NewActionData from the action_new object: each element of contents is read by the
     * theme data converter into an InteractiveTask.Content.
     */
    private static final JsonConverter notesCodec = new JsonConverter<InteractiveTask.NewActionData>() {
        @Override
        public JSONObject toJson(InteractiveTask.NewActionData playList) {
            return null;
        }

        @Override
        public InteractiveTask.NewActionData fromJson(JSONObject data) {
            return new InteractiveTask.NewActionData(
                    JsonUtils.fromJsonArray(data.optJSONArray("contents"), getThemeDataCodec()));
        }
    };

    static JsonConverter getNotesCodec() {
        return notesCodec;
    }

    /**
     * Builds ActionData; in_animate and out_animate share the screen args converter, and content
     * (one object) and contents (an array) share the content converter, so both forms can be
     * present at once.
     */
    private static final JsonConverter actionCodec = new JsonConverter<InteractiveTask.ActionData>() {
        @Override
        public JSONObject toJson(InteractiveTask.ActionData itemData) {
            return null;
        }

        @Override
        public InteractiveTask.ActionData fromJson(JSONObject data) {
            return new InteractiveTask.ActionData(
                    data.optString("intent"),
                    JsonUtils.fromJsonArray(data.optJSONArray("in_animate"), getScreenArgsCodec()),
                    JsonUtils.fromJsonArray(data.optJSONArray("out_animate"), getScreenArgsCodec()),
                    (InteractiveTask.ContentData) JsonUtils.fromJsonObject(data.optJSONObject("content"), getContentCodec()),
                    JsonUtils.fromJsonArray(data.optJSONArray("contents"), getContentCodec())
            );
        }
    };

   static JsonConverter getActionCodec() {
        return actionCodec;
    }

    /**
     * Reads one animation entry; every missing number reads as 0 and every missing string as
     * empty.
     */
    private static final JsonConverter screenArgsCodec = new JsonConverter<InteractiveTask.AnimationData>() {
        @Override
        public JSONObject toJson(InteractiveTask.AnimationData itemData) {
            return null;
        }

        @Override
        public InteractiveTask.AnimationData fromJson(JSONObject data) {
            return new InteractiveTask.AnimationData(
                    data.optLong("screen_id"),
                    data.optString("type"),
                    data.optInt("s_offset"),
                    data.optInt("duration"),
                    data.optString("orientation")
            );
        }
    };

   static JsonConverter getScreenArgsCodec() {
        return screenArgsCodec;
    }

    private static final JsonConverter contentCodec = new JsonConverter<InteractiveTask.ContentData>() {
        @Override
        public JSONObject toJson(InteractiveTask.ContentData itemData) {
            return null;
        }

        @Override
        public InteractiveTask.ContentData fromJson(JSONObject data) {
            Logger2.info("recommend", "ContentData %s :" + data);
            JSONObject args = data.optJSONObject("theme_args");

            // Without theme_args, order starts as null and playCount as -1 before the default
            // below applies.
            String order = args == null ? null : args.optString("play_order");
            int playCount = args == null ? -1 : args.optInt("random_count");
            // An empty play_order, with or without theme_args, forces random order with playCount
            // 1 and overrides random_count; theme_args {random_count:3} with no play_order yields
            // random and 1, while any non-empty play_order with random_count 3 keeps that order
            // and 3.
            if (TextUtils.isEmpty(order)) {
                order = "random";
                playCount = 1;
            }
            // Whether theme_args exists decides where values come from: when absent, duration is
            // -1, theme_id and sche_id come from the top level, nex_sche_id and sec_id are 0 and
            // resources is null; when present, all are read from it, theme_id defaulting to -1 and
            // the others to 0.
            return new InteractiveTask.ContentData(
                    data.optString("play_type"),
                    order,
                    playCount,
                    data.optString("query_api"),
                    args == null ? -1 : args.optInt("duration", 0),
                    args == null ? data.optInt("theme_id") : (args.optInt("theme_id", -1)),
                    data.optLong("screen_id"),
                    args == null ? data.optInt("sche_id") : (args.optInt("sche_id", 0)),
                    args == null ? 0 : (args.optInt("nex_sche_id", 0)),
                    args == null ? 0 : (args.optInt("sec_id", 0)),
                    args == null ? null : JsonUtils.fromJsonArray(args.optJSONArray("resources"),getThemeSourceCodec()),
                    data.optString("intent")
            );
        }
    };

    static JsonConverter getContentCodec() {
        return contentCodec;
    }

    /**
     * resources and resources_new are both parsed as resource indexes; duration is read as a
     * double and narrowed to float, 0 when missing.
     */
    private static final JsonConverter themeDataCodec = new JsonConverter<InteractiveTask.Content>() {
        @Override
        public JSONObject toJson(InteractiveTask.Content themeData) {
            return null;
        }

        @Override
        public InteractiveTask.Content fromJson(JSONObject data) {
            return new InteractiveTask.Content(
                    data.optInt("theme_id"),
                    data.optLong("task_id"),
                    (float) data.optDouble("duration", 0.0),
                    JsonUtils.fromJsonArray(data.optJSONArray("resources"), getThemeCodec()),
                    JsonUtils.fromJsonArray(data.optJSONArray("resources_new"), getThemeCodec()),
                    data.optString("intent"),
                    data.optString("query_api")
            );
        }
    };

    static JsonConverter getThemeDataCodec() {
        return themeDataCodec;
    }

    /**
     * Builds a ResourceIndex; the list array recurses into this same converter, so indexes can
     * nest, and pages are delegated to the page converter held by MockScreenTaskRequest.
     */
    private static final JsonConverter themeCodec = new JsonConverter<InteractiveTask.ResourceIndex>() {
        @Override
        public JSONObject toJson(InteractiveTask.ResourceIndex itemData) {
            return null;
        }

        @Override
        public InteractiveTask.ResourceIndex fromJson(JSONObject data) {
            return new InteractiveTask.ResourceIndex(data.optString("play_order"),
                    data.optInt("count"),
                    data.optLong("screen_id"),
                    JsonUtils.fromJsonArray(data.optJSONArray("list"), getThemeCodec()),
                    data.optLong("resource_id"),
                    data.optString("resource_type"),
                    (float) data.optDouble("duration", 0.0),
                    (InteractiveTask.JsNote) JsonUtils.fromJsonObject(data.optJSONObject("notes"), getVoiceCodec()),
                    (InteractiveTask.ResourceItem) JsonUtils.fromJsonObject(data.optJSONObject("app"), getAppInfoCodec()),
                    JsonUtils.fromJsonArray(data.optJSONArray("pages"), MockScreenTaskRequest.pageCodec));
        }
    };

   static JsonConverter getThemeCodec() {
        return themeCodec;
    }

    /**
     * Reads the app object into a ResourceItem whose params array becomes key/value IntentItem
     * entries.
     */
    private static final JsonConverter appInfoCodec = new JsonConverter<InteractiveTask.ResourceItem>() {
        @Override
        public JSONObject toJson(InteractiveTask.ResourceItem resourceItem) {
            return null;
        }

        @Override
        public InteractiveTask.ResourceItem fromJson(JSONObject data) {
            return new InteractiveTask.ResourceItem(
                    data.optString("package_name"),
                    data.optString("component_name"),
                    JsonUtils.fromJsonArray(data.optJSONArray("params"), getParamCodec())
            );
        }
    };

   static JsonConverter getAppInfoCodec() {
        return appInfoCodec;
    }

    private static final JsonConverter paramCodec = new JsonConverter<InteractiveTask.IntentItem>() {
        @Override
        public JSONObject toJson(InteractiveTask.IntentItem intentItem) {
            return null;
        }

        @Override
        public InteractiveTask.IntentItem fromJson(JSONObject data) {
            return new InteractiveTask.IntentItem(
                    data.optString("params_key"),
                    data.optString("params_value")
            );
        }
    };

   static JsonConverter getParamCodec() {
        return paramCodec;
    }

    /**
     * Reads the notes object; voice_delay_tm reads as 0 when missing.
     */
    private static final JsonConverter voiceCodec = new JsonConverter<InteractiveTask.JsNote>() {
        @Override
        public JSONObject toJson(InteractiveTask.JsNote jsNote) {
            return null;
        }

        @Override
        public InteractiveTask.JsNote fromJson(JSONObject data) {
            return new InteractiveTask.JsNote(
                    data.optString("voice_switch"),
                    data.optInt("voice_delay_tm"),
                    data.optString("voice_content")
            );
        }
    };

   static JsonConverter getVoiceCodec() {
        return voiceCodec;
    }

    /**
     * Turns each element of a product's images array into a Thumb holding url and thumb_url.
     */
    private static final JsonConverter imageCodec = new JsonConverter<InteractiveContents.Thumb>() {

        @Override
        public JSONObject toJson(InteractiveContents.Thumb thumb) {
            return null;
        }

        @Override
        public InteractiveContents.Thumb fromJson(JSONObject data) {
            return new InteractiveContents.Thumb(data.optString("url"),data.optString("thumb_url"));
        }
    };

   static JsonConverter getImageCodec() {
        return imageCodec;
    }

    private static final JsonConverter themeSourceCodec = new JsonConverter<InteractiveContents.SingleContent>() {
        @Override
        public JSONObject toJson(InteractiveContents.SingleContent themeSource) {
            return null;
        }

        @Override
        public InteractiveContents.SingleContent fromJson(JSONObject data) {
            final String resType = data.optString("type");
            // A resource without a type is dropped by returning null before any other field is
            // read.
            if (TextUtils.isEmpty(resType))
                return null;

            long sectionId = data.optLong("section_id");
            String etag = data.optString("etag");
            float duration = (float) data.optDouble("duration", 0.0);
            // These defaults survive for type values that match none of the branches below:
            // sectionType -1, shaderType null and no payload objects.
            int sectionType = -1;
            String shaderType = null;
            Section section = null;
            InteractiveContents.ProData proData = null;
            InteractiveContents.AlphaVideoData csData = null;
            // video and alpha_video are handled alike; the same data object, not a nested one, is
            // read again by productCodec for the cs_* fields, and a missing or non-positive
            // duration becomes 6.0.
            if ("alpha_video".equals(resType) || "video".equals(resType)) {
                sectionType = 121;
                shaderType = "alpha_video";
                csData = (InteractiveContents.AlphaVideoData) JsonUtils.fromJsonObject(data, ModelJsonCodecs.productCodec);
                if (duration <= 0)
                    duration = 6.0f;// default duration
            } else if ("tpl".equals(resType)) {
                sectionType = 119;
                // For tpl the Section parsed from the same object replaces sectionId, shaderType,
                // etag and duration; if it can't be parsed the id and duration become -1 and the
                // strings null.
                section = (Section) JsonUtils.fromJsonObject(data, DsScheduleRequest.itemSerializer);
                sectionId = (section == null) ? -1 : section.sectionId;
                shaderType = (section == null) ? null : section.sectionType;
                etag = (section == null) ? null : section.etag;
                duration = (section == null) ? -1 : section.duration;
            } else if ("product".equals(resType)) {
                // product keeps sectionType at -1, uses the type itself as shaderType and, when
                // the product info parses, takes its proId as sectionId.
                shaderType = resType;
                proData = (InteractiveContents.ProData) JsonUtils.fromJsonObject(data, ModelJsonCodecs.productInfoCodec);
                if (proData != null) {
                    sectionId = proData.proId;
                }
            }

            String playForm = data.optString("play_form");
            // A missing play_form defaults to random, the same default the content converter uses
            // for play_order.
            if (TextUtils.isEmpty(playForm))
                playForm = "random";
            return new InteractiveContents.SingleContent(sectionType, sectionId, shaderType, duration, etag, csData, section, proData,playForm);
        }
    };

    static JsonConverter getThemeSourceCodec() {
        return themeSourceCodec;
    }

    /**
     * Reads the cs_* fields of a video or alpha_video resource from the resource object itself,
     * with bg_color as an int.
     */
    public static final JsonConverter productCodec = new JsonConverter<InteractiveContents.AlphaVideoData>() {
        @Override
        public JSONObject toJson(InteractiveContents.AlphaVideoData aData) {
            return null;
        }

        @Override
        public InteractiveContents.AlphaVideoData fromJson(JSONObject data) {
            return new InteractiveContents.AlphaVideoData(
                    data.optLong("cs_id"),
                    data.optString("cs_key"),
                    data.optString("cs_url"),
                    data.optInt("bg_color"));
        }
    };

    public static final JsonConverter productInfoCodec = new JsonConverter<InteractiveContents.ProData>() {
        @Override
        public JSONObject toJson(InteractiveContents.ProData proData) {
            return null;
        }

        @Override
        public InteractiveContents.ProData fromJson(JSONObject data) {

            // cs_id wins when positive; otherwise prod_id is used, so {prod_id:7} with no cs_id
            // gives 7.
            long proId = data.optLong("cs_id");
            if (proId <= 0)
                proId = data.optLong("prod_id");
            return new InteractiveContents.ProData(
                    data.optString("main_img"),
                    proId,
                    data.optString("en_name"),
                    data.optString("name"),
                    data.optString("description"),
                    data.optString("short_description"),
                    data.optString("detail_url"),
                    JsonUtils.fromJsonArray(data.optJSONArray("images"), getImageCodec())
            );
        }
    };

    /**
     * Pairs last_version with the task_list array, each element parsed by the scene converter.
     */
    private static final JsonConverter versionedTasksCodec = new JsonConverter<RecommendTasks>() {
        @Override
        public JSONObject toJson(RecommendTasks info) {
            return null;
        }

        @Override
        public RecommendTasks fromJson(JSONObject data) {
            return new RecommendTasks(
                    data.optLong("last_version"),
                    JsonUtils.fromJsonArray(data.optJSONArray("task_list"), getSceneCodec())
            );
        }
    };

    /**
     * Entry point for a whole response object; the cast holds because versionedTasksCodec produces
     * RecommendTasks.
     */
    public static RecommendTasks parseVersionedTasks(JSONObject data) {
        return (RecommendTasks) JsonUtils.fromJsonObject(data, versionedTasksCodec);
    }

}
