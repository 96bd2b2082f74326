package app.json;

import org.json.JSONObject;

/**
 * Converts one object each way. JsonUtils drops null results in both directions. An implementation
 * writes its JSON in toJson and reads it in fromJson, or does the same under the other names some
 * use: encode, or serialize and deserialize.
 */
public interface JsonConverter<T> {
    default JSONObject toJson(T obj) {
        return encode(obj);
    }

    default JSONObject encode(T obj) {
        return serialize(obj);
    }

    default JSONObject serialize(T obj) {
        throw new UnsupportedOperationException(getClass().getName() + " writes no JSON");
    }

    default T fromJson(JSONObject json) {
        return deserialize(json);
    }

    default T deserialize(JSONObject json) {
        throw new UnsupportedOperationException(getClass().getName() + " reads no JSON");
    }
}
