package app.queue;

import app.callnumber.CallNumberTemplateListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue's current numbers per table size (bigTable, inTable, smallTable), pushed to the
 * playing call-number sections like the polled counts.
 */
public class CallNumberTable extends CallNumberTemplateListener {
    private static final String[] TABLES = {"bigTable", "inTable", "smallTable"};
    private JSONObject counts = new JSONObject();

    /** Shows these numbers on every playing call-number section. A null json is ignored. */
    public void updateCounts(JSONObject json) {
        if (json == null) {
            return;
        }
        counts = json;
        setPushParams(json);
        sendPushToPlayers(getCallTableListView(), json);
    }

    /** The queue's numbers carry their prefix ("A12"): pushed as given, a missing table as 0. */
    @Override
    public String buildPushDataJs(JSONObject pushParams) {
        if (pushParams == null) {
            return null;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (String table : TABLES) {
            data.put(table, pushParams.has(table) ? pushParams.opt(table) : 0);
        }
        return "window.PushData(" + JSONObject.quote(new JSONObject(data).toString()) + ")";
    }

    /** The rows shown now. */
    public List<Map.Entry<String, String>> getSnapshot() {
        return computeRows(counts);
    }

    /** The (table, number) rows a reply holds, in big, in, small order; absent tables are left out. */
    public List<Map.Entry<String, String>> computeRows(JSONObject json) {
        List<Map.Entry<String, String>> rows = new ArrayList<>();
        if (json == null) {
            return rows;
        }
        for (String table : TABLES) {
            if (json.has(table)) {
                rows.add(new AbstractMap.SimpleEntry<>(table, json.optString(table)));
            }
        }
        return rows;
    }

    /**
     * A reply that held no table (an error reply) leaves the screen at zero: show the old rows
     * again.
     */
    public void restore(List<Map.Entry<String, String>> oldRows, List<Map.Entry<String, String>> newRows) {
        if (!newRows.isEmpty() || oldRows.isEmpty()) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> row : oldRows) {
                json.put(row.getKey(), row.getValue());
            }
        } catch (JSONException e) {
            return;
        }
        updateCounts(json);
    }
}
