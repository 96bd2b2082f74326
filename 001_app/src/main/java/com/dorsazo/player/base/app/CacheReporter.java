/*
 * Tracks the cache state of media entries, grouped by zone name, and reports changed entries to a
 * server in batches. init loads the saved StateMap from HistoryStore under "base_report_states",
 * and onStatesRead marks the component ready. setCacheState, addOrUpdateEntry and clearState then
 * change the in-memory map on the main thread and call scheduleReport. Each run of onReportIfNeed
 * sends the entries whose needReport count is positive through ReportStatusCommand, with at least
 * 10 seconds between requests. onReported re-marks the sent entries after a failure, or saves a
 * snapshot on success, and then checks again; stop cancels every pending task held in the fields.
 */
package com.dorsazo.player.base.app;

import android.util.Log;
import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;
import app.core.StringUtils;

import app.dorsazo.client.HistoryStore;

import app.json.JsonConverter;
import app.json.JsonUtils;

import app.screen.net.ReportStatusCommand;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import com.dorsazo.net.NetCoreException;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheReporter extends AppBase {
    /**
     * Shared instance that getInstance creates with scheduleId 0; the constructor is public, so
     * instances for other schedule ids can also exist.
     */
    private static volatile CacheReporter instance;
    /**
     * Picks the HistoryStore used for load and save; 0 makes reports use the screen id, and a
     * negative value stops onReportIfNeed from ever sending.
     */
    private final long scheduleId;
    private final HistoryStore requestManager;
    /**
     * Non-null while a report request is in flight; onReportIfNeed does not start another request
     * until onReported clears it.
     */
    private Task requestTask;
    /**
     * Pending immediate run of onReportIfNeed; scheduleReport cancels and replaces it.
     */
    private Task reportTask;
    /**
     * At most one delayed run exists at a time, because onReportIfNeed creates it only while this
     * is null.
     */
    private Task delayTask;
    /**
     * Entries sent in the current request, kept so that onReported can mark them pending again if
     * the request fails.
     */
    private List<CacheEntry> reportingEntries;
    /**
     * elapsedRealtime of the last finished request, whether it succeeded or failed; it starts at
     * 0, so only the first 10 seconds after boot can delay the first report.
     */
    private long lastReportTime;
    private TaskExecutor scheduler = AppContext.getScheduler();
    private boolean stopped;
    /**
     * Null until onStatesRead runs; the public mutators dereference it directly, so they must only
     * be called after init has finished.
     */
    private StateMap states;

    /**
     * One cached resource in a zone; needReport counts changes not yet sent, and any value above 0
     * means the entry is pending.
     */
    public static class CacheEntry {
        public final String uri;
        public final long scheduleId;
        public final long sectionId;
        public final String csType;
        public final String etag;
        public int cacheState;
        public int needReport;

        public static int CACHE_ERROR = 3;
        public static int CACHED = 2;
        public static int CACHING = 1;

        /**
         * Example: "cached" gives 2; null, "" or any unrecognised text gives CACHE_ERROR.
         */
        public static int parseCacheState(String value) {
            if (TextUtils.isEmpty(value)) return CACHE_ERROR;
            switch(value) {
                case "caching": return CACHING;
                case "cached": return CACHED;
                default: return CACHE_ERROR;
            }
        }

        /**
         * Reverse of parseCacheState for states 1 to 3; any other value, such as 0 for a fresh
         * entry, gives "unknow-0".
         */
        public static String cacheStateName(int cacheState) {
            switch(cacheState) {
                case 1: return "caching";
                case 2: return "cached";
                case 3: return "cache-error";
                default: return "unknow-" + cacheState;
            }
        }

        public CacheEntry(String uri, long scheduleId, long sectionId, String csType, String etag) {
            this.uri = uri;
            this.scheduleId = scheduleId;
            this.sectionId = sectionId;
            this.csType = csType;
            this.etag = etag;
        }

        /**
         * Used for the saved snapshot; needReport is not copied, so every copy starts with nothing
         * pending.
         */
        CacheEntry(CacheEntry other) {
            uri = other.uri;
            scheduleId = other.scheduleId;
            sectionId = other.sectionId;
            csType = other.csType;
            etag = other.etag;
            cacheState = other.cacheState;
        }

        /**
         * Equality includes the mutable cacheState and needReport fields, so two entries stop
         * being equal, and the hash changes, once either entry is updated.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            CacheEntry that = (CacheEntry) obj;
            if (scheduleId != that.scheduleId) return false;
            if (sectionId != that.sectionId) return false;
            if (cacheState != that.cacheState) return false;
            if (needReport != that.needReport) return false;
            if (!Objects.equals(uri, that.uri)) return false;
            if (!Objects.equals(csType, that.csType)) return false;
            return Objects.equals(etag, that.etag);
        }

        @Override
        public int hashCode() {
            int result = uri != null ? uri.hashCode() : 0;
            result = 31 * result + (int) (scheduleId ^ (scheduleId >>> 32));
            result = 31 * result + (int) (sectionId ^ (sectionId >>> 32));
            result = 31 * result + (csType != null ? csType.hashCode() : 0);
            result = 31 * result + (etag != null ? etag.hashCode() : 0);
            result = 31 * result + cacheState;
            result = 31 * result + needReport;
            return result;
        }

        @Override public String toString() {
            return "{" +
                    "uri='" + uri + '\'' +
                    ", scheduleId=" + scheduleId +
                    ", sectionId=" + sectionId +
                    ", csType='" + csType + '\'' +
                    ", etag='" + etag + '\'' +
                    ", cacheState=" + cacheStateName(cacheState) +
                    ", needReport=" + needReport +
                    '}';
        }
    }

    /**
     * Wraps a raw map from zone name to List<CacheEntry>; a null argument becomes an empty
     * HashMap, so entries is never null.
     */
    public static class StateMap {
        public final Map entries;

        public StateMap(Map entries) {
            this.entries = entries == null ? new HashMap() : entries;
        }

        @Override public String toString() {
            return entries.toString();
        }
    }

    public CacheReporter(long scheduleId) {
        this.scheduleId = scheduleId;
        // The store comes from the registry for this schedule id and is used by both init and
        // onReported.
        requestManager = ScreenSubsystemRegistry.getInstance().getScreenCache(scheduleId);
    }

    /**
     * needReport is not written to JSON, so entries loaded after a restart have nothing pending.
     */
    private static final JsonConverter entryCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return encode((CacheEntry) obj);
        }

        // optString returns "" for a missing key, so a missing cacheState parses to CACHE_ERROR.
        @Override public CacheEntry fromJson(JSONObject json) {
            CacheEntry entry = new CacheEntry(
                    json.optString("uri"),
                    json.optLong("scheduleId"),
                    json.optLong("sectionId"),
                    json.optString("csType"),
                    json.optString("etag"));
            entry.cacheState = CacheEntry.parseCacheState(
                    json.optString("cacheState"));
            return entry;
        }

        public JSONObject encode(CacheEntry obj) {
            try {
                return new JSONObject()
                        .put("uri", obj.uri)
                        .put("scheduleId", obj.scheduleId)
                        .put("sectionId", obj.sectionId)
                        .put("csType", obj.csType)
                        .put("etag", obj.etag)
                        .put("cacheState", CacheEntry.cacheStateName(obj.cacheState));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Stored shape is {"states": {zoneName: [entry, ...]}}, with each entry encoded by entryCodec.
     */
    private static final JsonConverter stateMapCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return encode((StateMap) obj);
        }

        @Override public StateMap fromJson(JSONObject json) {
            return new StateMap(JsonUtils.toListMap(json.optJSONObject("states"), entryCodec));
        }

        public JSONObject encode(StateMap obj) {
            JSONObject states = JsonUtils.mapToJsonObjectOfLists(obj.entries, entryCodec);
            try {
                return new JSONObject().put("states", states);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    /**
     * Key type passed to both load and save, so the saved data is written and read with
     * stateMapCodec.
     */
    private static final HistoryStore.CacheKey reportType =
            new HistoryStore.JsonKey(stateMapCodec);

    /**
     * Each static handler casts the task target back to CacheReporter and forwards to a private
     * method; TaskFactory binds the handler to this instance.
     */
    private static final AsyncCallback readStatesCallback =
            new AsyncCallback(CacheReporter.class, "didReadStates"){
                @Override public Object handle(Object target, EventArgs args) {
                    return run((CacheReporter) target, (ErrorArgs) args);
                }

                public Void run(CacheReporter reporter, ErrorArgs args) {
                    reporter.onStatesRead((StateMap) args.value, (Throwable) args.error);
                    return null;
                }
            };

    private static final ActionKey reportDelayTask =
            new ActionKey(CacheReporter.class, "reportDelay") {
                @Override public Object handle(Object target, EventArgs args) {
                    return run((CacheReporter) target, (EmptyEventArgs) args);
                }

                public Void run(CacheReporter reporter, EmptyEventArgs args) {
                    reporter.onReportDelay();
                    return null;
                }
            };

    private static final ActionKey reportIfNeedTask =
            new ActionKey(CacheReporter.class, "reportStateIfNeed") {
                @Override public Object handle(Object target, EventArgs args) {
                    return run((CacheReporter) target, (EmptyEventArgs) args);
                }

                public Void run(CacheReporter reporter, EmptyEventArgs args) {
                    reporter.onReportIfNeed();
                    return null;
                }
            };

    private static final AsyncCallback reportedCallback =
            new AsyncCallback(CacheReporter.class, "didReported") {
                @Override
                public Object handle(Object target, EventArgs args) {
                    return run((CacheReporter) target, (ErrorArgs) args);
                }

                public Void run(CacheReporter reporter, ErrorArgs args) {
                    reporter.onReported((List) args.value, (NetCoreException) args.error);
                    return null;
                }
            };

    private void onStatesRead(StateMap states, Throwable e) {
        if (stopped) return;
        if (e != null) {
            // A failed load is rethrown instead of falling back to an empty state.
            throw new RuntimeException(e);
        }
        // A null result, for example when nothing has been saved yet, starts from an empty map.
        this.states = states == null ? new StateMap(new HashMap()) : states;
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s[%d]~ init finish", "CacheReporter", scheduleId);
        }
        markInited();
    }

    private void onReported(List entries, NetCoreException e) {
        requestTask = null;
        // Set on both outcomes, so a retry after a failure also waits out the 10 second gap.
        lastReportTime = SystemClock.elapsedRealtime();
        if (e != null) {
            e.printStackTrace();
            // onReportIfNeed reset these counts to 0 before sending, so the increment makes them
            // pending again, or leaves them higher if they changed during the request.
            for (CacheEntry entry : reportingEntries) {
                entry.needReport++;
            }
        } else {
            // On success, a snapshot is built from copies of the entries that have nothing pending
            // and is then persisted.
            StateMap newStates = new StateMap(new HashMap());
            for (Map.Entry<String, List<CacheEntry>> itemEntry
                    : (Set<Map.Entry<String, List<CacheEntry>>>) states.entries.entrySet()) {
                List<CacheEntry> results = itemEntry.getValue();
                if (results == null || results.isEmpty()) continue;
                for (CacheEntry entry : results) {
                    // Entries that changed while the request was in flight still have to be sent,
                    // so they stay out of the saved snapshot until a later report succeeds.
                    if (entry.needReport > 0) continue;
                    List<CacheEntry> newResults = (List<CacheEntry>)
                            newStates.entries.get(itemEntry.getKey());
                    if (newResults == null) {
                        newStates.entries.put(itemEntry.getKey(), newResults = new ArrayList<>());
                    }
                    newResults.add(new CacheEntry(entry));
                }
            }
            requestManager.save("base_report_states", reportType, newStates, null);
        }
        // This recheck picks up entries that changed while the request was in flight, or that the
        // failure re-marked.
        scheduleReport("recheck");
    }

    public static CacheReporter getInstance() {
        if (instance != null) return instance;
        synchronized (CacheReporter.class) {
            if (instance == null) {
                instance = new CacheReporter(0);
            }
        }
        return instance;
    }

    private void onReportDelay() {
        delayTask = null;
        scheduleReport("report-delay");
    }

    /**
     * Cancelling the previous run means a burst of changes leads to a single onReportIfNeed pass.
     */
    private void scheduleReport(String reason) {
        if (reportTask != null) {
            reportTask.cancel();
        }
        reportTask = TaskFactory.schedule(reportIfNeedTask, this).build();
        scheduler.execute((ScheduledTask) reportTask);
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s[%d]~ reportIfNeed, reason:%s",
                    "CacheReporter", scheduleId,
                    reason);
        }
    }

    private void onReportIfNeed() {
        reportTask = null;
        // Any request already in flight ends in onReported, which schedules a recheck, so
        // returning here loses no pending entries.
        if (stopped || !isInited() || requestTask != null || states == null || scheduleId < 0)
            return;
        // check has re-report entry
        boolean needReport = false;
        for (List<CacheEntry> results : (Collection<List<CacheEntry>>) states.entries.values()) {
            if (results == null || results.isEmpty()) continue;
            for (CacheEntry entry : results) {
                if (entry.needReport <= 0) continue;
                needReport = true;
                break;
            }
        }
        if (!needReport) return;
        // check need delay report
        long now = SystemClock.elapsedRealtime();
        // Example: the last report finished at 4000 ms and now is 7000 ms, so the delay is 10000 -
        // 3000 = 7000 ms; later calls return here without a second timer while delayTask is
        // pending.
        if (now - lastReportTime < 10000) {
            if (delayTask == null) {
                delayTask = TaskFactory.schedule(reportDelayTask, this).build();
                long delay = 10000 - (now - lastReportTime);
                scheduler.executeDelayed((ScheduledTask) delayTask, delay);
                if (Logger2.isLoggable("base", Log.DEBUG)) {
                    Logger2.debugFormat("base", "%s[%d]~ delay report setup: %dms later",
                            "CacheReporter", scheduleId, delay);
                }
            }
            return;
        }
    // collect re-report entries
    Map<String, CacheEntry> reportingItems = new HashMap<>();
        for (List<CacheEntry> results : (Collection<List<CacheEntry>>) states.entries.values()) {
            if (results == null || results.isEmpty()) continue;
            for (CacheEntry entry : results) {
                if (entry.needReport <= 0) continue;
                reportingItems.put(entry.uri, entry);
            }
        }
        List<CacheEntry> reportingList = new ArrayList<>(reportingItems.values());
        // Counts are cleared before sending; a change made during the request raises the count
        // again and keeps that entry out of the saved snapshot.
        for (CacheEntry entry : reportingList) {
            entry.needReport = 0;
        }
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s[%d]~ reportState:%s, last vs now:%d vs %d",
                    "CacheReporter", scheduleId,
                    reportingList, lastReportTime, now);
        }
        // Schedule id 0 reports under the current screen id instead.
        long reportId = scheduleId == 0 ? ScreenManager.getInstance().getScreenId() : scheduleId;
        reportingEntries = reportingList;
        requestTask = new ReportStatusCommand(reportId, reportingList).makeRequest(
                TaskFactory.callback(reportedCallback, this));
    }

    /**
     * Returns <app data dir>/shared_prefs/CacheReporter.xml, or null when that file does not
     * exist.
     */
    public static File getPrefsFile(Context context, HistoryStore requestManager) {
        File prefsFile = new File(context.getFilesDir().getParentFile(),
                "shared_prefs/CacheReporter.xml");
        if (!prefsFile.exists()) {
            return null;
        }
        return prefsFile;
    }

    @Override
    protected void init() {
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s[%d]~ init...", "CacheReporter", scheduleId);
        }
        requestManager.load(
                "base_report_states", reportType,
                TaskFactory.callback(readStatesCallback, this));
    }

    /**
     * Only changes an entry that already exists in the zone; an unknown uri leaves the zone
     * unchanged, apart from creating its list if it was missing.
     */
    public void setCacheState(String zoneName, String uri, int cacheState) {
        if (TextUtils.isEmpty(zoneName) || TextUtils.isEmpty(uri)) return;
        StringUtils.assertMainThread();
        List<CacheEntry> results = (List<CacheEntry>) states.entries.get(zoneName);
        if (results == null) {
            states.entries.put(zoneName, results = new ArrayList<>());
        }
        for (CacheEntry entry : results) {
            if (!entry.uri.equals(uri)) continue;
            // Setting the same state again is not a change, so nothing is reported.
            if (entry.cacheState == cacheState) return;
            entry.cacheState = cacheState;
            entry.needReport++;
            scheduleReport("cache-change-" + uri + "-" + CacheEntry.cacheStateName(cacheState));
            return;
        }
    }

    /**
     * Drops the whole zone; the scheduled pass still sends any pending entries left in other
     * zones.
     */
    public void clearState(String key) {
        StringUtils.assertMainThread();
        states.entries.remove(key);
        scheduleReport("clear-" + key);
    }

    public void addOrUpdateEntry(String zoneName, String uri, String etag,
                                 long scheduleId, long sectionId, String csType, int cacheState) {
        if (TextUtils.isEmpty(zoneName) || TextUtils.isEmpty(uri)) return;
        StringUtils.assertMainThread();
        List<CacheEntry> results = (List<CacheEntry>) states.entries.get(zoneName);
        if (results == null) {
            states.entries.put(zoneName, results = new ArrayList<>());
        }
        for (int i = 0; i < results.size(); ++i) {
            CacheEntry entry = results.get(i);
            if (!entry.uri.equals(uri)) continue;
            // A new etag replaces the entry with a fresh one whose state is 0, so any of the three
            // defined states counts as a change; the new entry takes the scheduleId parameter,
            // which shadows the field.
            if (!TextUtils.equals(entry.etag, etag)) {
                entry = new CacheEntry(uri, scheduleId, sectionId, csType, etag);
                results.set(i, entry);
            }
            if (entry.cacheState == cacheState) return;
            entry.cacheState = cacheState;
            entry.needReport++;
            scheduleReport("new-cache-" + uri + "-" + CacheEntry.cacheStateName(cacheState));
            return;
        }
        // An unknown uri is appended with one pending change.
        CacheEntry entry = new CacheEntry(uri, scheduleId, sectionId, csType, etag);
        entry.cacheState = cacheState;
        entry.needReport++;
        results.add(entry);
        scheduleReport("new-cache-" + uri + "-" + CacheEntry.cacheStateName(cacheState));
    }

    public void start() {
        // Defers to initAfter with the ScreenManager instance; init itself starts the asynchronous
        // load of the saved states.
        initAfter(ScreenManager.getInstance());
    }

    /**
     * Cancels the in-flight request and any queued or delayed run; a later onStatesRead does
     * nothing.
     */
    public void stop() {
        if (stopped) return;
        Logger2.debugFormat("base", "%s[%d]~ stop...", "CacheReporter", scheduleId);
        // Besides blocking onStatesRead, the flag makes any later onReportIfNeed run return at
        // once.
        stopped = true;
        if (requestTask != null) {
            requestTask.cancel();
            requestTask = null;
        }
        if (delayTask != null) {
            delayTask.cancel();
            delayTask = null;
        }
        if (reportTask != null) {
            reportTask.cancel();
            reportTask = null;
        }
    }
}
