/*
 * Turns live-stream commands into URL fields and drives a loading overlay while the stream's
 * audio/video data is empty. Config updates from LiveConfigLoader set dataUrl, musicIp and
 * localMusic. UDP start commands from PlayerAndLiveClient set rtspUrl. Both listeners are
 * registered in init, so nothing is received before it runs. The player reports loss and recovery
 * through the listener returned by getCallback, which posts show, hide and timeout messages to a
 * main-looper Handler, so overlay work runs on the main thread.
 */
package ashy.earl.player_normal.live;

import app.res2.LoadingOverlay;

import app.cache2.CacheManager2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.udplib.PlayerAndLiveClient;
import com.dorsazo.udplib.bean.UDPCmdData;

import app.model.ScopeType;
import com.dorsazo.player.base.app.AppContext;
import style.LoadingStyle;
import app.screen2.ScreenClient;
import app.core.Logger2;

/*
 * <p/>
 * live相关的udp指令
 */
public class LiveUdpManager extends AppBase {
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile LiveUdpManager instance;

    /**
     * rtspIjkPlayer 接口回调
     */
    public interface AvCodeListener {
        /**
         * 音视频数据为空
         */
        void onAvCodeEmpty();

        /**
         * 音视频数据恢复
         */
        void onAvCodeOk();
    }

    private final PlayerAndLiveClient playerClient = PlayerAndLiveClient.get();

    private final ScreenInfo screenInfo = ScreenClient.getInstance().getScreenInfo();

    private volatile String rtspUrl = "";
    private volatile boolean localMusic = false;
    private volatile String musicIp = "";

    private volatile String dataUrl = "";

    private String rtmpUrl = "";
    private final String rtspUrlTemplate = "rtsp://127.0.0.1:1554/RtspLive/hdlRtspLive1";

    private boolean showLoading = false;

    private AvCodeListener callback;

    private final String loadingTag = "LOADING_SHOW_HDL";

    @Override
    protected void init() {
        playerClient.addUDPMulticastPlayerListener(udpListener);
        LiveConfigLoader.addListener(dataListener);
        resetCallback();
    }

    public void start() {
        initAfter(ScreenManager.getInstance(), CacheManager2.getInstance());
        RtspIjkPlayer.setupCreator();
        // The player side of the UDP link to the live server.
        playerClient.startUdpClient();
    }

    /**
     * Falls back to defaultCallback whenever none is set, so callers never get null.
     */
    public AvCodeListener getCallback() {
        if (callback == null) {
            callback = defaultCallback;
        }
        return callback;
    }

    LiveConfigLoader.DataChangeListener dataListener = this::onDataReceived;

    /**
     * Acts only on non-default data whose control is "start" or "stop" and whose screenId is
     * positive. A start with an empty rtspUrl is ignored. A start whose rtspUrl contains the
     * localVideoMusicIp marker turns local music on and takes the second '#'-separated part as the
     * music IP, e.g. "localVideoMusicIp#hostA" gives "hostA", or a fixed address when there is no
     * second part; dataUrl is left unchanged then. Any other start, and every stop, turns local
     * music off and copies rtspUrl into dataUrl, so a stop may store an empty string.
     */
    private void onDataReceived(LiveConfigData data) {
        if (!LiveConfigData.DEFAULT.equals(data)) {
            if ("start".equals(data.control) || "stop".equals(data.control)) {
                if (data.screenId > 0) {
                    Logger2.debug("LiveUdpManager", "DataHelper.DataListener -> " + data);
                    if ("start".equals(data.control)) {
                        if (TextUtils.isEmpty(data.rtspUrl)) {
                            return;
                        }
                        if (data.rtspUrl.contains("localVideoMusicIp")) {
                            String[] mMusics = data.rtspUrl.split("#");
                            setLocalMusic(true);
                            if (mMusics.length > 1) {
                                setMusicIp(mMusics[1]);
                            } else {
                                setMusicIp("10.110.0.10");
                            }
                        } else {
                            setLocalMusic(false);
                            setDataUrl(data.rtspUrl);
                        }
                    } else {
                        setLocalMusic(false);
                        setDataUrl(data.rtspUrl);
                    }
                }
            }
        }
    }

    PlayerAndLiveClient.UDPMulticastPlayerListener udpListener = new PlayerAndLiveClient.UDPMulticastPlayerListener() {

        @Override
        public void fromLiveRtmpUrl(UDPCmdData cmdData) {

        }

        @Override
        public void fromLiveStart(UDPCmdData cmdData) {
            if (cmdData != null && !TextUtils.isEmpty(cmdData.getRtmpUrl())
                    && !TextUtils.equals(cmdData.getRtmpUrl(), rtmpUrl)) {
                rtmpUrl = cmdData.getRtmpUrl();
                rtspUrl = rtspUrlTemplate.replace("127.0.0.1", rtmpUrl);
                Logger2.debug("LiveUdpManager", "fromLiveRtmpUrl() " + rtspUrl);
                setRtspUrl(rtspUrl);
            }
        }

        @Override
        public void fromLiveKeepAlive() {

        }

        @Override
        public void fromLiveStop() {

        }

    };


