/*
 * Converts lottie play tasks and their content entries to and from org.json objects, and builds
 * resource-set parameters for caching a content entry. PARSER_LOTTIE_TASK handles the outer task
 * and passes each element of its "list" array to assetConverter, so a task round-trips as a
 * version string plus an array of content objects. toAsset turns one content entry into a
 * ResourceSetParams that holds its main url and its image urls.
 */
package ashy.earl.lottie;

import ashy.earl.player_normal.data.LottieTask;
import ashy.earl.player_normal.data.LottieTask.LottieContent;
import app.cache2.ResourceSetParams;
import app.json.JsonConverter;
import app.json.JsonUtils;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LottieJson {

    /**
     * Task converter: reading tolerates missing keys, and writing returns null when org.json
     * rejects a value.
     */
    public static final JsonConverter PARSER_LOTTIE_TASK =
            new JsonConverter() {

                @Override
                public JSONObject toJson(Object _self) {
                    LottieTask self =
                            (LottieTask) _self;
                    return compositionToJson(self);
                }

                @Override
                public LottieTask fromJson(JSONObject json) {
                    // optString yields an empty string when "version" is absent. A null result
                    // from fromJsonArray is replaced by an empty list, so the task never receives
                    // null contents.
                    String version = json.optString("version");
                    List<LottieContent> contents =
                            JsonUtils.fromJsonArray(
                                    json.optJSONArray("list"),
                                    assetConverter);
                    if (contents == null)
                        contents = Collections.emptyList();
                    return new LottieTask(version, contents);
                }


                public JSONObject compositionToJson(
                        LottieTask self) {
                    try {
                        // The "version" key is written from checkTag. This matches fromJson, which
                        // passes the value read from that key as the first constructor argument.
                        return new JSONObject()
                                .put("version", self.checkTag)
                                .put("list", JsonUtils.listToJsonArray(
                                        self.contents, assetConverter));
                    } catch (JSONException e) {
                        // Callers get null rather than an exception when a value cannot be put, so
                        // they must check the result.
                        return null;
                    }
                }
            };

    /**
     * Declared after PARSER_LOTTIE_TASK, but it is only read inside that converter's methods at
     * call time, once both fields are set.
     */
    public static final JsonConverter assetConverter =
            new JsonConverter() {

                @Override
                public JSONObject toJson(Object _self) {
                    LottieContent self = (LottieContent) _self;
                    return contentToJson(self);
                }

                @Override
                public LottieContent fromJson(JSONObject json) {
                    // A null image list becomes an empty one, so toAsset can iterate it without a
                    // null check.
                    List<String> imgUrls = JsonUtils.toStringList(
                            json.optJSONArray("imgUrls"));
                    if (null == imgUrls)
                        imgUrls = Collections.emptyList();
                    // optLong gives 0 for a missing "id", and missing strings come back empty.
                    return new LottieContent(
                            json.optString("type"),
                            json.optLong("id"),
                            json.optString("version"),
                            json.optString("url"),
                            imgUrls);
                }


                public JSONObject contentToJson(LottieContent self) {
                    try {
                        return new JSONObject()
                                .put("type", self.type)
                                .put("id", self.id)
                                .put("version", self.version)
                                .put("url", self.url)
                                .put("imgUrls", JsonUtils.stringsToJsonArray(self.imgUrls));
                    } catch (JSONException e) {
                        return null;
                    }
                }
            };

    /**
     * Keys the resource set by the content's uri and version, then adds the main url before each
     * image url in list order. For example, a content with two image urls yields three resources.
     */
    public static ResourceSetParams toAsset(LottieTask.LottieContent c) {
        ResourceSetParams.Builder builder = new ResourceSetParams.Builder(c.uri, c.version).
                addResource(c.url);
        if (!c.imgUrls.isEmpty()) {
            for (String url : c.imgUrls) {
                builder.addResource(url);
            }

        }
        return builder.build();
    }
}
