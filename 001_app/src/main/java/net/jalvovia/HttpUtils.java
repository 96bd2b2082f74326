/*
 * Static OkHttp helpers. postJson and fetch return null rather than throw when the client, URL or
 * body is missing or the URL lacks an http prefix; otherwise they tidy the URL and run the call
 * synchronously on the caller's thread. buildJsonBody turns a map into a UTF-8 JSON body for
 * postJson. Callers own any Response returned and must close it.
 */
package net.jalvovia;

import android.text.TextUtils;

import java.io.IOException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class HttpUtils {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static Response postJson(OkHttpClient client, String urlString, RequestBody body) throws IOException {
        // For example, an empty URL or one beginning with ftp returns null, while https passes
        // because it starts with http.
        if (client == null || TextUtils.isEmpty(urlString) || body == null || !urlString.startsWith("http")) {
            return null;
        }
        // Normalize full-width colons and strip spaces
        String safeUrl = urlString.replaceAll("：", ":").replaceAll(" ", "");
        Request request = new Request.Builder().url(safeUrl.trim()).post(body).build();
        client.cookieJar().loadForRequest(request.url());
        // execute blocks until the response arrives and throws IOException on network failure.
        return client.newCall(request).execute();
    }

    public static Response fetch(OkHttpClient client, String urlString) throws IOException {
        if (client == null || TextUtils.isEmpty(urlString) || !urlString.startsWith("http")) {
            return null;
        }
        String safeUrl = urlString.replaceAll("：", ":").replaceAll(" ", "");
        // Unlike postJson, the cleaned URL is not trimmed before use.
        Request request = new Request.Builder().url(safeUrl).build();
        return client.newCall(request).execute();
    }

    public static RequestBody buildJsonBody(HashMap params) {
        JSONObject json = new JSONObject();
        // Null params throws NullPointerException; a non-String key throws ClassCastException; an
        // entry org.json rejects throws IllegalArgumentException.
        for (Object entry : params.entrySet()) {
            Map.Entry entryEntry = (Map.Entry) entry;
            try {
                json.put((String) entryEntry.getKey(), entryEntry.getValue());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return RequestBody.create(JSON_MEDIA_TYPE, json.toString());
    }
}
