package torralix.content;

import app.cover2.PlayItemCodec;
import app.cover2.Section;
import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The stored JSON form of the torralix contents (kept in the screen's HistoryStore as
 * "torralix_contents" and in the page/normal content stores): one object per TorralixContents and
 * per TorralixContent, keyed by field name.
 */
public final class RenderData {
    private RenderData() {
    }

    private static final JsonConverter<TorralixContents.TorralixContent.CsData> csDataCodec =
            new JsonConverter<TorralixContents.TorralixContent.CsData>() {
                @Override
                public JSONObject toJson(TorralixContents.TorralixContent.CsData data) {
                    try {
                        return new JSONObject().put("csKey", data.csKey).put("csUrl", data.csUrl);
                    } catch (JSONException e) {
                        return null;
                    }
                }

                @Override
                public TorralixContents.TorralixContent.CsData fromJson(JSONObject json) {
                    return new TorralixContents.TorralixContent.CsData(json.optString("csKey"), json.optString("csUrl"));
                }
            };

    /** One TorralixContent. */
    public static final JsonConverter<TorralixContents.TorralixContent> contentConverter =
            new JsonConverter<TorralixContents.TorralixContent>() {
                @Override
                public JSONObject toJson(TorralixContents.TorralixContent c) {
                    try {
                        return new JSONObject()
                                .put("type", TorralixContents.TorralixContent.typeName(c.type))
                                .put("taskId", c.taskId)
                                .put("sectionId", c.sectionId)
                                .put("sectionType", c.sectionType)
                                .put("duration", c.duration)
                                .put("etag", c.etag)
                                .put("csData", JsonUtils.listToJsonArray(c.csData, csDataCodec))
                                .put("section", JsonUtils.toJsonObject(c.section, PlayItemCodec.playItemSerializer))
                                .put("videoThumb", c.videoThumb)
                                .put("vscfId", c.vscfId)
                                .put("vscsId", c.vscsId);
                    } catch (JSONException e) {
                        return null;
                    }
                }

                @Override
                public TorralixContents.TorralixContent fromJson(JSONObject json) {
                    ArrayList csData = JsonUtils.fromJsonArray(json.optJSONArray("csData"), csDataCodec);
                    return new TorralixContents.TorralixContent(
                            TorralixContents.TorralixContent.parseType(json.optString("type")),
                            json.optLong("taskId"),
                            json.optLong("sectionId"),
                            json.optString("sectionType"),
                            (float) json.optDouble("duration", 0),
                            json.optString("etag"),
                            csData,
                            (Section) JsonUtils.fromJsonObject(json.optJSONObject("section"), PlayItemCodec.playItemSerializer),
                            json.optString("videoThumb"),
                            json.optLong("vscfId"),
                            json.optLong("vscsId"));
                }
            };

    /** A TorralixContents: its three content lists, version and name. */
    private static final JsonConverter<TorralixContents> contentsConverter = new JsonConverter<TorralixContents>() {
        @Override
        public JSONObject toJson(TorralixContents c) {
            try {
                return new JSONObject()
                        .put("taskId", c.taskId)
                        .put("contents", JsonUtils.listToJsonArray(c.contents, contentConverter))
                        .put("sections", JsonUtils.listToJsonArray(c.sections, contentConverter))
                        .put("extras", JsonUtils.listToJsonArray(c.extras, contentConverter))
                        .put("version", c.version)
                        .put("name", c.name);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public TorralixContents fromJson(JSONObject json) {
            return new TorralixContents(json.optLong("taskId"),
                    JsonUtils.fromJsonArray(json.optJSONArray("contents"), contentConverter),
                    JsonUtils.fromJsonArray(json.optJSONArray("sections"), contentConverter),
                    JsonUtils.fromJsonArray(json.optJSONArray("extras"), contentConverter),
                    json.optLong("version"),
                    json.optString("name"));
        }
    };

    /** The HistoryStore key form of a TorralixContents ("torralix_contents"). */
    public static final HistoryStore.CacheKey<TorralixContents> contentsCodec = new HistoryStore.JsonCacheKey<>(contentsConverter);
}
