/*
 * Binds once per process to a remote call-number service and turns its binder callbacks into
 * main-thread notifications. Callbacks decode their payload (gzip, JSON or both), drop anything
 * null or unparsable, and post the result to a main-looper Handler. The Handler updates the
 * latest-value caches and passes the value to the registered data or event listeners. Listener
 * registration and cache reads assert the main thread, so the caches are only touched there.
 * Static builders turn one caller's JSON array into a JavaScript call string whose shape depends
 * on caller.name, and queryPosData is a synchronous remote query with limited retry.
 */
package app.hardware.client;

import app.callnum.aidl.CallNumAidl;
import app.callnum.aidl.CallNumListener;
import app.core.BaseService;
import app.core.IoUtils;
import app.core.ObserverList;
import app.core.ThreadUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dorsazo.data.Caller;
import com.dorsazo.data.ParcelableText;
import com.dorsazo.data.PosId;
import com.dorsazo.data.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareClient extends BaseService {
    private static final String TAG = "o6.a";

    /**
     * Shared by every buildMeiweiScript call, not kept per caller: once a table has delivered a
     * non-empty values array, later empty updates fall back to currentNum instead of "0".
     */
    private static boolean bigReady;
    private static boolean inReady;
    private static boolean smallReady;

    /**
     * Both lists hold plain Objects and the notify loops cast each entry to DataListener or
     * EventListener; the typed add methods keep each list to its own type.
     */
    private final ObserverList dataListeners = new ObserverList();
    private final ObserverList eventListeners = new ObserverList();
    /**
     * Latest JSON array per Caller, replaced on each MSG_DATA and read through getDataMap.
     */
    private final HashMap dataByCaller = new HashMap();
    private final HashMap statusByCaller = new HashMap();
    /**
     * Keyed by PosId.name rather than by the PosId, so getStatusById looks up by that string.
     */
    private final HashMap statusById = new HashMap();
    /**
     * versionCode read in onServiceBound; it stays 0 until the service binds, which queryPosData
     * treats as too low.
     */
    private int hardwareVersion;

    /**
     * volatile so the unsynchronized first check in getInstance sees a fully constructed instance.
     */
    private static volatile HardwareClient instance = null;

    /**
     * Private so getInstance is the only way to obtain one; passes the service package, service
     * class name and log tag to BaseService.
     */
    private HardwareClient() {
        super(
            "com.dorsazo.hardware"
            , "com.dorsazo.callnumserver.CallNumService"
            , TAG);
    }

    /**
     * Binder callback registered in onServiceBound. Its methods run on binder threads, so each one
     * only validates and parses, then hands the result to handler; none of them touches the caches
     * or listeners directly.
     */
    private final CallNumListener callback = new CallNumListener.ListenerStub() {
        // Inflates a gzip payload and decodes it as UTF-8, reading 1024 bytes at a time. It
        // returns null for null input or any exception, such as bytes that are not gzip, and
        // onDataReceived then drops the update.
        private String gunzip(byte[] data) {
            if (data == null) {
                return null;
            }
            InputStream is = null;
            ByteArrayOutputStream os = null;
            try {
                is = new ByteArrayInputStream(data);
                is = new GZIPInputStream(is);
                os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int bytesRead = is.read(buffer);
                    if (bytesRead == -1) break;
                    os.write(buffer, 0, bytesRead);
                }
                return os.toString("UTF-8");
            } catch (Exception e) {
                return null;
            } finally {
                // Closing the gzip stream also closes the wrapped byte-array stream; the
                // byte-array output stream holds no resource.
                IoUtils.closeQuietly(is);
            }
        }

        // Compressed variant of onCallerNumber: both end as MSG_DATA with the same
        // caller-and-array pair, so listeners cannot tell which path delivered the data.
        @Override
        public void onDataReceived(Caller caller, byte[] data) {
            if (caller == null || data == null) {
                return;
            }
            String raw = gunzip(data);
            if (raw == null) {
                return;
            }
            JSONArray ary = null;
            try {
                ary = new JSONArray(raw);
            } catch (JSONException e) {
                return;
            }
            handler.obtainMessage(MSG_DATA, new Object[]{
                    caller,
                    ary,
            }).sendToTarget();
        }

        // The pair goes to MSG_EVENT_STATUS, which caches the status by posId.name before
        // notifying event listeners.
        @Override
        public void onPosStatus(PosId posId, Status status) {
            if (posId == null || status == null) {
                return;
            }
            handler.obtainMessage(MSG_EVENT_STATUS, new Object[]{ posId, status }).sendToTarget();
        }

        @Override
        public void onCallerNumber(Caller caller, String data) {
            if (caller == null || data == null) {
                return;
            }
            JSONArray ary = null;
            try {
                ary = new JSONArray(data);
            } catch (JSONException e) {
                return;
            }
            handler.obtainMessage(MSG_DATA, new Object[]{
                    caller,
                    ary,
            }).sendToTarget();
        }

        // Unlike the data callbacks, nothing is parsed here; the Status is cached per caller once
        // it reaches the main thread.
        @Override
        public void onCallerStatus(Caller caller, Status status) {
            if (caller == null || status == null) {
                return;
            }
            handler.obtainMessage(MSG_STATUS, new Object[]{ caller, status }).sendToTarget();
        }

        // source is packed into the message, but handleMessage reads only the first two slots, so
        // event listeners receive just the PosId and number.
        @Override
        public void onPosNumber(PosId posId, String number, int source) {
            if (posId == null || number == null) {
                return;
            }
            handler.obtainMessage(MSG_EVENT, new Object[]{ posId, number, source }).sendToTarget();
        }

        // Parses the parcel's text field as a JSON array; malformed or non-array text is dropped
        // silently.
        @Override
        public void onCallRecord(Caller caller, ParcelableText text) {
            if (caller == null || text == null) {
                return;
            }
            JSONArray ary = null;
            try {
                ary = new JSONArray(text.text);
            } catch (JSONException e) {
                return;
            }
            handler.obtainMessage(MSG_DATA, new Object[]{
                    caller,
                    ary,
            }).sendToTarget();
        }
    };

    /**
     * Caches before notifying, so a listener that calls getDataMap inside onData already sees this
     * array.
     */
    private void notifyData(Caller caller, JSONArray data) {
        dataByCaller.put(caller, data);
        for (final Object o : dataListeners) {
            ((HardwareClient.DataListener)o).onData(caller, data);
        }
    }

    private void notifyStatus(Caller caller, Status status) {
        statusByCaller.put(caller, status);
        for (final Object o : dataListeners) {
            ((HardwareClient.DataListener)o).onStatus(caller, status);
        }
    }

    private void notifyEventStatus(PosId posId, Status status) {
        statusById.put(posId.name, status);
        for (final Object o : eventListeners) {
            ((HardwareClient.EventListener)o).onEventStatus(posId, status);
        }
    }

    private final static int MSG_DATA = 1;
    private final static int MSG_EVENT = 2;
    private final static int MSG_STATUS = 3;
    private final static int MSG_EVENT_STATUS = 4;
    /**
     * Bound to the main looper, so every cache write and listener call happens on the main thread,
     * matching the checkMainThread guards on the public methods.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DATA) {
                final Object[] pair = (Object[])msg.obj;
                final Caller caller = (Caller)pair[0];
                final JSONArray data = (JSONArray)pair[1];
                if (caller == null || data == null) {
                    return;
                }
                notifyData(caller, data);
            } else if (msg.what == MSG_STATUS) {
                final Object[] pair = (Object[])msg.obj;
                final Caller caller = (Caller)pair[0];
                final Status status = (Status)pair[1];
                notifyStatus(caller, status);
            } else if (msg.what == MSG_EVENT_STATUS) {
                final Object[] pair = (Object[])msg.obj;
                final PosId posId = (PosId)pair[0];
                final Status status = (Status)pair[1];
                notifyEventStatus(posId, status);
            } else if (msg.what == MSG_EVENT) {
                final Object[] pair = (Object[])msg.obj;
                final PosId posId = (PosId)pair[0];
                final String number = (String)pair[1];
                for (final Object listener : eventListeners) {
                    ((EventListener)listener).onEvent(posId, number);
                }
            }
        }
    };

    /**
     * Takes the first entry of each item's values for the tables big, middle, small and oversize.
     * Items without values or with another table are skipped, and a later item for the same table
     * overwrites an earlier one. E.g. caller "x" with [{"table":"middle","values":["7","8"]}]
     * gives an object holding factory "x" and inTable "7".
     */
    private static String buildFactoryScript(Caller caller, JSONArray data) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("factory", caller.name);
            for (int i = 0, length = data.length(); i < length; ++i) {
                final JSONObject item = data.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                final JSONArray values = item.optJSONArray("values");
                if (values == null || values.length() == 0) {
                    continue;
                }
                final String value = values.optString(0);
                final String table = item.optString("table");
                switch (table) {
                case "big":
                    jo.put("bigTable", value);
                    break;
                case "middle":
                    jo.put("inTable", value);
                    break;
                case "small":
                    jo.put("smallTable", value);
                    break;
                case "oversize":
                    jo.put("oversize", value);
                    break;
                }
            }
        } catch (JSONException e) {
        }
        // quote turns the object's text into a quoted, escaped JavaScript string literal, so the
        // page function receives a string to parse, not an object; with only %s the locale does
        // not change the output.
        return String.format(Locale.CHINA, "window.PushDataForFactory(%s)",
            JSONObject.quote(jo.toString()));
    }

    /**
     * Same selection as buildFactoryScript, but each value is stored as an int, so "07" becomes 7,
     * and the call targets PushData.
     */
    private static String buildHdlScript(Caller caller, JSONArray data) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("factory", caller.name);
            for (int i = 0, length = data.length(); i < length; ++i) {
                final JSONObject item = data.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                final JSONArray values = item.optJSONArray("values");
                if (values == null || values.length() == 0) {
                    continue;
                }
                final String value = values.optString(0);
                final String table = item.optString("table");
                switch (table) {
                case "big":
                    jo.put("bigTable", Integer.parseInt(value));
                    break;
                case "middle":
                    jo.put("inTable", Integer.parseInt(value));
                    break;
                case "small":
                    jo.put("smallTable", Integer.parseInt(value));
                    break;
                case "oversize":
                    jo.put("oversize", Integer.parseInt(value));
                    break;
                }
            }
        } catch (JSONException e) {
        }
        return String.format(Locale.CHINA, "window.PushData(%s)",
                JSONObject.quote(jo.toString()));
    }

    /**
     * Each key is a table prefix plus a state suffix: table middle with state wait gives
     * inWaitTable, and big with current gives bigCTNumber. Items with empty or missing values
     * store "". An unknown table or state leaves that part empty, so an item with both unknown
     * writes the key "". Returns null only when a JSON put fails.
     */
    private static String buildCommonScript(Caller caller, JSONArray data) {
        JSONObject jo = new JSONObject();
        try {
            for (int i = 0, length = data.length(); i < length; ++i) {
                final JSONObject item = data.optJSONObject(i);
                final JSONArray values = item.optJSONArray("values");
                final String value = (values != null && values.length() > 0 ?
                    values.optString(0) : "");
                final String state = item.optString("state");
                final String stateSuffix;
                switch (state) {
                case "ready":
                    stateSuffix = "Table";
                    break;
                case "wait":
                    stateSuffix = "WaitTable";
                    break;
                case "current":
                    stateSuffix = "CTNumber";
                    break;
                default:
                    stateSuffix = "";
                    break;
                }
                final String table = item.optString("table");
                final String tablePrefix;
                switch (table) {
                case "big":
                    tablePrefix = "big";
                    break;
                case "middle":
                    tablePrefix = "in";
                    break;
                case "small":
                    tablePrefix = "small";
                    break;
                default:
                    tablePrefix = "";
                    break;
                }
                jo.put(tablePrefix+stateSuffix, value);
            }
            jo.put("factory", caller.name);
            return String.format(Locale.CHINA, "window.PushDataForCommon(%s)",
                JSONObject.quote(jo.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For each table, writes the waitNum count (0 when absent) and a table number. The number is
     * the first values entry if there is one, else currentNum once that table has ever had values,
     * else "0". E.g. big with [] then ["5"] then [] and currentNum "6" gives bigTable "0", "5",
     * then "6" on successive calls.
     */
    private static String buildMeiweiScript(Caller caller, JSONArray data) {
        JSONObject jo = new JSONObject();
        try {
            for (int i = 0, length = data.length(); i < length; ++i) {
                final JSONObject item = data.optJSONObject(i);
                final String table = item.optString("table");
                final JSONArray nums = item.optJSONArray("values");
                final String number = item.optString("currentNum");
                switch (table) {
                case "big":
                    jo.put("bigWaitTable", item.optInt("waitNum"));
                    if (nums != null && nums.length() > 0) {
                        jo.put("bigTable", nums.optString(0));
                        bigReady = true;
                    } else if (bigReady) {
                        jo.put("bigTable", number);
                    } else {
                        jo.put("bigTable","0");
                    }
                    break;
                case "middle":
                    jo.put("inWaitTable", item.optInt("waitNum"));
                    if (nums != null && nums.length() > 0) {
                        jo.put("inTable", nums.optString(0));
                        inReady = true;
                    } else if (inReady) {
                        jo.put("inTable", number);
                    } else {
                        jo.put("inTable","0");
                    }
                    break;
                case "small":
                    jo.put("smallWaitTable", item.optInt("waitNum"));
                    if (nums != null && nums.length() > 0) {
                        jo.put("smallTable", nums.optString(0));
                        smallReady = true;
                    } else if (smallReady) {
                        jo.put("smallTable", number);
                    } else {
                        jo.put("smallTable", "0");
                    }
                    break;
                }
            }
            // The three CTNumber keys are always -1 from this builder, since the loop never writes
            // them.
            jo.put("bigCTNumber", -1);
            jo.put("inCTNumber", -1);
            jo.put("smallCTNumber", -1);
            jo.put("factory", caller.name);
            Log.d("lk", "[SocketCommunicateManager] [parseData] jo\uff1a" + jo.toString());
            return String.format(Locale.CHINA, "window.PushDataForCommon(%s)",
                JSONObject.quote(jo.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Dispatch is by caller.name, and unknown names use the factory format. The meiwei, dorsazo
     * and zigbee builders may return null, and the hdl builder may throw.
     */
    public static String buildScript(Caller caller, JSONArray data) {
        switch (caller.name) {
        case "meiwei":
            return buildMeiweiScript(caller, data);
        case "qixintian":
            return buildFactoryScript(caller, data);
        case "2dfire":
            return buildFactoryScript(caller, data);
        case "hdl":
            return buildHdlScript(caller, data);
        case "dorsazo":
            return buildCommonScript(caller, data);
        case "zigbee":
            return buildZigbeeScript(caller, data);
        default:
            return buildFactoryScript(caller, data);
        }
    }

    /**
     * Accepts only a one-element array whose element is an object; its state string becomes the
     * argument, so [{"state":"busy"}] gives window.CallService("busy"). Any other length returns
     * null.
     */
    private static String buildZigbeeScript(Caller caller, JSONArray data) {
        if (data.length() != 1) {
            return null;
        }
        final JSONObject jo = data.optJSONObject(0);
        if (jo == null) {
            return null;
        }
        final String state = jo.optString("state");
        if (state == null) {
            return null;
        }
        return String.format(Locale.CHINA, "window.CallService(%s)",
            JSONObject.quote(state));
    }

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * second check inside the lock stops two threads from both constructing one.
     */
    public static HardwareClient getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (HardwareClient.class) {
            if (instance == null) {
                instance = new HardwareClient();
            }
            return instance;
        }
    }

    /**
     * Both listener interfaces are called only from handler, on the main thread.
     */
    public interface DataListener {
        void onData(Caller caller, JSONArray data);
        void onStatus(Caller caller, Status status);
    }

    public interface EventListener {
        void onEvent(PosId posId, String number);
        void onEventStatus(PosId posId, Status status);
    }

    /**
     * Changes to the lists must happen on the main thread, the same thread on which handler
     * iterates them.
     */
    public void addDataListener(HardwareClient.DataListener listener) {
        ThreadUtils.checkMainThread();
        dataListeners.add(listener);
    }

    public void addEventListener(HardwareClient.EventListener listener) {
        ThreadUtils.checkMainThread();
        eventListeners.add(listener);
    }

    public void removeDataListener(HardwareClient.DataListener listener) {
        ThreadUtils.checkMainThread();
        dataListeners.remove(listener);
    }

    public void removeEventListener(HardwareClient.EventListener listener) {
        ThreadUtils.checkMainThread();
        eventListeners.remove(listener);
    }

    /**
     * Does nothing when BaseService already reports a connection, so repeated calls do not bind
     * again.
     */
    public void connectIfNeeded(Context ctx) {
        ThreadUtils.checkMainThread();
        if (isConnected()) {
            return;
        }
        connect(ctx);
    }

    /**
     * Returns null until a status for this caller has arrived.
     */
    public Status getStatus(Caller caller) {
        ThreadUtils.checkMainThread();
        return (Status)statusByCaller.get(caller);
    }

    /**
     * A shallow copy, so callers cannot alter the cache, but the JSONArray values are shared with
     * it.
     */
    public HashMap getDataMap() {
        ThreadUtils.checkMainThread();
        return new HashMap(dataByCaller);
    }

    public Status getStatusById(String pos) {
        ThreadUtils.checkMainThread();
        return (Status)statusById.get(pos);
    }

    /**
     * Only logs; the caches keep their last values after the service dies.
     */
    @Override
    protected void onServiceDied() {
        Log.d(TAG, "[onServiceDiedLocaked()]");
    }

    @Override
    protected void onStateChanged(int state) {
        Log.w(TAG, "[onStateChanged]" + stateToString(state));
    }

    /**
     * Registers callback with the remote before returning it, so updates start as soon as binding
     * completes, and stores the package versionCode for the check in queryPosData.
     */
    @Override
    protected CallNumAidl onServiceBound(IBinder binder) throws RemoteException {
        CallNumAidl service = CallNumAidl.Stub.asInterface(binder);
        service.registerListener(callback, 4);
        PackageInfo pkgInfo = getPackageInfo(0);
        hardwareVersion = pkgInfo.versionCode;
        return service;
    }

    /**
     * Appends compress=true unless the uri already names compress: "a/b" becomes
     * "a/b?compress=true" and "a?x=1" becomes "a?x=1&compress=true". A null uri is passed on
     * unchanged.
     */
    public List queryPosData(String uri) {
        if (uri != null && !uri.contains("compress=")) {
            if (uri.contains("?")) {
                uri += "&compress=true";
            } else {
                uri += "?compress=true";
            }
        }
        // Makes up to three attempts, retrying only on DeadObjectException after a 100 ms sleep
        // that blocks the calling thread. Returns null when the service is unbound, the stored
        // version is below 88, another RemoteException occurs, or every attempt fails.
        for (int i = 0; i < 3; ++i) {
            CallNumAidl remote = (CallNumAidl)getService();
            if (remote == null) {
                return null;
            }
            if (hardwareVersion < 88) {
                Log.w(TAG, "low version hardware:" + hardwareVersion);
                return null;
            }
            try {
                return remote.queryCalls(uri);
            } catch (DeadObjectException e) {
                Log.w(TAG, "DeadObjectException in queryPosData, retrying... " + (i+1));
                e.printStackTrace();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
