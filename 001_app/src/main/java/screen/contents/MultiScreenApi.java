/*
 * Requests a screen's multi-screen play contents and turns the JSON reply into TorralixContents.
 * requestApi posts a command with the screen id through NetCore, and its parser fills three lists
 * from contents, vs_contents and demo_contents using three converters, with csEntryParser reading
 * each cs_list entry. Afterwards prefixIds rewrites section ids of plain media items in two lists
 * with a prefix taken from screenId, unless a system property or DeviceCheck turns this off. The
 * converters only read: every serialize returns null.
 */
package screen.contents;

import app.cover2.Section;

import android.os.SystemProperties;
import android.text.TextUtils;

import app.json.JsonConverter;
import app.json.JsonUtils;
import app.schedule.DsScheduleRequest;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.DataParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.RetryPolicy;

import device.DeviceCheck;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import torralix.content.TorralixContents;
import torralix.content.TorralixContents.TorralixContent;

public class MultiScreenApi extends ApiRequest {

    /**
     * Maps type video to 1, image or photo to 2, tpl to 3 and any other value to -1; a tpl item
     * takes its section from the first cs_list entry, or null when that list is empty, and missing
     * fields fall back to org.json defaults such as an empty string or 0.
     */
    private static final JsonConverter<TorralixContent> contentListParser = new JsonConverter<TorralixContent>() {

        @Override
        public JSONObject serialize(TorralixContent content) {
            return null;
        }

        @Override
        public TorralixContent deserialize(JSONObject object) {
            int type = -1;
            Section section = null;
            JSONArray csList = object.optJSONArray("cs_list");
            String stype = object.optString("type");
            if ("video".equals(stype)) {
                type = 1;
            } else if ("image".equals(stype) || "photo".equals(stype)) {
                type = 2;
            } else if ("tpl".equals(stype)) {
                section = (csList != null && csList.length() > 0)
                    ? (Section) JsonUtils.fromJsonObject(
                    csList.optJSONObject(0), DsScheduleRequest.itemSerializer)
                    : null;
                type = 3;
            }
            return new TorralixContent(type,
                object.optLong("task_id"), object.optLong("section_id"),
                object.optString("section_type"),
                (float) object.optDouble("duration", 0.0d),
                object.optString("etag"),
                JsonUtils.fromJsonArray(csList, csEntryParser),
                section,
                object.optString("thumb_url"),
                object.optLong("vscf_id"),
                object.optLong("vscs_id"));
        }
    };

    private static final JsonConverter<TorralixContent> urlListParser = new JsonConverter<TorralixContent>() {
        @Override
        public JSONObject serialize(TorralixContent content) {
            return null;
        }

        @Override
        public TorralixContent deserialize(JSONObject object) {
            // Each entry carries one cs_url, wrapped as a single CsData with an empty key; section
            // and thumb stay null and the section type comes from cs_type.
            String[] urls = new String[1];
            urls[0] = object.optString("cs_url");
            List<TorralixContent.CsData> csList = new ArrayList<>(urls.length);
            for (String url : urls) {
                csList.add(new TorralixContent.CsData("", url));
            }
            int type = TorralixContent.parseType(object.optString("type"));
            return new TorralixContent(type,
                object.optLong("task_id"), object.optLong("section_id"),
                object.optString("cs_type"),
                (float) object.optDouble("duration", 0.0d),
                object.optString("etag"),
                csList,
                null,
                null,
                object.optLong("vscf_id"),
                object.optLong("vscs_id"));
        }
    };

    /**
     * contentListParser and sectionParser use this converter only inside deserialize, which runs
     * after class initialization, so declaring it after them does not leave it null.
     */
    private static final JsonConverter<TorralixContent.CsData> csEntryParser = new JsonConverter<TorralixContent.CsData>() {
        @Override
        public JSONObject serialize(TorralixContent.CsData cs) {
            return null;
        }

        @Override
        public TorralixContent.CsData deserialize(JSONObject object) {
            return new TorralixContent.CsData(
                object.optString("cs_key"), object.optString("cs_url"));
        }
    };

