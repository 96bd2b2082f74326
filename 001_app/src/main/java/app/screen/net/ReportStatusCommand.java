package app.screen.net;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.RetryPolicy;
import com.dorsazo.player.base.app.CacheReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reports the cache state of a schedule's resources (one row per resource: uri, section, type,
 * etag and "caching"/"cached"/"cache-error") under the schedule id, or the screen id for the
 * screen's own schedule. The answer is the list reported.
 */
public class ReportStatusCommand extends ApiRequest<List<CacheReporter.CacheEntry>> {
    private final long reportId;
    private final List<CacheReporter.CacheEntry> entries;

    public ReportStatusCommand(long reportId, List<CacheReporter.CacheEntry> entries) {
        super("report_ds_cache_status");
        this.reportId = reportId;
        this.entries = entries;
    }

    @Override
    protected List<CacheReporter.CacheEntry> requestApi(NetCore netCore) throws NetCoreException {
        JSONObject params = new JSONObject();
        try {
            JSONArray states = new JSONArray();
            for (CacheReporter.CacheEntry entry : entries) {
                JSONObject state = new JSONObject();
                state.put("uri", entry.uri);
                state.put("schedule_id", entry.scheduleId);
                state.put("section_id", entry.sectionId);
                state.put("cs_type", entry.csType);
                state.put("etag", entry.etag);
                state.put("state", CacheReporter.CacheEntry.cacheStateName(entry.cacheState));
                states.put(state);
            }
            params.put("id", reportId);
            params.put("states", states);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        netCore.callApi("GC", "/geo/api_digital_signage/json", getMethod(), params.toString(),
                respText -> respText, RetryPolicy.DEFAULT);
        return entries;
    }
}