    /**
     * 音视频是否为空
     */
    private static boolean avCodeEmpty;
    private final int timeoutMessage = 18;
    /**
     * Posting through the main looper runs overlay work on the main thread whichever thread sends
     * the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 16: // 显示 loading
                    showLoading();
                    break;

                // Hiding also cancels the timeout and clears showLoading, so when showLoading has
                // scheduled its 100-second auto-hide, that message removes the 120-second timeout
                // before it fires.
                case 17: // 显示了loading，要去隐藏
                    hideLoading();
                    cancelTimeout();
                    break;

                // Reached only if nothing hid the overlay first. avCodeEmpty stays true, so later
                // onAvCodeEmpty calls are ignored until onAvCodeOk arrives.
                case timeoutMessage: // 超时计时的消息：2分钟
                    Logger2.debug("LiveUdpManager", "start2MinutesTimer() -> TimerTask");
                    playerClient.playerToAVEmpty();
                    postHideLoading();
                    cancelTimeout();
                    break;
            }
            return false;
        }
    });


    private final int MSG_SHOW_LOADING = 16;
    private final int MSG_HIDE_LOADING = 17;


    /**
     * Acts once per outage: onAvCodeEmpty is skipped while avCodeEmpty is true or showLoading is
     * set, otherwise it marks empty, posts the show and arms the timeout. onAvCodeOk undoes only
     * such a marking.
     */
    private final AvCodeListener defaultCallback = new AvCodeListener() {
        @Override
        public void onAvCodeEmpty() {
            if (!isAvCodeEmpty() && !showLoading) {
                setAvCodeEmpty(true);
                showLoading = true;
                Logger2.error("LiveUdpManager", "RtspIjkPlayer -> avCodeEmptyIsError()");
                postShowLoading();
                startTimeout();
            }
        }

        @Override
        public void onAvCodeOk() {
            if (isAvCodeEmpty()) {
                Logger2.error("LiveUdpManager", "RtspIjkPlayer -> avCodeIsOk()");
                setAvCodeEmpty(false);
                postHideLoading();
                cancelTimeout();
            }
        }
    };

    private void postHideLoading() {
        handler.sendEmptyMessage(MSG_HIDE_LOADING);
    }

    private void postShowLoading() {
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
    }

    private void startTimeout() {
        // 2分钟后超时
        handler.sendEmptyMessageDelayed(timeoutMessage, 120000);
    }

    private void cancelTimeout() {
        handler.removeMessages(timeoutMessage);
        showLoading = false;
    }

    /**
     * 隐藏 loading
     */
    private void hideLoading() {
        // The overlay is touched only when envToken starts with "hdl"; otherwise show and hide do
        // nothing, though flags and timeout still change.
        if (null != screenInfo && screenInfo.envToken.startsWith("hdl")) {
            Logger2.debug("LiveUdpManager", "loadingHide()");
            LoadingOverlay.dismiss();
            LoadingOverlay.remove(loadingTag, true);
        }
    }

    /**
     * Replaces any overlay on screen with one under loadingTag, then restarts the 100-second
     * auto-hide so repeated shows don't queue extra hide messages.
     */
    private void showLoading() {
        if (null != screenInfo && screenInfo.envToken.startsWith("hdl")) {
            Logger2.debug("LiveUdpManager", "loadingShow()");
            if (LoadingOverlay.isShowing()) {
                LoadingOverlay.dismiss();
                LoadingOverlay.remove(loadingTag, true);
            }
            LoadingOverlay.with(AppContext.get())
                    .scope(ScopeType.ALL_TIME)
                    .style(LoadingStyle.DEFAULT)
                    .tag(loadingTag)
                    .flags(true, true)
                    .show();
            handler.removeMessages(MSG_HIDE_LOADING);
            // 100秒过后隐藏loading
            handler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, 100000);
        }
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getRtspUrl() {
        return rtspUrl;
    }

    public String getMusicIp() {
        return musicIp;
    }

    public boolean isLocalMusic() {
        return localMusic;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setRtspUrl(String rtspUrl) {
        this.rtspUrl = rtspUrl;
    }

    public void setLocalMusic(boolean localMusic) {
        this.localMusic = localMusic;
    }

    public void setMusicIp(String musicIp) {
        this.musicIp = musicIp;
    }

    private static boolean isAvCodeEmpty() {
        return avCodeEmpty;
    }

    private static void setAvCodeEmpty(boolean isEmpty) {
        avCodeEmpty = isEmpty;
    }

    /**
     * Double-checked locking: the fast path skips the lock once set, and the check inside the lock
     * stops two threads from each creating an instance.
     */
    public static LiveUdpManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (LiveUdpManager.class) {
            if (instance == null) {
                instance = new LiveUdpManager();
            }
        }
        return instance;
    }

    public void resetCallback() {
        callback = defaultCallback;
    }


    /**
     * Re-applies the overlay that matches showLoading: shown while an outage is pending, hidden
     * otherwise.
     */
    public void refreshView() {
        if (null != screenInfo && screenInfo.envToken.startsWith("hdl")) {
            // 是否显示了 loading，没有显示，则隐藏它
            if (!showLoading) {
                Logger2.debug("LiveUdpManager", "setUpView() hide() ");
                hideLoading();
            } else {
                Logger2.debug("LiveUdpManager", "setUpView() show() ");
                showLoading();
            }
        }
    }

    /**
     * Runs on the calling thread and leaves the timeout and showLoading as they are.
     */
    public void hideLoadingNow() {
        hideLoading();
    }
}
