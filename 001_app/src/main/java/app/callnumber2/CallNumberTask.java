/*
 * Polls a remote call-number service on a java.util.Timer thread and passes each new result to a
 * template listener and to count tracking. applyConfig must run before execute, because execute
 * reads the store id and interval once, signs the parameters and starts the timer. The URL list
 * stays shared between the two threads and is guarded by its own lock. Each tick posts the
 * parameters to the first or second URL, and parseResponse drops repeated bodies, extracts the
 * "body" object on status 200, hands it to the handler for pushing and compares table counts. stop
 * cancels the timer, detaches the listener and clears the singleton.
 */
package app.callnumber2;

import app.callnumber.CallNumberModule;
import app.callnumber.CallNumberTemplateListener;
import app.core.Logger2;
import app.data.PlayerScreenInfo;
import app.dorsazo.client.HistoryStore;
import app.worker.BaseTask;
import ashy.earl.player.ItemPlayer;
import helper.DataHelper;
import helper.LogSuffix;
import net.jalvovia.HttpUtils;
import tags.LogTags;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CallNumberTask extends BaseTask {

    /**
     * Volatile so the double-checked getInstance publishes a fully built object; stop sets it back
     * to null.
     */
    public static volatile CallNumberTask instance;

    /**
     * 串号值
     */
    private int bigTable;
    /**
     * Last seen counts for the three table sizes; they start at 0, so a first response with
     * all-zero counts reports nothing.
     */
    private int middleTable;
    private int smallTable;
    /**
     * Filled with store_id and sign by execute and reused unchanged as the JSON body of every
     * request.
     */
    private final HashMap params = new HashMap();
    /**
     * Written on the timer thread by parseResponse and read by the handler when message 2 arrives.
     */
    private JSONObject body = null;

    private String storeId = null;
    /**
     * Kept positive by applyConfig and read only when execute schedules the timer.
     */
    private int intervalSeconds = 2;

    /**
     * 叫号数据接口
     */
    private final ArrayList numbers = new ArrayList<>();

    //播放器对象
    private ItemPlayer player = null;
    /**
     * Raised only when parseResponse receives a null response; values from 30 to 60 switch polling
     * to the second URL.
     */
    private int failureCount = 0;

    /**
     * 上次返回的数据
     */
    private String lastResponse = null;
    private String lastErrorMessage = null;

    /**
     * timer定时器，优势是定时器任务放在单独的线程中.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    /**
     * handler发送消息。
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // parseResponse sends message 2 after a 200 response; it runs on the thread whose
            // Looper this handler was created on.
            switch (msg.what) {
                case 2:
                    // dataCache is null after stop, so a message still queued at that point is
                    // ignored.
                    if (dataCache != null) {
                        dataCache.setPushParams(CallNumberTask.this.body);
                        List videoViewList = dataCache.getCallTableListView();
                        dataCache.sendPushToPlayers(videoViewList, CallNumberTask.this.body);
                    }
                    break;
            }
        }
    };

    /**
     * 播放数据缓存
     */
    private CallNumberTemplateListener dataCache;

    public CallNumberTask() {
        dataCache = new CallNumberTemplateListener();
        JSONObject bodyJson = null;
        try {
            // Seeds the listener with zero counts under the same keys updateTableCounts reads, so
            // views have parameters before the first response.
            bodyJson = new JSONObject("{\"bigTable\":0,\"smallTable\":0,\"inTable\":0}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.dataCache.setPushParams(bodyJson);
    }

    /**
     * Builds a call event with the act type, Unix time in seconds, table and number, and only logs
     * it.
     */
    private void reportData(String table,int number) {
        JSONObject callOrderJsonObject = new JSONObject();
        JSONObject actInfoJsonObject = new JSONObject();
        try {
            callOrderJsonObject.put("provider", "acmesign");
            callOrderJsonObject.put("act_type", "call");
            callOrderJsonObject.put("act_ts", System.currentTimeMillis() / 1000);
            actInfoJsonObject.put("table", table);
            actInfoJsonObject.put("number", number);
            callOrderJsonObject.put("act_info", actInfoJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger2.debugFormat(LogTags.TAG,"%s","[SpeekCallNumber] [reportData] callOrderJsonObject:" + callOrderJsonObject.toString());
    }

    @Override
    public void execute() {
        // 计算签名。
        params.put("store_id", this.storeId);
        // The signature is computed once, after store_id is set, so a later applyConfig does not
        // reach requests until execute runs again.
        params.put("sign", DataHelper.sign(params));

        this.timer = new Timer("RequestCallNumberTask");
        // 串号数据接口源于远程url返回的数据
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                RequestBody requestBody = HttpUtils.buildJsonBody(params);
                String url;
                // Locked because applyConfig may replace the URLs from another thread while a tick
                // picks one.
                synchronized (numbers) {
                    // With no URLs the tick does nothing, and the timer keeps firing until
                    // applyConfig supplies some.
                    if (numbers.size() <= 0)
                        return;

                    // 失败次数在30到60之间且有第二个地址时使用第二个地址
                    if (failureCount >= 30 && failureCount <= 60 && numbers.size() >= 2) {
                        url = (String) numbers.get(1);
                    } else {
                        // Past 60 the count restarts at zero; outside the 30 to 60 window the
                        // first URL is used.
                        if (failureCount > 60) {
                            failureCount = 0;
                        }
                        url = (String) numbers.get(0);
                    }
                }

                Response apiClient = null;
                try {
                    apiClient = HttpUtils.postJson(CallNumberModule.okHttpClient, url, requestBody);
                } catch (IOException e) {
                    // Only a message that differs from the last logged one is written, so a run of
                    // identical failures leaves one entry; this path does not touch failureCount.
                    if (!TextUtils.equals(lastErrorMessage, e.getMessage())) {
                        // 记录错误返回信息的日志
                        String detailedMessage = e.getMessage();
                        Logger2.debugFormat(LogTags.TAG, "%s", "e:" + e.getMessage());
                        HistoryStore.getInstance().addEntry(LogTags.REQUEST_ERROR, e.getMessage() + LogSuffix.get(),null);
                        lastErrorMessage = detailedMessage;
                    }
                    return;
                }
                parseResponse(apiClient);
            }
        };

        HistoryStore.getInstance().addEntry(LogTags.CALL_NUMBER, "请求叫号任务开始工作",null);
        // 启动定时器,在延时0毫秒之后，再以后面的毫秒时间间隔循环运行对象里函数体
        timer.schedule(timerTask, 0, intervalSeconds * 1000);
    }

    /**
     * 任务停止时的回收资源。
     */
    public void stop() {
        // 标记非激活。
        active = false;

        // 取消定时器
        if (timer != null) {
            // Cancel stops further ticks but lets a running tick finish; purge drops the cancelled
            // task from the queue.
            timer.cancel();
            timer.purge();
            timer = null;
            timerTask.cancel();
            timerTask = null;
        }

        // 释放缓存对象。
        if (player != null) {
            player.removeListener(dataCache);
            player = null;
        }
        dataCache = null;

        this.instance = null;
    }

    /**
     * 根据叫号数据更新各桌型号码，号码变化时上报。
     */
    public void updateTableCounts(JSONObject body) {
        if (null == body) {
            return;
        }
        // Counts are read only when isQueue is absent or JSON null; optInt gives 0 for a missing
        // key, and the middle count comes from "inTable".
        if (body.isNull("isQueue")) {
            int currBigTable = body.optInt("bigTable", 0);
            int currMiddleTable = body.optInt("inTable", 0);
            int currSmallTable = body.optInt("smallTable", 0);

            // Each count is stored and reported only when it changes: bigTable 0 and a response
            // with 5 stores 5 and reports ("big", 5), and a second 5 reports nothing.
            if( bigTable != currBigTable){
                bigTable = currBigTable;
                reportData("big",currBigTable);
            }

            if( middleTable != currMiddleTable){
                middleTable = currMiddleTable;
                reportData("middle",currMiddleTable);
            }

            if( smallTable != currSmallTable){
                smallTable = currSmallTable;
                reportData("small",currSmallTable);
            }
        }
    }

    /**
     * 根据配置信息更新串号任务的运行环境
     *
     * @param info 叫号配置信息
     */
    public void applyConfig(PlayerScreenInfo.CallNumInfo info) {
        // apply store id
        this.storeId = info.storeId;

        // apply time interval
        int interval = info.requestGap;
        // A zero or negative gap falls back to 2 seconds.
        if (interval <= 0) {
            interval = 2;
        }
        this.intervalSeconds = interval;

        // The list is replaced under the same lock the tick uses, so a tick sees either the old
        // list or the new one.
        synchronized (numbers) {
            // remove all old urls
            numbers.clear();

            // apply new data items
            numbers.addAll(info.urls);
        }
    }

    public void setPlayer(ItemPlayer player) {
        Logger2.debugFormat(LogTags.TAG, "%s", "[RequestCallNumberTask] [setPlayer]");

        // A null player only detaches the listener from the current player.
        if (player == null && this.player != null) {
            this.player.removeListener(dataCache);
            this.player = null;
            return;
        }
        // The listener is detached from the old player before it is attached to the new one.
        if (this.player != null) {
            this.player.removeListener(dataCache);
        }
        this.player = player;

        if (player != null) {
            player.addListener(dataCache);
        }
    }

    private void parseResponse(Response response) {
        if (null == response) {
            // 接口返回失败的次数。
            failureCount++;
            return;
        }

        ResponseBody responseBody = response.body();
        if( null == responseBody ){
            return;
        }
        String bodyString = null;
        try {
            // string() reads the whole body; on IOException bodyString stays null and the branch
            // below logs it.
            bodyString = responseBody.string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null == bodyString) {
            // 响应内容为空时记录日志。
            HistoryStore.getInstance().addEntry(LogTags.CALL_NUMBER, response + "#body_is_null#" + LogSuffix.get(), null);
            return;
        }

        // Unchanged data is neither logged nor pushed again; because lastResponse is set before
        // the status check, a repeated non-200 body is skipped too.
        if (TextUtils.equals(lastResponse, bodyString)) {
            return;
        }

        lastResponse = bodyString;
        Logger2.debugFormat(LogTags.TAG, "%s", "[RequestCallNumberTask] [parseResponseInfo] response:" + response + "#" + bodyString);

        HistoryStore.getInstance().addEntry(LogTags.CALL_NUMBER, response + "#" + bodyString + LogSuffix.get(), null);

        // check status code
        if (response.code() == 200) {
            try {
                // Invalid JSON ends here without a push; a missing "body" key leaves body null,
                // which is still posted and which updateTableCounts ignores.
                JSONObject root = new JSONObject(bodyString);
                // 初始化消息推送的数据
                body = root.optJSONObject("body");
            } catch (JSONException e) {
                return;
            }
            // 通过handler发送数据
            Message msg = handler.obtainMessage();
            // Pushing happens on the handler's thread, while updateTableCounts below runs on the
            // timer thread.
            msg.what = 2;
            handler.sendMessage(msg);
            //刷新三种数据框
            updateTableCounts(body);
        }
        else {
            // 记录状态码异常时的响应内容。
            HistoryStore.getInstance().addEntry(LogTags.RESPONSE_ERROR, bodyString + LogSuffix.get(), null);
        }
    }

    public static CallNumberTask getInstance(){
        if( instance == null){
            // The class lock stops two threads from both creating an instance, and the second null
            // check skips creation when another thread got there first.
            synchronized ( CallNumberTask.class ){
                if( instance == null){
                    instance = new CallNumberTask();
                }
            }
        }
        return instance;
    }


}
