/*
 * Pulls remote resource URLs out of a JSON document, choosing which fields to read by the numeric
 * type passed to convert. Helper methods append matching strings to one shared list, and convert
 * copies that list to an array and clears it before returning. Because of this shared state, one
 * instance must not run convert concurrently. A type-1 document is read with the same playType
 * constants as IpcSection, and its page URLs are tagged with a "web:" prefix.
 */
package com.dorsazo.player.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resource.DataConverter;

public class ResourceUrlCollector implements DataConverter {

    /**
     * Working buffer filled by the add helpers during one convert call; it holds data only within
     * that call.
     */
    private List urls = new ArrayList();

    /**
     * Accepts only non-empty values that start with "http", which also covers "https"; a missing
     * key gives an empty string and is skipped.
     */
    private void addHttpUrl(JSONObject obj, String item) {
        if (obj == null) {
            return;
        }
        String ret = obj.optString(item);
        if (!TextUtils.isEmpty(ret) && ret.startsWith("http")) {
            urls.add(ret);
        }
    }

    private void addHttpUrls(JSONArray urls) {
        if (urls == null) {
            return;
        }
        int N = urls.length();
        for (int i = 0; i < N; i++) {
            String ret = urls.optString(i);
            if (!TextUtils.isEmpty(ret) && ret.startsWith("http")) {
                this.urls.add(ret);
            }
        }
    }

    /**
     * Checks the value of every key in the object, since no field names are fixed for this object.
     */
    private void addHttpUrlValues(JSONObject obj) {
        if (obj == null) {
            return;
        }

        Iterator i = obj.keys();
        while (i.hasNext()) {
            String ret = obj.optString((String) i.next());
            if (!TextUtils.isEmpty(ret) && ret.startsWith("http")) {
                this.urls.add(ret);
            }
        }
    }

    /**
     * Applies the same test as addHttpUrl but stores the value with a "web:" prefix, so the caller
     * can tell it apart from plain resources.
     */
    private void addWebUrl(JSONObject obj, String item) {
        if (obj == null) {
            return;
        }
        String ret = obj.optString(item);
        if (!TextUtils.isEmpty(ret) && ret.startsWith("http")) {
            urls.add("web:" + ret);
        }
    }


    @Override
    public String[] convert(int type, String content) {
        // Empty or unparseable content returns null before the buffer is checked or touched.
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject obj;
        try {
            obj = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Leftover entries could only remain if an earlier call stopped before its clear, so this
        // refuses to mix them into the new result.
        if (!urls.isEmpty()) {
            throw new IllegalStateException("Covert cache not empty!");
        }

        // Unrecognised type values collect nothing and end in a null return.
        switch (type) {
            case 1:
                // The snapshot URL is only added when shouldCacheThumb is true; a missing flag
                // counts as false.
                if (obj.optBoolean("shouldCacheThumb", false)) {
                    addHttpUrl(obj, "bigTplSnap");
                }
                int playType = obj.optInt("playType");
                JSONObject playAttrs = obj.optJSONObject("playAttrs");
                switch (playType) {
                    case IpcSection.PLAY_TYPE_WEB:
                        addWebUrl(playAttrs, "playUrl");
                        break;
                    case IpcSection.PLAY_TYPE_WEB_VIDEO:
                        addWebUrl(playAttrs, "playUrl");
                        addHttpUrl(playAttrs, "videoThumb");
                        // The video URL is only collected when isStream is true. The null check is
                        // needed because optBoolean is called on playAttrs directly here, not
                        // through a null-tolerant helper.
                        if (playAttrs != null && playAttrs.optBoolean("isStream")) {
                            addHttpUrl(playAttrs, "videoUrl");
                        }
                        break;
                }
                break;
            case 2:
                addHttpUrl(obj, "audioUrl");
                addHttpUrl(obj, "css");
                addHttpUrls(obj.optJSONArray("pics"));
                addHttpUrlValues(obj.optJSONObject("editInfo"));
                break;
            case 3:
                JSONObject contents = obj.optJSONObject("contents");
                if (contents != null) {
                    JSONArray csData = contents.optJSONArray("csData");
                    if (csData != null) {
                        int N = csData.length();
                        for (int i = 0; i < N; i++) {
                            // Non-object array entries come back null and are ignored by
                            // addHttpUrl.
                            JSONObject item = csData.optJSONObject(i);
                            addHttpUrl(item, "csUrl");
                        }
                    }
                }
                break;
        }

        // An empty buffer needs no clearing, so null is returned instead of an empty array.
        if (urls.isEmpty()) {
            return null;
        }

        String[] ret = (String[]) urls.toArray(new String[urls.size()]);
        // Clearing after the copy leaves the buffer empty for the next call, which the guard at
        // the top expects.
        urls.clear();
        return ret;
    }
}
