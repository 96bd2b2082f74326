/*
 * Turns events and queries from the shared hardware client into the data-source framework under
 * the name "pos". The constructor connects the client and registers a listener. Category events
 * and status events are each built into a JSON detail and compared with the last detail kept for
 * the same PosId. Only a changed detail sends a smaller delta, through notifyChanged for
 * categories and notifyRemoved for statuses. queryData forwards the whole URI to the client and
 * reshapes each result into one JSON object; queryState returns null.
 */
package app.callnumber;

import com.dorsazo.player.base.app.AppContext;
import app.data.DataSource;
import app.hardware.client.HardwareClient;

import android.net.Uri;

import com.dorsazo.data.PosId;
import com.dorsazo.data.PosQueryRst;
import com.dorsazo.data.PosRecord;
import com.dorsazo.data.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosDataSource extends DataSource {

    /**
     * Used only by queryData; it comes from the same getInstance call that the constructor
     * connects and listens on.
     */
    private HardwareClient posManager = HardwareClient.getInstance();

    public PosDataSource() {
        super("pos");
        HardwareClient posClient = HardwareClient.getInstance();
        // Connects with the application context before the listener is added.
        posClient.connectIfNeeded(AppContext.get());
        posClient.addEventListener(new HardwareClient.EventListener() {
            @Override
            public void onEvent(PosId posId, String category) {
                reportCategory(posId, category);
            }

            @Override
            public void onEventStatus(PosId posId, Status status) {
                reportStatus(posId, status);
            }
        });
    }

    /**
     * Field initializers run before the constructor body, even though these lines come after it,
     * so both maps exist before any listener callback can arrive. This map is keyed by PosId and
     * keeps the last full status detail for each PosId.
     */
    private final HashMap lastStates = new HashMap();
    /**
     * Keeps the last category detail for each PosId, in the same way.
     */
    private final HashMap lastCategories = new HashMap();
    
    /**
     * Sends an update only when caller, version or category differs from the stored detail for
     * this PosId. The delta leaves out the category, so a receiver learns which POS changed but
     * not its new category.
     */
    private void reportCategory(PosId posId, String category) {
        JSONObject detail = new JSONObject();
        // A JSONException is only printed, so a partly filled detail is still compared and stored.
        try {detail.put("caller", posId.name).put("version", posId.version).put("category", category);} catch (JSONException e) {e.printStackTrace();}

        JSONObject last = (JSONObject) lastCategories.get(posId);
        if (!DataSource.objectEquals(detail, last)) {
            lastCategories.put(posId, detail);

            JSONObject delta = new JSONObject();
            try {delta.put("caller", posId.name).put("version", posId.version);} catch (JSONException e) {e.printStackTrace();}
            notifyChanged(delta);
        }
    }

    /**
     * updateTime is part of the compared detail. Two statuses with the same state, say "ready",
     * but update times 100 and 200 therefore count as a change and each sends a delta.
     */
    private void reportStatus(PosId posId, Status status) {
        JSONObject detail = new JSONObject();
        try {detail.put("caller", posId.name).put("version", posId.version).put("state", status.state).put("extra", status.extra).put("updateTime", status.updateTime);} catch (JSONException e) {e.printStackTrace();}

        JSONObject last = (JSONObject) lastStates.get(posId);
        if (!DataSource.objectEquals(detail, last)) {
            lastStates.put(posId, detail);

            JSONObject delta = new JSONObject();
            // The delta keeps state but drops extra and updateTime.
            try {delta.put("caller", posId.name).put("version", posId.version).put("state", status.state);} catch (JSONException e) {e.printStackTrace();}
            notifyRemoved(delta);
        }
    }

    @Override
    protected JSONArray queryState(Uri uri) {
        return null;
    }

    @Override
    protected JSONArray queryData(Uri uri) {
        // The full URI string is the query; a null result from the client gives a null answer.
        List queryRst = posManager.queryPosData(uri.toString());
        if (queryRst == null) return null;
        try {
            JSONArray rst = new JSONArray();

            for (PosQueryRst posRst : (List<PosQueryRst>) queryRst) {
                // Null results, and results whose data is null, add nothing, so the array can be
                // shorter than the client's list.
                if (posRst != null) {
                    if (posRst.data != null) {
                        JSONObject posJson = new JSONObject();
                        posJson.put("pos", posRst.name);
                        posJson.put("version", posRst.version);

                        // Each data key becomes a field holding an array of its records' json
                        // values. For example, a key "orders" with records r1 and r2 gives
                        // {"pos":name,"version":v,"orders":[r1.json,r2.json]}. Entries with a null
                        // key or a null list are left out.
                        for (Map.Entry<String, List<PosRecord>> entry : posRst.data.entrySet()) {
                            String key = entry.getKey();
                            List<PosRecord> value = entry.getValue();
                            if (key != null && value != null) {
                                JSONArray vals = new JSONArray();
                                for (PosRecord record : value) {
                                    vals.put(record.json);
                                }
                                posJson.put(key, vals);
                            }
                        }
                        rst.put(posJson);
                    }
                }
            }
            return rst;
        } catch (JSONException e) {
            // Any JSONException throws away the partly built array and returns null.
            e.printStackTrace();
        }
        return null;
    }
}
