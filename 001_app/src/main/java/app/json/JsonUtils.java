/*
 * Converts between org.json values and Java maps, lists, long arrays and converter-backed objects.
 * Each conversion method returns null for a null input. The element-level helpers skip null items
 * and null converter results, so an output can be shorter than its source and later indexes shift
 * down. Object conversion goes through a JsonConverter's toJson and fromJson, and the map-of-lists
 * helpers reuse the list helpers once per key. wrap builds a kotlinx Json that ignores unknown
 * keys.
 */
package app.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

public abstract class JsonUtils {
    public static HashMap<String, String> toStringMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Iterator<String> keys = jsonObject.keys();
        // Sized to the key count. optString turns non-string values into their text form, e.g. 5
        // becomes "5".
        HashMap<String, String> map = new HashMap(jsonObject.length());
        while (keys.hasNext()) {
            String next = keys.next();
            String value = jsonObject.optString(next);
            if (value != null) {
                map.put(next, value);
            }
        }
        return map;
    }

    public static List<String> toStringList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        int len = jsonArray.length();
        ArrayList list = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            String s = jsonArray.optString(i);
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }

    public static JSONObject mapToJsonObject(Map<String, ?> map) {
        if (map == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                // put with a null value removes the key rather than storing JSON null, so null map
                // values are left out.
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            return jsonObject;
        } catch (JSONException e) {
            // A JSONException, e.g. for a non-finite Double, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static JSONObject mapToJsonObjectOfLists(Map<String, ? extends List> map, JsonConverter converter) {
        if (map == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, ? extends List> entry : map.entrySet()) {
                JSONArray jsonArray = listToJsonArray(entry.getValue(), converter);
                // listToJsonArray returns null only for a null list, so keys with null lists are
                // left out and empty lists become [].
                if (jsonArray != null) {
                    jsonObject.put(entry.getKey(), jsonArray);
                }
            }
            return jsonObject;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static Map<String, List> toListMap(JSONObject jsonObject, JsonConverter converter) {
        if (jsonObject == null) {
            return null;
        }
        Iterator<String> keys = jsonObject.keys();
        Map<String, List> map = new HashMap();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys whose value is not an array are skipped, e.g. {"a":[{}],"b":1} yields only key
            // a.
            JSONArray jsonArray = jsonObject.optJSONArray(key);
            if (jsonArray != null) {
                map.put(key, fromJsonArray(jsonArray, converter));
            }
        }
        return map;
    }

    public static long[] toLongArray(JSONArray jsonArray) {
        // An empty array gives null rather than a zero-length array, the same rule
        // toJsonArray(long[]) applies the other way.
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        int count = jsonArray.length();
        long[] array = new long[count];
        for (int i = 0; i < count; i++) {
            // optLong yields 0 for entries that cannot be read as a number.
            array[i] = jsonArray.optLong(i);
        }
        return array;
    }

    public static ArrayList fromJsonArray(JSONArray array, JsonConverter converter) {
        if (array == null) {
            return null;
        }
        int len = array.length();
        ArrayList items = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            // Non-object elements are skipped, as are null converter results, so [{}, 3, {}] gives
            // at most two items.
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                Object item = converter.fromJson(o);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public static JSONObject toJsonObject(Object obj, JsonConverter converter) {
        if (obj == null) {
            return null;
        }
        return converter.toJson(obj);
    }

    /** The decoded object, typed as the caller's target (the converter's type). */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonObject(JSONObject jsonObject, JsonConverter converter) {
        if (jsonObject == null) {
            return null;
        }
        return (T) converter.fromJson(jsonObject);
    }

    public static JSONArray stringsToJsonArray(List<String> strings) {
        if (strings == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (String string : strings) {
            // Null strings are dropped, so the array can be shorter than the list.
            if (string != null) {
                array.put(string);
            }
        }
        return array;
    }

    public static JSONArray listToJsonArray(List list, JsonConverter converter) {
        if (list == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Object ref : list) {
            if (ref != null) {
                JSONObject obj = converter.toJson(ref);
                if (obj != null) {
                    array.put(obj);
                }
            }
        }
        return array;
    }

    public static JSONArray toJsonArray(long[] array) {
        // An empty array yields null, matching toLongArray's handling of [].
        if (array == null || array.length == 0) {
            return null;
        }
        JSONArray r = new JSONArray();
        for (long value : array) {
            r.put(value);
        }
        return r;
    }

    /**
     * The same as fromJsonArray.
     */
    public static ArrayList parseList(JSONArray array, JsonConverter converter) {
        return fromJsonArray(array, converter);
    }

    /**
     * A Json with the settings of the given one that also skips keys the target class lacks, so
     * a server adding fields doesn't break decoding.
     */
    public static Json wrap(Json json) {
        // The Kotlin builder lambda has to return Unit, so Unit.INSTANCE is returned after setting
        // the flag.
        return JsonKt.Json(json, builder -> {
            builder.setIgnoreUnknownKeys(true);
            return Unit.INSTANCE;
        });
    }
}
