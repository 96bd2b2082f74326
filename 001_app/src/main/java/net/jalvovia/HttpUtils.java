package net.jalvovia;

import util.TextChecks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import u9.B_2;
import u9.D_2;
import u9.G_2;
import u9.H_2;
import u9.I_2;

public abstract class HttpUtils {
    public static final B_2 JSON_MEDIA_TYPE = B_2.d("application/json; charset=utf-8");

    public static I_2 postJson(D_2 client, String urlString, H_2 body) {
        // Returns null for a null client or body, an empty URL, or one not starting with "http"
        // ("https" passes too).
        if (client == null || TextChecks.isEmpty(urlString) || body == null || !urlString.startsWith("http")) {
            return null;
        }
        // Normalize full-width colons and strip spaces
        String safeUrl = urlString.replaceAll("：", ":").replaceAll(" ", "");
        // Spaces inside query values are lost too, e.g. "q=a b" becomes "q=ab"; trim only removes
        // other edge whitespace.
        G_2 request = new G_2.a_2().j(safeUrl.trim()).h(body).b();
        client.h().a(request.i());
        return client.t(request).E();
    }

    public static I_2 fetch(D_2 client, String urlString) {
        if (client == null || TextChecks.isEmpty(urlString) || !urlString.startsWith("http")) {
            return null;
        }
        String safeUrl = urlString.replaceAll("：", ":").replaceAll(" ", "");
        G_2 request = new G_2.a_2().j(safeUrl).b();
        return client.t(request).E();
    }

    public static H_2 buildJsonBody(HashMap params) {
        JSONObject json = new JSONObject();
        // Null params throws NullPointerException; a non-String key throws ClassCastException; an
        // entry org.json rejects is logged and skipped.
        for (Object entry : params.entrySet()) {
            Map.Entry entryEntry = (Map.Entry) entry;
            try {
                json.put((String) entryEntry.getKey(), entryEntry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty map sends "{}".
        return H_2.c(JSON_MEDIA_TYPE, json.toString());
    }
}
