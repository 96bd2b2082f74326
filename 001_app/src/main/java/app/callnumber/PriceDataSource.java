/*
 * Exposes price text from KfcPrice as a data source named "kfcprice" with one fixed caller.
 * queryState returns the current price config as a single object. queryData returns one packet
 * with the price text, unless the style or caller query filters exclude that caller.
 */
package app.callnumber;

import android.net.Uri;

import app.talrotor.KfcPrice;

import com.dorsazo.data.Caller;
import com.dorsazo.data.Status;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceDataSource
        extends app.data.DataSource {
    private static final Status DEFAULT_STATUS = new Status("unknow", 0L, null);
    private final Caller caller;

    public PriceDataSource() {
        super("kfcprice");
        // Fixed caller that the style and caller filters in queryData are matched against.
        caller = new Caller("kfcprice", "disturb", 1);
    }

    private JSONObject buildPriceInfo() {
        JSONObject data = new JSONObject();
        app.talrotor.KfcPrice.PriceConfig config = KfcPrice.getInstance().getCurrentConfig();
        try {
            data.put("lastUpdateTime", config.getLastUpdate());
            data.put("version", "1");
            data.put("updateGap", config.getUpdateGap());
            data.put("info", config.getInfo());
        } catch (JSONException e) {
        }
        return data;
    }

    @Override
    protected JSONArray queryState(Uri uri) {
        JSONArray array = new JSONArray();
        array.put(buildPriceInfo());
        return array;
    }

    @Override
    protected JSONArray queryData(Uri uri) {
        app.core.Logger2.info("PriceDataSource", "onRequest request: " + uri);
        JSONArray rst = new JSONArray();
        JSONObject pk = new JSONObject();
        List<String> style = uri.getQueryParameters("style");
        List<String> callers = uri.getQueryParameters("caller");
        // Any filter that excludes the single caller yields an empty array; e.g. ?style=x against
        // a different caller style returns [].
        if (style != null && !style.isEmpty() && !style.contains(caller.style)) {
            return rst;
        }
        if (callers != null && !callers.isEmpty() && !callers.contains(caller.name)) {
            return rst;
        }
        try {
            pk.put("caller", caller.name)
                    .put("version", caller.version)
                    .put("style", caller.style)
                    .put("list", app.talrotor.KfcPrice.getInstance().getPriceText());
            rst.put(pk);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rst;
    }
}
