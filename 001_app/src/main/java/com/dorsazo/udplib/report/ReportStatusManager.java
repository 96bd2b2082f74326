/*
 * Debounces live-service and player status changes and reports them to the server.
 * reportLiveServer and reportPlayer each store a changed status in a volatile cache, cancel any
 * pending report of the same kind and start a fresh 90-second Timer. When that timer fires, it
 * reads the cached status, maps it to a four-digit code, builds a JSON message and posts a
 * ReportStatusApi to one background handler thread. Rapid changes therefore yield one report, sent
 * 90 seconds after the last change and carrying the newest status. Live and player reports use
 * separate timers and never cancel each other.
 */
package com.dorsazo.udplib.report;

import com.dorsazo.player.base.app.AppContext;
import app.core.Logger2;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dorsazo.data.ScreenInfo;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.screen2.ScreenClient;

/**
 * 上报直播服务和播放器的状态
 */
public class ReportStatusManager {
    private final String TAG = "ReportStatusManager";

    /**
     * The holder class is initialised on the first call to get(), so the single instance and its
     * handler thread are created lazily under the JVM's class-initialisation rules, without
     * explicit locking.
     */
    private static class LazyReportStatusManagerHolder{
        public static ReportStatusManager lazyInstance = new ReportStatusManager();
    }

    public static ReportStatusManager get(){
        return ReportStatusManager.LazyReportStatusManagerHolder.lazyInstance;
    }

    /**
     * Handler on the dedicated thread started in the constructor; all network reports run on it
     * one after another.
     */
    private Handler mHandler;
    /**
     * mTimer holds the pending live report and mPlayerTimer the pending player report; each Timer
     * runs its own thread and is cancelled and replaced on every accepted change.
     */
    private Timer mTimer;
    private Timer mPlayerTimer;
    /**
     * Both caches start at 0, which matches no constant, so the first nonzero status is accepted;
     * they are volatile because the timer threads read them.
     */
    private volatile int cachePlayerStatus; // 播放器播放状态     0020: 播放成功（首次播放时) 0021:播放出错 0022: 加载播放时 0023: 播放结束 0024: 状态未知  0025: 卡顿   0026: PLAYER_BLUR
    private volatile int cacheLiveServerStatus; // 直播处理状态     0010 :命令处理时 0011 :触发开始命令 0012: 触发停止命令 0013 :获取直播信息 DNS 解析失败 0014: 直播流准备推流 0015: 推流成功 0016: 状态未知

    public static final int LIVE_SERVER_IM_RECEIVE_CMD      = 16;//命令处理时
    public static final int LIVE_SERVER_API_START           = 17;//触发开始命令
    public static final int LIVE_SERVER_API_STOP            = 18;//触发停止命令

    public static final int LIVE_SERVER_PUSH_STREAM_PUSHED  = 21; //推流成功
    public static final int LIVE_SERVER_PUSH_STREAM_STOP    = 22;//停止推流
    public static final int LIVE_SERVER_PUSH_STREAM_PREPARE = 25;//准备开启推流

    public static final int LIVE_SERVER_DNS_ERROR           = 24; //dns解析失败

    public static final int PLAYER_PLAYED                   = 32;//播放成功
    public static final int PLAYER_ERROR                    = 33;//播放出错
    public static final int PLAYER_RECEIVE_PREPARE          = 34;//加载播放时
    public static final int PLAYER_RECEIVE_END              = 35;//播放结束
    public static final int PLAYER_END                      = 36;
    public static final int PLAYER_STUCK                    = 37;//卡顿
    public static final int PLAYER_BLUR                     = 38;

    /**
     * A report's status_code is one of these prefixes with the four-digit code from switchLiveCode
     * or switchPlayerCode appended, for example REPORT_STATUS_PLAYER followed by "0021" for
     * PLAYER_ERROR.
     */
    private final String REPORT_STATUS_LIVE     = "440040000001";//直播处理状态代码
    private final String REPORT_STATUS_PLAYER   = "440040000002";//播放器播放状态代码
    private final String REPORT_STATUS_DNS_ERROR = "140040000001";//dns解析失败

