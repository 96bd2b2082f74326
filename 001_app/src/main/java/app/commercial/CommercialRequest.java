/*
 * Requests the high-level commercials for a screen through the "get_highlevel_commercials" API and
 * wraps the returned sections in a Zone. The request body carries ins_sid and screen_id. The
 * updateTime given to the constructor is not sent; it is only copied into the result.
 */
package app.commercial;

import app.cover2.Zone;
import app.json.JsonUtils;
import app.schedule.DsScheduleRequest;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.DataParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.RetryPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommercialRequest extends ApiRequest {
    public static class CommercialResult {
        public final Zone commercials;
        /**
         * Copied from the request's constructor argument, not read from the response.
         */
        public final long updateTime;

        public CommercialResult(Zone commercials, long updateTime) {
            this.commercials = commercials;
            this.updateTime = updateTime;
        }
    }

    private final long updateTime;
    private final long insSid;
    private final long screenId;

    public CommercialRequest(long insSid, long screenId, long updateTime) {
        super("get_highlevel_commercials");
        this.insSid = insSid;
        this.screenId = screenId;
        this.updateTime = updateTime;
    }

    @Override
    protected CommercialResult requestApi(NetCore core) {
        JSONObject request = new JSONObject();
        try {
            request.put("ins_sid", insSid);
            request.put("screen_id", screenId);
            DataParser.ArrayDataParser<CommercialResult> parser = new DataParser.ArrayDataParser<CommercialResult>() {
                @Override
                protected CommercialResult parse(JSONObject data) {
                    JSONArray onlineMaterials = data.optJSONArray("sections");
                    // The parsed sections become the items of a new Zone; the other constructor
                    // arguments are constants.
                    Zone zone = new Zone(7, 0L, false, JsonUtils.fromJsonArray(onlineMaterials, DsScheduleRequest.itemSerializer), null, null);
                    return new CommercialResult(zone, updateTime);
                }
            };
            return core.callApi("GC", "/geo/api_ds/json", "get_highlevel_commercials", request.toString(), parser, RetryPolicy.DEFAULT);
        } catch (JSONException e) {
            // A JSONException from building the request is rethrown as is, without wrapping,
            // because requestApi declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception propagates; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
