/*
 * Base class for named JSON data providers. buildResponse routes a request URI to queryState or
 * queryData and wraps the result, or the error, in one JSON envelope. Subclasses report updates
 * through notifyChanged and notifyRemoved, which pass them to the one ChangeListener attached with
 * setListener. The static objectEquals and arrayEquals let subclasses compare a freshly built
 * snapshot with the cached one and send an update only when the content differs.
 */
package app.data;

import android.net.Uri;

import app.core.Logger2;
import app.core.StringUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataSource {
    /**
     * Static, so every source writes to the same sink. The first argument is 5 * 1024 * 1024 =
     * 5,242,880.
     */
    protected final static Logger2.FileLogSink logger = new Logger2.FileLogSink(5 * 1024 * 1024, Logger2.FileLogSink.getLogFile("source"));

    /**
     * At most one listener at a time. Source updates are dropped while it is null.
     */
    private ChangeListener listener;
    public final String sourceName;

    /**
     * Both callbacks receive the source itself, so one listener can serve several sources.
     */
    public interface ChangeListener {
        void onChanged(DataSource source, JSONObject stateChanged);
        void onRemoved(DataSource source, JSONObject resource);
    }

    protected DataSource(String name) {
        this.sourceName = name;
    }

    // Deep comparison of JSON arrays; nested objects and arrays are compared recursively
    public static boolean arrayEquals(JSONArray array1, JSONArray array2) {
        if (array1 == array2) {
            return true;
        }

        if (array1 == null || array2 == null || array1.length() != array2.length()) {
            return false;
        }

        int len = array1.length();
        for (int i = 0; i < len; i++) {
            Object item1 = array1.opt(i);
            Object item2 = array2.opt(i);
            if (item1 instanceof JSONObject && item2 instanceof JSONObject) {
                if (!objectEquals((JSONObject) item1, (JSONObject) item2)) {
                    return false;
                }
                continue;
            }
            if (item1 instanceof JSONArray && item2 instanceof JSONArray) {
                if (!arrayEquals((JSONArray) item1, (JSONArray) item2)) {
                    return false;
                }
                continue;
            }
            if (!Objects.equals(item1, item2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With equal key counts, checking object1's keys is enough. A key missing from object2 gives
     * opt() null, which fails against any non-null value.
     */
    public static boolean objectEquals(JSONObject object1, JSONObject object2) {
        if (object1 == object2) {
            return true;
        }

        if (object1 == null || object2 == null || object1.length() != object2.length()) {
            return false;
        }

        Iterator<String> keys = object1.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object item1 = object1.opt(key);
            Object item2 = object2.opt(key);
            if (item1 instanceof JSONObject && item2 instanceof JSONObject) {
                if (!objectEquals((JSONObject) item1, (JSONObject) item2)) {
                    return false;
                }
                continue;
            }
            if (item1 instanceof JSONArray && item2 instanceof JSONArray) {
                if (!arrayEquals((JSONArray) item1, (JSONArray) item2)) {
                    return false;
                }
                continue;
            }
            if (!Objects.equals(item1, item2)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Attaching a second listener throws until clearListener runs, so a listener can't be silently
     * replaced.
     */
    void setListener(ChangeListener listener) {
        if (this.listener != null) {
            throw new IllegalStateException("Not support change callback");
        }
        this.listener = listener;
    }
    
    /**
     * Clearing when nothing is attached throws, so attach and clear calls must stay paired.
     */
    void clearListener() {
        if (this.listener == null) {
            throw new IllegalStateException("Not attached");
        }
        this.listener = null;
    }

    /**
     * The field is read once into a local, so a clear that runs between the null check and the
     * call can't leave a null to call through.
     */
    protected final void notifyChanged(JSONObject items) {
        StringUtils.checkThread();
        ChangeListener l = this.listener;
        if (l != null) {
            l.onChanged(this, items);
        }
    }
    
    protected final void notifyRemoved(JSONObject items) {
        StringUtils.checkThread();
        ChangeListener l = this.listener;
        if (l != null) {
            l.onRemoved(this, items);
        }
    }

    protected abstract JSONArray queryState(Uri path) throws DataSourceException;
    
    protected abstract JSONArray queryData(Uri path) throws DataSourceException;

    /**
     * Always returns a JSON string with "request", "rst" and "code", plus "data" on success or
     * "msg" on failure. A DataSourceException supplies its own code, and any other Throwable gives
     * code -1.
     */
    public final String buildResponse(Uri uri) {
        // 判断是请求状态还是数据
        List<String> pathSegments = uri.getPathSegments();
        // For example, a path of /state/foo has "state" as its first segment and goes to
        // queryState. A path of /data or an empty path goes to queryData.
        if (pathSegments != null && !pathSegments.isEmpty() && "state".equals(pathSegments.get(0))) {
            JSONObject rstObj = new JSONObject();
            try {
                rstObj.put("request", uri.toString());
                try {
                    JSONArray states = queryState(uri);
                    // If the query returns null, put drops the "data" key rather than storing
                    // null.
                    rstObj.put("rst", "ok").put("code", 0).put("data", states);
                } catch (DataSourceException ex) {
                    rstObj.put("rst", "error").put("code", ex.code).put("msg", ex.message);
                } catch (Throwable t) {
                    rstObj.put("rst", "error").put("code", -1).put("msg", t.getMessage());
                }
            } catch (JSONException ex) {
                // ignore
            }
            return rstObj.toString();
        } else {
            JSONObject rstObj = new JSONObject();
            try {
                rstObj.put("request", uri.toString());
                try {
                    JSONArray data = queryData(uri);
                    rstObj.put("rst", "ok").put("code", 0).put("data", data);
                } catch (DataSourceException ex) {
                    rstObj.put("rst", "error").put("code", ex.code).put("msg", ex.message);
                } catch (Throwable t) {
                    rstObj.put("rst", "error").put("code", -1).put("msg", t.getMessage());
                }
            } catch (JSONException ex) {
                // ignore exceptions
            }
            // Only the data branch writes its result to the log.
            logger.debug("DataSource", null, "request rst:" + rstObj);
            return rstObj.toString();
        }
    }
    
    /**
     * The constructor doesn't pass the message to IOException, so getMessage() returns null.
     * Callers read the public fields, as buildResponse does.
     */
    public static final class DataSourceException extends IOException {
        public final int code;
        public final String message;

        public DataSourceException(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