    private static final JsonConverter<TorralixContent> sectionParser = new JsonConverter<TorralixContent>() {
        @Override
        public JSONObject serialize(TorralixContent content) {
            return null;
        }

        @Override
        public TorralixContent deserialize(JSONObject object) {
            int type = -1;
            Section section = null;
            JSONArray csList = object.optJSONArray("cs_list");
            String stype = object.optString("type");
            if ("video".equals(stype)) {
                type = 1;
            } else if ("image".equals(stype) || "photo".equals(stype)) {
                type = 2;
            } else if ("section".equals(stype)) {
                type = 3;
                section = (Section) JsonUtils.fromJsonObject(object, DsScheduleRequest.itemSerializer);
            }
            return new TorralixContent(type,
                object.optLong("task_id"), object.optLong("cs_id"),
                object.optString("cs_type"),
                (float) object.optDouble("duration", 0.0d),
                object.optString("etag"),
                JsonUtils.fromJsonArray(csList, csEntryParser),
                section,
                object.optString("thumb_url"),
                object.optLong("vscf_id"),
                object.optLong("vscs_id"));
        }
    };

    private long screenId;

    public MultiScreenApi(long screenId) {
        super("get_multi_screen_play_contents");
        this.screenId = screenId;
    }

    /**
     * Package-level accessors for the shared converters; the anonymous parser in requestApi
     * reaches three of them.
     */
    static JsonConverter contentsParser() {
        return contentListParser;
    }

    static JsonConverter csEntryParserAccessor() {
        return csEntryParser;
    }

    static JsonConverter urlListParserAccessor() {
        return urlListParser;
    }

    static JsonConverter sectionParserAccessor() {
        return sectionParser;
    }

    private void prefixIds(List<TorralixContent> list) {
        if (isDurlIdDisabled()) {
            return;
        }
        if (!DeviceCheck.isEnabled() || list == null || list.isEmpty()) {
            return;
        }
        // Only items without a section and with a media or empty section type are rewritten.
        // Screen 12345678 gives startIndex 345678, so section id 42 becomes 3456780000042; ids
        // below 10000000 keep the screen digits separate, and a negative screenId yields a
        // negative prefix.
        long startIndex = this.screenId % 1000000;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            TorralixContent c = list.get(i);
            if (c.section == null) {
                if ("image".equals(c.sectionType) || "photo".equals(c.sectionType)
                    || "video".equals(c.sectionType)
                    || TextUtils.isEmpty(c.sectionType)) {
                    long id = (startIndex * 10000000) + c.sectionId;
                    // The element is replaced by a new instance with only the id changed, so the
                    // list must accept set.
                    list.set(i, new TorralixContent(c.type, c.taskId, id, c.sectionType, (float) c.duration, c.etag, c.csData, c.section, c.videoThumb, c.vscfId, c.vscsId));
                }
            }
        }
    }

    private void prefixAllIds(TorralixContents contents) {
        if (contents == null) {
            return;
        }
        // Only the contents and sections lists pass through prefixIds; any other list is left as
        // parsed.
        prefixIds(contents.contents);
        prefixIds(contents.sections);
    }

    private static boolean isDurlIdDisabled() {
        // Reads a persisted Android system property, false when unset; true skips all id
        // rewriting.
        return SystemProperties.getBoolean("persist.sys.disable_durl_id", false);
    }

    @Override
    protected TorralixContents requestApi(NetCore core) {
        String URL = "/geo/api_digital_signage/json";
        String cmd = "get_multi_screen_play_contents";
        // The JSON body is built by concatenation, so screenId is inserted as a bare number.
        String data = "{\"screen_id\":" + screenId + ", \"entity_type\":\"obj_list\"}";
        TorralixContents contents = (TorralixContents)
            core.callApi("GC", URL, cmd, data, new DataParser.ArrayDataParser() {
                @Override
                protected TorralixContents parse(JSONObject object) {
                    return new TorralixContents(
                        object.optLong("vs_group_id"),
                        JsonUtils.fromJsonArray(
                            object.optJSONArray("contents"), contentsParser()),
                        JsonUtils.fromJsonArray(object.optJSONArray("vs_contents"),
                            sectionParserAccessor()),
                        JsonUtils.fromJsonArray(object.optJSONArray("demo_contents"),
                            urlListParserAccessor()),
                        object.optLong("last_version"),
                        object.optString("scene_play_config"));
                }
            }, RetryPolicy.DEFAULT);
        // A null result is returned as is, since prefixAllIds ignores null.
        prefixAllIds(contents);
        return contents;
    }
}
