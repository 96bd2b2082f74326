/*
 * Turns a response text into a model by taking only the first element of the top-level "data"
 * array and handing it to a subclass hook. The two abstract bases run the same checks with
 * different JSON libraries: JsonObjectDataParser parses with kotlinx serialization and passes a
 * JsonObject, while ArrayDataParser parses with org.json and passes a JSONObject. In both,
 * parse(String) is final, so subclasses supply only the hook. A missing or non-array "data", an
 * empty array or a non-object data[0] surfaces as IllegalArgumentException with a fixed message.
 * Elements after data[0] are never read.
 */
package com.dorsazo.net;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface DataParser<T> {
    /** @param respText Response text. */
    T parse(String respText) throws JSONException;

    /**
     * Parse data object. Response format like:
     * <pre>
     *     {
     *         "data": [{ <parse> }] // Only parse this object.
     *     }
     * </pre>
     */
    abstract class JsonObjectDataParser implements DataParser<Object> {
        /**
         * Parse json object to returning data model.
         *
         * @param data Response format like:
         *             <pre>
         *             {@code
         *                 {
         *                     ...
         *                     "data": [{ <data> }]
         *                 }
         *             }
         *             </pre>
         */
        protected abstract Object parseObject(JsonObject data);

        @Override
        public final Object parse(String respText) {
            // Malformed text fails inside the kotlinx parser before any check here; valid JSON
            // whose root is an array or a primitive is rejected on the next line.
            JsonElement value = Json.Default.parseToJsonElement(respText);
            if (!(value instanceof JsonObject)) {
                throw new IllegalArgumentException("Not json obj.");
            }
            JsonObject root = (JsonObject) value;

            // get returns null for an absent key, and null fails instanceof, so a missing key and
            // a non-array value share one message; for example {"data":{}} fails with "No 'data'
            // key!".
            JsonElement payloadValue = root.get("data");
            if (!(payloadValue instanceof JsonArray)) {
                throw new IllegalArgumentException("No 'data' key!");
            }

            JsonArray payload = (JsonArray) payloadValue;
            if (payload.isEmpty()) {
                throw new IllegalArgumentException("'data' array empty!");
            }

            // Only index 0 is inspected: {"data":[1,{"a":2}]} is rejected even though data[1] is
            // an object.
            JsonElement data0Value = payload.get(0);
            if (!(data0Value instanceof JsonObject)) {
                throw new IllegalArgumentException("'data[0]' not a json object!");
            }

            JsonObject data0 = (JsonObject) data0Value;
            return parseObject(data0);
        }
    }

    /**
     * Same contract with org.json; the hook is an overload of parse taking a JSONObject, and the
     * final parse(String) reaches it because data0 is typed JSONObject.
     */
    abstract class ArrayDataParser<T> implements DataParser<T> {
        /**
         * Parse json object to returning data model.
         *
         * @param data Response format like:
         *             <pre>
         *             {@code
         *                 {
         *                     ...
         *                     "data": [{ <data> }]
         *                 }
         *             }
         *             </pre>
         */
        protected abstract T parse(JSONObject data);

        @Override
        public final T parse(String respText) throws JSONException {
            // Text that is not a JSON object makes the JSONObject constructor throw JSONException,
            // which this method declares, rather than IllegalArgumentException.
            JSONObject root = new JSONObject(respText);
            // optJSONArray returns null both when "data" is absent and when it is not an array, so
            // both cases reach the same message.
            JSONArray payload = root.optJSONArray("data");
            if (payload == null) throw new IllegalArgumentException("No 'data' key!");

            if (payload.length() == 0) throw new IllegalArgumentException("'data' array empty!");
            // optJSONObject returns null when data[0] is not an object, for example a number or a
            // string.
            JSONObject data0 = payload.optJSONObject(0);
            if (data0 == null) throw new IllegalArgumentException("'data[0]' not a json object!");

            return parse(data0);
        }
    }
}
