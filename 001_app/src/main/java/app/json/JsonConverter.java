package app.json;

import org.json.JSONObject;

/**
 * Converts one object each way. JsonUtils drops null results in both directions.
 */
public interface JsonConverter {
    JSONObject toJson(Object obj);

    Object fromJson(JSONObject json);
}
