/*
 * Publishes call-number data from the hardware client as a data source named "call". The
 * constructor subscribes to the client's data and status callbacks, then seeds both caches from
 * the client's current data map, so data present before subscribing is picked up. updateList and
 * updateStatus build one JSON packet per caller and store it only when it differs from the cached
 * packet. On a change, list updates emit notifyChanged and status updates emit notifyRemoved, each
 * with a tag naming the caller. queryData and queryState answer URI queries from the two caches,
 * filtered by the style and caller query parameters.
 */
package app.callnumber;

import android.net.Uri;

import com.dorsazo.player.base.app.AppContext;
import app.hardware.client.HardwareClient;

import com.dorsazo.data.Caller;
import com.dorsazo.data.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallDataSource
        extends app.data.DataSource {
    /**
     * Used during seeding when the client has no status for a caller, so every seeded caller gets
     * a state entry.
     */
    private static final Status UNKNOWN_STATUS = new Status("unknow", 0L, null);
    /**
     * Last list packet per caller; lookups rely on Caller's equals and hashCode.
     */
    private final HashMap<Caller, JSONObject> listCache = new HashMap<>();
    /**
     * Last status packet per caller, read by queryState.
     */
    private final HashMap<Caller, JSONObject> stateCache = new HashMap<>();

    public CallDataSource() {
        super("call");
        app.hardware.client.HardwareClient hw = app.hardware.client.HardwareClient.getInstance();
        hw.connectIfNeeded(AppContext.get());
        hw.addDataListener(new HardwareClient.DataListener() {
            @Override
            public void onData(Caller caller, JSONArray array) {
                updateList(caller, array);
            }

            @Override
            public void onStatus(Caller caller, Status status) {
                updateStatus(caller, status);
            }
        });
        // Seeds only callers present in the data map; a caller with a status but no data entry is
        // not seeded here.
        Map<Caller, JSONArray> dataMap = hw.getDataMap();
        for (Map.Entry<Caller, JSONArray> entry : dataMap.entrySet()) {
            Caller caller = entry.getKey();
            JSONArray array = entry.getValue();
            updateList(caller, array);
            Status status = hw.getStatus(caller);
            if (status == null) {
                status = UNKNOWN_STATUS;
            }
            updateStatus(caller, status);
        }
    }

    private void updateList(Caller caller, JSONArray array) {
        // The packet includes the list itself, so a changed list for the same caller fails the
        // equality check below and triggers a notification.
        JSONObject pk = new JSONObject();
        try {
            pk.put("caller", caller.name)
                    .put("version", caller.version)
                    .put("style", caller.style)
                    .put("list", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject cache = listCache.get(caller);
        // Skips notification when the new packet equals the cached one, so repeated callbacks with
        // identical data stay silent.
        if (!app.data.DataSource.objectEquals(pk, cache)) {
            listCache.put(caller, pk);
            // The notification tag carries only caller, version and style, not the list.
            JSONObject tag = new JSONObject();
            try {
                tag.put("caller", caller.name)
                        .put("version", caller.version)
                        .put("style", caller.style);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyChanged(tag);
        }
    }

    private void updateStatus(Caller caller, Status status) {
        JSONObject pk = new JSONObject();
        try {
            // updateTime is part of the packet, so a status with the same state but a newer time
            // still counts as a change.
            pk.put("caller", caller.name)
                    .put("version", caller.version)
                    .put("style", caller.style)
                    .put("state", status.state)
                    .put("extra", status.extra)
                    .put("updateTime", status.updateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject cache = stateCache.get(caller);
        if (!app.data.DataSource.objectEquals(pk, cache)) {
            stateCache.put(caller, pk);
            JSONObject tag = new JSONObject();
            try {
                tag.put("caller", caller.name)
                        .put("version", caller.version)
                        .put("style", caller.style);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyRemoved(tag);
        }
    }

    @Override
    protected JSONArray queryState(Uri uri) {
        app.core.Logger2.info("CallDataSource", "onGetState request: " + uri);
        JSONArray rst = new JSONArray();
        // An absent or empty parameter means no filter, and several values match any of them; e.g.
        // ?style=a&style=b keeps callers whose style is a or b.
        List<String> style = uri.getQueryParameters("style");
        List<String> callers = uri.getQueryParameters("caller");
        for (Map.Entry<Caller, JSONObject> entry : stateCache.entrySet()) {
            Caller caller = entry.getKey();
            if (style != null && !style.isEmpty() && !style.contains(caller.style)) {
                continue;
            }
            if (callers != null && !callers.isEmpty() && !callers.contains(caller.name)) {
                continue;
            }
            rst.put(entry.getValue());
        }
        app.core.Logger2.info("CallDataSource", "onGetState rst: " + rst);
        return rst;
    }

    @Override
    protected JSONArray queryData(Uri uri) {
        app.core.Logger2.info("CallDataSource", "onRequest request: " + uri);
        JSONArray rst = new JSONArray();
        List<String> style = uri.getQueryParameters("style");
        List<String> callers = uri.getQueryParameters("caller");
        // Same filtering as queryState, over the listCache entries.
        for (Map.Entry<Caller, JSONObject> entry : listCache.entrySet()) {
            Caller caller = entry.getKey();
            if (style != null && !style.isEmpty() && !style.contains(caller.style)) {
                continue;
            }
            if (callers != null && !callers.isEmpty() && !callers.contains(caller.name)) {
                continue;
            }
            rst.put(entry.getValue());
        }
        return rst;
    }
}
