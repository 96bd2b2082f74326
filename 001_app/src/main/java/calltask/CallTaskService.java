/*
 * Polls the first configured call-service URL on a Timer. When the reply's call_data has call_flag
 * 1, it asks the template bridge to run window.CallService("start") in the playing web items.
 * getInstance lazily builds a singleton; addUrl sets the URL list and period, and execute then
 * starts the timer, whose thread fetches and parses each reply. Identical consecutive replies and
 * repeated identical errors are skipped, and non-200 bodies are recorded to HistoryStore. The
 * start action goes through a Handler message to the thread whose looper the Handler was built on;
 * stop cancels the timer, detaches the bridge and clears the singleton.
 */
package calltask;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.core.Logger2;
import app.data.PlayerScreenInfo;
import app.dorsazo.client.HistoryStore;
import app.service.CallServiceTemplateListener;
import app.worker.BaseTask;
import ashy.earl.player.ItemPlayer;
import callservice.CallServiceManager;
import callservice.keys.CallServiceKeys;
import net.jalvovia.HttpUtils;

import app.util.StringUtil;
import helper.LogSuffix;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CallTaskService extends BaseTask {
    /**
     * volatile so that the double-checked locking in getInstance sees a fully built object.
     */
    public static volatile CallTaskService instance;
    private JSONObject callData = null;
    /**
     * Polling period, 2000 ms unless addUrl gives a positive duration; it is read once when
     * execute schedules the timer.
     */
    private int intervalMs = 2000;
    /**
     * Only the first entry is fetched on each tick.
     */
    private ArrayList urls = new ArrayList();
    private String lastResponse = null;
    private String lastError = null;
    private ItemPlayer player = null;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private CallServiceTemplateListener jsBridge = new CallServiceTemplateListener();
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger2.debugFormat(CallServiceKeys.serviceName, "%s%s", (Object)("[CallTask] [handleMessage] msg:" + msg.what), callData);
            // what == 2: the server reported call_flag == 1
            if (msg.what != 2 || jsBridge == null) {
                return;
            }

            List it = jsBridge.getPlayingItems();
            jsBridge.runJsOnWeb(it,"window.CallService(\"start\")");
            // The script call is made before this check; the bridge timer starts only when at
            // least one item is playing.
            if (it!= null && it.size() > 0) {
                jsBridge.startTimer();
            }
        }
    };

    /**
     * After stop clears the field, the next call builds a new service.
     */
    public static CallTaskService getInstance() {
        if (instance == null) {
            synchronized (CallTaskService.class) {
                if (instance == null) {
                    instance = new CallTaskService();
                }
            }
        }
        return instance;
    }

    private void parseResponse(Response response) {
        String responseInfo;
        JSONObject callDataObj;
        if (response == null) {
            return;
        }

        ResponseBody body = response.body();
        if (body == null) {
            return;
        }
        try {
            responseInfo = body.string();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // only handle a response that differs from the previous one
        if (TextUtils.equals(lastResponse, responseInfo)) {
            return;
        }
        lastResponse = responseInfo;
        Logger2.debugFormat(CallServiceKeys.serviceName, "%s", (Object)("[CallTask] [parseResponseInfo] response:" + response + "#" + responseInfo));
        // Only a 200 reply is parsed. callData keeps the latest call_data and becomes null when
        // the key is absent; a body that is not JSON is ignored.
        if (response.code() == 200) {
            try {
                callDataObj = new JSONObject(responseInfo).optJSONObject("call_data");
                callData = callDataObj;
            } catch (JSONException e3) {
                return;
            }
            if (callDataObj == null) {
                return;
            }

            if (callDataObj.optInt("call_flag", 0) == 1) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        } else {
            // lastResponse was already updated, so an identical error body is recorded only once
            // until the reply changes.
            HistoryStore.getInstance().record(CallServiceKeys.bodyExceptionName, responseInfo + LogSuffix.get(), null);
        }
    }

    /**
     * Call after addUrl: the delay of 0 runs the first fetch at once, and an empty URL list makes
     * every tick return early.
     */
    @Override
    public void execute() {
        this.timer = new Timer("CallTask");
        this.timerTask = new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public void run() {
                Response response;
                if (urls == null || urls.size() <= 0) {
                    return;
                }
                try {
                    response = HttpUtils.fetch(CallServiceManager.httpClient, (String) urls.get(0));
                } catch (IOException e) {
                    // An error is recorded only when its message differs from the last one, so the
                    // same failure repeated on every tick is logged once.
                    if (!TextUtils.equals(lastError, e.getMessage())) {
                        String errorMsg = e.getMessage();
                        Logger2.debugFormat(CallServiceKeys.serviceName, "%s", (Object)("e:" + e.getMessage()));
                        HistoryStore.getInstance().record(CallServiceKeys.requestExceptionName, e.getMessage() + LogSuffix.get(), null);
                        lastError = errorMsg;
                    }
                    response = null;
                }
                parseResponse(response);
            }
        };
        this.timer.schedule(this.timerTask, 0, (long) this.intervalMs);
    }

    public void stop() {
        this.active = false;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
            this.timerTask.cancel();
            this.timerTask = null;
        }
        // Runs before jsBridge is cleared, so the listener removed is the same bridge that was
        // added.
        setPlayer(null);
        this.jsBridge = null;
        instance = null;
    }


    public void addUrl(PlayerScreenInfo.CallServiceInfo callServiceInfo) {
        this.urls.add(callServiceInfo.url);
        String duration = callServiceInfo.duration;
        if (StringUtil.isEmpty(duration) ||  !StringUtil.isNumeric(duration) || Integer.parseInt(duration) <= 0) {
            return;
        }
        // The value is the polling period in seconds, as CallServiceManager reads it for its
        // timeout, e.g. "5" polls every 5 s; the url is kept even when duration is rejected.
        this.intervalMs = Integer.parseInt(duration) * 1000;
    }

    /**
     * Moves the bridge listener from the old player to the new one; null only detaches.
     */
    public void setPlayer(ItemPlayer player) {
        Logger2.debugFormat(CallServiceKeys.serviceName, "%s", (Object)"[CallTask] [setPlayer]");
        if (player == null && this.player != null) {
            this.player.removeListener(this.jsBridge);
            this.player = null;
            return;
        }
        if (this.player != null) {
            this.player.removeListener(this.jsBridge);
        }
        this.player = player;
        if (player == null) {
            return;
        }
        player.addListener(this.jsBridge);
    }
}