    private ReportStatusManager(){
        HandlerThread handlerThread = new HandlerThread("ReportStatusManager-HandlerThread");
        handlerThread.start();
        this.mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Builds the live-report JSON keyed by the screen's key string; returns null when the screen
     * client has no screen info yet or a put fails, and the caller then sends nothing.
     */
    private String createScreenKeyMsg(String statusCode){
        JSONObject jsonObject = new JSONObject();
        try {
            ScreenInfo screenInfo = ScreenClient.getInstance().getScreenInfo();
            if (screenInfo ==null ){
                return null;
            }
            jsonObject.put("screen_key", screenInfo.key);
            // Seconds since the epoch as a double, computed as milliseconds / 1000.
            jsonObject.put("created_time", System.currentTimeMillis() / 1000.0);
            jsonObject.put("app_name", AppContext.getAppName());
            jsonObject.put("status_code", statusCode);
            jsonObject.put("version", "1.0.0");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * Same payload as createScreenKeyMsg, but screen_key holds the numeric screen ID passed in, so
     * no screen-info lookup happens here.
     */
    private String createMsg(String statusCode, long screenId){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("screen_key", screenId);
            jsonObject.put("created_time", System.currentTimeMillis() / 1000.0);
            jsonObject.put("app_name", AppContext.getAppName());
            jsonObject.put("status_code", statusCode);
            jsonObject.put("version", "1.0.0");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject.toString();
    }

    /**
     * Maps a live constant to its four-digit code; values with no case, such as
     * LIVE_SERVER_PUSH_STREAM_STOP (22), fall through to the unknown code "0016".
     */
    private String switchLiveCode(int liveStatus){
        String code="0016";// 状态未知
        switch (liveStatus){
            case LIVE_SERVER_IM_RECEIVE_CMD://0010
                code = "0010";
                break;
            case LIVE_SERVER_API_START://0011
                code = "0011";
                break;
            case LIVE_SERVER_API_STOP://0012
                code = "0012";
                break;
            case LIVE_SERVER_PUSH_STREAM_PREPARE://0014
                code = "0014";
                break;
            case LIVE_SERVER_PUSH_STREAM_PUSHED://0015
                code = "0015";
                break;
            case LIVE_SERVER_DNS_ERROR ://0013
                code = "0013";
                break;
        }
        return code;
    }

    /**
     * Maps a player constant to its code; PLAYER_END (36) has no case and reports as unknown
     * "0024", like any other unlisted value.
     */
    private String switchPlayerCode(int playerStatus){
        String code="0024";// 状态未知
        switch (playerStatus){
            case PLAYER_PLAYED :        code="0020"; break; //播放成功（首次播放时)
            case PLAYER_ERROR  :        code="0021"; break; //播放出错
            case PLAYER_RECEIVE_PREPARE: code="0022"; break; //加载播放时
            case PLAYER_RECEIVE_END :    code="0023"; break; //播放结束
            case PLAYER_STUCK:          code="0025"; break; //卡顿
            case PLAYER_BLUR :          code="0026"; break;
        }
        return code;
    }

    /**
     * 上报直播服务器状态
     * @param liveStatus 状态
     */
    public void reportLiveServer(int liveStatus)
    {
        //必须状态变换
        if(cacheLiveServerStatus == liveStatus)
        {
            return;
        }
        //如果状态之前是dns失败并且新状态值更小则不做处理
        if (cacheLiveServerStatus == LIVE_SERVER_DNS_ERROR&&cacheLiveServerStatus>liveStatus){
                return;
        }
        cacheLiveServerStatus = liveStatus;
        // mTimer serves live reports only, so a new live report cancels the pending live report.
        // Only one live report waits at a time.
        if(mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer=new Timer();

        Log.d(TAG, "reportLiveServer() " + switchLiveCode(cacheLiveServerStatus));

        //90s定时上报，后面被置顶会覆盖前面的置顶,只发送最新状态
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Reads the cache when the timer fires, not the argument given at scheduling, so
                // the report reflects the latest accepted status.
                String msg  = REPORT_STATUS_LIVE+switchLiveCode(cacheLiveServerStatus);
                if (LIVE_SERVER_DNS_ERROR ==cacheLiveServerStatus){//dns解析失败上报不同的code
                    msg = REPORT_STATUS_DNS_ERROR+switchLiveCode(cacheLiveServerStatus);
                }
                String screenKeyMsg = ReportStatusManager.this.createScreenKeyMsg(msg);
                if (screenKeyMsg!=null) {
                    Logger2.debug(TAG, "reportLiveServer() " + screenKeyMsg);
                    // Posting hands the network call to the handler thread, so the Timer thread
                    // returns at once.
                    ReportStatusManager.this.mHandler.post(new ReportStatusApi(screenKeyMsg));
                }
            }
        }, 90*1000);
    }

    /**
     * 上报播放器状态
     * @param playerStatus 状态
     */
    public void reportPlayer(int playerStatus){
        // Without screen info there is no screen ID, so the report is dropped silently and the
        // cache stays unchanged.
        ScreenInfo screenInfo = ScreenClient.getInstance().getScreenInfo();
        if (screenInfo ==null ){
            return;
        }
        reportPlayer(playerStatus,screenInfo.id);
    }

    /**
     * 上报播放器状态
     * @param playerStatus 状态
     */
    public void reportPlayer(int playerStatus, long screenId){
        //必须状态变换
        if(cachePlayerStatus == playerStatus)
        {
            return;
        }
        // Unlike the live path there is no DNS-error rule: any different status replaces the
        // cached one.
        cachePlayerStatus = playerStatus;
        if(mPlayerTimer != null)
        {
            mPlayerTimer.cancel();
            mPlayerTimer = null;
        }
        mPlayerTimer=new Timer();

        //90s定时上报，后面被置顶会覆盖前面的置顶
        mPlayerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String msg = REPORT_STATUS_PLAYER +switchPlayerCode(cachePlayerStatus);
                // screenId is captured from the call that scheduled this task, while the status is
                // read fresh from the cache when the task fires.
                String screenMsg = ReportStatusManager.this.createMsg(msg, screenId);
                if (screenMsg!=null) {
                    Logger2.debug(TAG, "reportPlayer() " + screenMsg);
                    ReportStatusManager.this.mHandler.post(new ReportStatusApi(screenMsg));
                }
            }
        }, 90*1000);
    }


}
