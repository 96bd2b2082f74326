/*
 * Fetches the interactive content configured for an assist screen from the "GC" service and
 * decodes it into InteractiveContents. requestApi sends the screen id as the only body field and
 * hands each response object to contentConverter. contentConverter splits the object into single
 * contents, vs contents and scene widget configs, each with its own nested converter that maps
 * string type tags to numeric type codes. After decoding, assignIds rewrites the ids of plain
 * media vs contents when DeviceCheck is enabled. Only the two lottie converters produce JSON, and
 * ralsaVelConverter is public so other code can reuse it.
 */
package app.interactive2;

import android.text.TextUtils;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.DataParser.ArrayDataParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.RetryPolicy;

import ashy.earl.player_normal.data.LottieTask.LottieContent;
import app.cover2.Section;
import device.DeviceCheck;
import app.interactive.InteractiveContents;
import app.interactive.InteractiveContents.AlphaVideoData;
import app.interactive.InteractiveContents.ProData;
import app.interactive.InteractiveContents.SceneLottieContent;
import app.interactive.InteractiveContents.SingleContent;
import app.json.JsonConverter;
import app.json.JsonUtils;
import torralix.content.TorralixContents.TorralixContent;
import app.schedule.DsScheduleRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveContentRequest extends ApiRequest {
    public InteractiveContentRequest(long assistId) {
        super("get_interactive_content_by_assist");
        this.assistId = assistId;
    }

    private long assistId;

    @Override
    protected InteractiveContents requestApi(NetCore netCore) {
        // The body is built by concatenation, so an assistId of 42 gives {"screen_id":42}.
        return netCore.callApi("GC", "/dsadm/api/json", "get_interactive_content_by_assist", "{\"screen_id\":" + assistId + "}", new ArrayDataParser<InteractiveContents>() {
            @Override
            protected InteractiveContents parse(JSONObject jsonObject) {
                InteractiveContents record = JsonUtils.fromJsonObject(jsonObject, contentConverter);
                assignIds(record);
                return record;
            }
        }, RetryPolicy.DEFAULT);
    }

    // Prefixes plain media content ids with the assist screen id so they stay unique.
    private void offsetIds(List<TorralixContent> contents) {
        // Ids are left unchanged unless DeviceCheck is enabled.
        if (!DeviceCheck.isEnabled()) {
            return;
        }
        if (contents == null || contents.isEmpty()) {
            return;
        }
        // The low six digits of the assist id are shifted above seven digits reserved for the
        // original id. For example, assistId 1234567 gives 234567 × 10,000,000 =
        // 2,345,670,000,000, so content id 89 becomes 2,345,670,000,089.
        long offset = (assistId % 1000000L) * 10000000L;
        int size = contents.size();
        for (int i = 0; i < size; i++) {
            TorralixContent content = contents.get(i);
            // Only entries with no parsed section and a sectionType of image, photo, video or
            // empty are rewritten. sectionType here comes from cs_type, not from the "type" key
            // that chose the type code.
            if (content.section == null && ("image".equals(content.sectionType) || "photo".equals(content.sectionType) || "video".equals(content.sectionType) || TextUtils.isEmpty(content.sectionType))) {
                // TorralixContent is rebuilt with only sectionId changed and is stored back at the
                // same index, so the list must accept set().
                contents.set(i, new TorralixContent(
                        content.type,
                        content.taskId,
                        offset + content.sectionId,
                        content.sectionType,
                        (float) content.duration,
                        content.etag, content.csData, content.section, content.videoThumb, content.vscfId, content.vscsId));
            }
        }
    }

    private void assignIds(InteractiveContents contents) {
        // A null record from the parser is passed through untouched.
        if (contents == null) {
            return;
        }
        offsetIds(contents.vsContents);
    }

    private static final JsonConverter<InteractiveContents> contentConverter = new JsonConverter<InteractiveContents>(
    ) {
        @Override
        public JSONObject encode(InteractiveContents data) {
            return null;
        }

        @Override
        public InteractiveContents fromJson(JSONObject jsonData) {
            // Missing arrays are handed to fromJsonArray as null, and last_version becomes 0 when
            // absent.
            return new InteractiveContents(
                    JsonUtils.fromJsonArray(jsonData.optJSONArray("single_contents"), itemConverter),
                    JsonUtils.fromJsonArray(jsonData.optJSONArray("vs_contents"), csConverter),
                    JsonUtils.fromJsonArray(jsonData.optJSONArray("vs_scene_widget_config"), InteractiveContentRequest.ralsaVelConverter),
                    jsonData.optLong("last_version")
            );
        }
    };


    public static final JsonConverter<SceneLottieContent> ralsaVelConverter = new JsonConverter<SceneLottieContent>() {
        @Override
        public JSONObject encode(SceneLottieContent data) {
            JSONObject jsonObject = new JSONObject();
            // If put throws, the exception is printed and the partly filled object is still
            // returned.
            try {
                jsonObject.put("theme_target_type", data.themeTargetType);
                jsonObject.put("ralsavel", data.ralsaVel);
                jsonObject.put("activityid", data.activityId);
                jsonObject.put("type", data.type);
                jsonObject.put("res", JsonUtils.toJsonObject(data.resLottie, resConverter));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        public SceneLottieContent fromJson(JSONObject jsonData) {
            String themeTargetType = jsonData.optString("theme_target_type");
            String ralsaVel = jsonData.optString("ralsavel");
            String activityId = jsonData.optString("activityid");
            String type = jsonData.optString("type");
            JSONObject res = jsonData.optJSONObject("res");
            LottieContent resLottie = JsonUtils.fromJsonObject(res, resConverter);
            return new SceneLottieContent(themeTargetType, ralsaVel, activityId, type, resLottie);
        }
    };

    private static final JsonConverter<LottieContent> resConverter = new JsonConverter<LottieContent>() {
        @Override
        public JSONObject encode(LottieContent data) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", data.type);
                jsonObject.put("url", data.url);
                jsonObject.put("version", data.version);
                jsonObject.put("id", data.id);
                // imgUrls is written as-is. fromJson below does not read it back and always
                // supplies an empty list instead.
                jsonObject.put("imgUrls", data.imgUrls);
            } catch (JSONException e) {
            }

            return jsonObject;
        }

        @Override
        public LottieContent fromJson(JSONObject jsonData) {
            String url = jsonData.optString("url");
            // A missing version or id falls back to the current time in ten-second units. For
            // example, 123456789 ms gives 12345.
            String version = jsonData.optString("version", System.currentTimeMillis() / 10000 + "");
            String type = jsonData.optString("type");
            long id = jsonData.optLong("id", System.currentTimeMillis() / 10000);
            return new LottieContent(type, id, version, url, new ArrayList());
        }
    };

    private static final JsonConverter<SingleContent> itemConverter = new JsonConverter<SingleContent>(
    ) {

        @Override
        public JSONObject encode(SingleContent data) {
            return null;
        }

        @Override
        public SingleContent fromJson(JSONObject jsonData) {
            // An unrecognised type string keeps the code -1 with default values, while an empty
            // type string makes this element decode to null.
            int type = -1;
            long id;
            String data = null;
            int duration = 10;
            String cdnSign = null;
            AlphaVideoData alphaData = null;
            Section section = null;
            ProData proData = null;
            String typeStr = jsonData.optString("type");
            if (TextUtils.isEmpty(typeStr)) {
                return null;
            }
            id = jsonData.optLong("cs_id");
            if ("alpha_video".equals(typeStr)) {
                // alpha_video maps to 121, tpl or section to 119, and product to 120.
                type = 121;
                data = typeStr;
                cdnSign = jsonData.optString("etag");
                alphaData = JsonUtils.fromJsonObject(jsonData, ModelJsonCodecs.productCodec);
                // The duration is read from the JSON, so a missing key gives 0 rather than the
                // default of 10.
                duration = jsonData.optInt("duration");
            } else if ("tpl".equals(typeStr) || "section".equals(typeStr)) {
                type = 119;
                section = JsonUtils.fromJsonObject(jsonData, DsScheduleRequest.itemSerializer);
                if (section != null) {
                    data = section.sectionType;
                    // A section's duration is truncated to whole units. If the section could not
                    // be decoded, data stays null and the duration stays 10.
                    duration = (int) section.duration;
                    cdnSign = section.etag;
                }
            } else if ("product".equals(typeStr)) {
                type = 120;
                data = typeStr;
                proData = JsonUtils.fromJsonObject(jsonData, ModelJsonCodecs.productInfoCodec);
                cdnSign = jsonData.optString("etag");
                // For products, the id from the decoded product replaces cs_id.
                id = proData.proId;
            }
            return new SingleContent(type, id, data, duration, cdnSign, alphaData, section, proData, null);
        }
    };


    private static final JsonConverter<TorralixContent> csConverter = new JsonConverter<TorralixContent>(
    ) {
        @Override
        public JSONObject encode(TorralixContent data) {
            return null;
        }

        @Override
        public TorralixContent fromJson(JSONObject jsonData) {
            JSONArray subArr = jsonData.optJSONArray("cs_list");
            int type = -1;
            Section section = null;
            // video maps to 1, image or photo to 2, and section to 3, and any other tag keeps -1.
            // A Section is decoded only for the section tag.
            String sectionType = jsonData.optString("type");
            if ("video".equals(sectionType)) {
                type = 1;
            } else if ("image".equals(sectionType) || "photo".equals(sectionType)) {
                type = 2;
            } else if ("section".equals(sectionType)) {
                section = JsonUtils.fromJsonObject(jsonData, DsScheduleRequest.itemSerializer);
                type = 3;
            }
            return new TorralixContent(type,
                    jsonData.optLong("task_id"),
                    jsonData.optLong("cs_id"),
                    jsonData.optString("cs_type"),
                    (float) jsonData.optDouble("duration", 0),
                    jsonData.optString("etag"),
                    JsonUtils.fromJsonArray(subArr, csKeyConverter),
                    section,
                    jsonData.optString("thumb_url"),
                    jsonData.optLong("vscf_id"),
                    jsonData.optLong("vscc_id"));
        }
    };

    private static final JsonConverter<TorralixContent.CsData> csKeyConverter = new JsonConverter<TorralixContent.CsData>(
    ) {
        @Override
        public JSONObject encode(TorralixContent.CsData data) {
            return null;
        }

        @Override
        public TorralixContent.CsData fromJson(JSONObject jsonData) {
            // Each cs_list entry becomes a key and URL pair, with empty strings for missing keys.
            return new TorralixContent.CsData(jsonData.optString("cs_key"), jsonData.optString("cs_url"));
        }
    };

}
