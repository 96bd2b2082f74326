/*
 * Relays UDP multicast commands between a live relay device and player devices through the shared
 * UdpManager singleton, and keeps local status records for reporting. Incoming packets reach
 * udpSocketListener, which sends type-1 packets to matchCMDFromLive (fanned out to player
 * listeners) and type-2 packets to matchCMDFromPlayer. matchCMDFromPlayer tracks screen ids in
 * lists, shared under this object's monitor with two 20-second Timer tasks, and fans results out
 * to live listeners. The outgoing methods each build a UDPCmdData stamped with type, command,
 * package name and VERSION, and multicast it. startUdpClient or startUdpServer must run first so
 * that socketStarted knows which start-up action to take. Static helpers turn status codes into
 * English or Chinese text and advice, which the save methods store.
 */
package com.dorsazo.udplib;

import com.dorsazo.player.base.app.AppContext;

import android.text.TextUtils;

import app.core.Logger2;
import app.screen2.ScreenClient;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.udplib.bean.LocalStatusData;
import com.dorsazo.udplib.bean.UDPCmdData;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Play And Live Device's UDP Client Manage
 */
public class PlayerAndLiveClient {

    private final String TAG = "PlayerAndLiveClient";
    /**
     * Written into every outgoing packet through setVersion.
     */
    private final int VERSION = 1;
    /**
     * Volatile so the unlocked first check in get() sees a fully built instance published by
     * another thread.
     */
    private static volatile PlayerAndLiveClient instance;
    private final UdpManager mUdpManager;
    /**
     * Shared by saveLiveStatus and savePlayerStatus, so whichever ran last wins; getLiveStatus and
     * getPlayerStatus both read it.
     */
    private final LocalStatusData mLocalStatusData;
    /**
     * Filled only by savePlayerKFCStatus and read by getPlayerKFCStatus, so it is independent of
     * mLocalStatusData.
     */
    private final LocalStatusData mKFCLocalStatusData;

    /**
     * Packet type values the listener routes on; the send methods write the same numbers as the
     * literals 1 and 2.
     */
    private static final int TYPE_LIVE = 1;
    private static final int TYPE_PLAYER = 2;
    private final int START_UDP_SERVER = 34;
    private final int START_UDP_CLIENT = 36;
    /**
     * Stays -1 until startUdpServer or startUdpClient sets it, so a socketStarted callback before
     * then does nothing.
     */
    private int switchStartUdp = -1;
    private final ScreenClient mScreenClient;
    /**
     * Field initializers run before the constructor body, so this object exists by the time the
     * constructor registers it with mUdpManager.
     */
    UdpManager.UdpSocketListener udpSocketListener = new UdpManager.UdpSocketListener() {

        @Override
        public void receiveUdpMulticast(UDPCmdData data) {
            // Packets carrying this app's own package name are dropped, as are null packets; a
            // type other than 1 or 2 also falls through and is ignored.
            if (data == null || TextUtils.equals(data.getPackageName(), AppContext.getPackageName())) {
                return;
            }
            if (data.getType() == TYPE_LIVE) {
                matchCMDFromLive(data);
            } else if (data.getType() == TYPE_PLAYER) {
                matchCMDFromPlayer(data);
            }
        }

        @Override
        public void socketStarted() {
            // Server start (live role) asks live listeners to restart; client start (player role)
            // multicasts a request for the live stream.
            if (switchStartUdp == START_UDP_SERVER) {
                liveRestart();
            } else if (switchStartUdp == START_UDP_CLIENT) {
                playerToLiveStart();
            }
        }
    };
    /**
     * Screen ids seen in keep-alive packets since liveToPlayerCheckState last cleared it; the
     * contains check keeps each id once.
     */
    private final List<Long> cacheScreens;
    /**
     * Last screen list reported to live listeners. The keep-alive timer compares against it, so an
     * unchanged set is not reported twice.
     */
    private final List<Long> keepAliveScreens;
    /**
     * Screen ids that reported PLAYER_PLAY_STATUS_STARTED; this is the denominator for the
     * av-empty majority test and is cleared each time that timer fires.
     */
    private final List<Long> idOfStatisticsScreens;
    /**
     * Screen ids that reported an empty audio/video stream in the current 20-second window.
     */
    private final List<Long> avEmptyScreens;
    /**
     * Debounce timer for the av-empty majority check, replaced whenever a new av-empty screen
     * arrives.
     */
    private Timer idOfStatisticsTimer = null;

    /**
     * Debounce timer for keep-alive reporting, replaced whenever a new keep-alive screen arrives.
     */
    private Timer mTimer = null;
    private final List<UDPMulticastLiveListener> listLive;
    private final List<UDPMulticastPlayerListener> listPlayer;

    private static final String CMD_LIVE_YES_LIVE = "cmd_live_yes_live";
    private static final String CMD_LIVE_NO_LIVE = "cmd_live_no_live";
    private static final String CMD_LIVE_CHECK_PLAYER_STATE = "cmd_live_check_player_state";
    private static final String CMD_LIVE_INIT_LIVE = "cmd_live_init_live";
    private static final String CMD_PLAYER_REQUEST_LIVE = "cmd_player_request_live";
    private static final String CMD_PLAYER_PLAY_STATUS = "cmd_player_play_status";
    private static final String CMD_PLAYER_KEEP_ALIVE = "cmd_player_keep_alive";
    private static final String CMD_PLAYER_AV_EMPTY = "cmd_player_av_empty";
    private static final String CMD_PLAYER_ID_OF_STATISTICS = "cmd_player_ID_of_statistics";

    public static final int PLAYER_PLAY_STATUS_ERROR = 129;
    public static final int PLAYER_PLAY_STATUS_PLAYING = 130;
    public static final int PLAYER_PLAY_STATUS_PREPARE = 131;
    public static final int PLAYER_PLAY_STATUS_STARTED = 132;
    public static final int PLAYER_PLAY_STATUS_END = 133;
    public static final int PLAYER_PLAY_STATUS_NOT_LIVE_RTSP = 134;
    public static final int PLAYER_PLAY_AUDIO_ERROR = 135;
    public static final int PLAYER_PLAY_AUDIO_PLAYED = 136;
    public static final int PLAYER_PLAY_AUDIO_END = 137;
    public static final int PLAYER_PLAY_STATUS_SETTINGS_STOP = 144;
    public static final int PLAYER_PLAY_STATUS_IDLE = 145;

    public static final int STATE_FFMPEG_RTSP_IDEA = 516;
    public static final int STATE_FFMPEG_RTSP_PUSHED = 512;
    public static final int STATE_FFMPEG_RTSP_STOP = 513;
    public static final int STATE_FFMPEG_RTSP_PUSH_STARTING = 514;
    public static final int STATE_FFMPEG_RTSP_PUSH_END = 515;
    public static int CURRENT_PUSH_SWITCH_STATE = STATE_FFMPEG_RTSP_IDEA;
    public static final int STATE_FFMPEG_RTSP_CHECK_NET = 517;
    public static final int STATE_FFMPEG_RTSP_DNS_ERROR = 518;
    private int currentLiveStatus = STATE_FFMPEG_RTSP_IDEA;


    /**
     * Private so the only instance comes from get(); every list starts empty and the listener is
     * registered last.
     */
    private PlayerAndLiveClient() {
        mUdpManager = UdpManager.get();
        mLocalStatusData = new LocalStatusData();
        mKFCLocalStatusData = new LocalStatusData();
        cacheScreens = new ArrayList<>();
        keepAliveScreens = new ArrayList<>();
        idOfStatisticsScreens = new ArrayList<>();
        avEmptyScreens = new ArrayList<>();
        listLive = new ArrayList<>();
        listPlayer = new ArrayList<>();
        mScreenClient = ScreenClient.getInstance();
        mUdpManager.addUdpSocketListener(udpSocketListener);
    }


    private void fromLiveKeepAlive() {
        // Listeners must not add or remove themselves inside a callback, since the for-each over
        // this ArrayList would then throw ConcurrentModificationException.
        for (UDPMulticastPlayerListener listener : listPlayer) {
            listener.fromLiveKeepAlive();
        }
    }


    private void fromLiveRtmpUrl(UDPCmdData data) {
        for (UDPMulticastPlayerListener listener : listPlayer) {
            listener.fromLiveRtmpUrl(data);
        }
    }


    private void fromLiveStart(UDPCmdData data) {
        for (UDPMulticastPlayerListener listener : listPlayer) {
            listener.fromLiveStart(data);
        }
    }


    private void fromLiveStop() {
        for (UDPMulticastPlayerListener listener : listPlayer) {
            listener.fromLiveStop();
        }
    }


    /**
     * Receives keepAliveScreens itself, not a copy, so a listener sees it change when the next
     * report refills it.
     */
    private void fromPlayerDevice(List<Long> keepAliveScreens) {
        for (UDPMulticastLiveListener listener : listLive) {
            listener.fromPlayerDevice(keepAliveScreens);
        }
    }


    private void fromPlayerRequest() {
        for (UDPMulticastLiveListener listener : listLive) {
            listener.fromPlayerRequest();
        }
    }


    private void fromPlayerStatus(UDPCmdData data) {
        for (UDPMulticastLiveListener listener : listLive) {
            listener.fromPlayerStatus(data);
        }
    }


    /**
     * Double-checked locking: once the instance exists, callers return without taking the class
     * lock.
     */
    public static PlayerAndLiveClient get() {
        if (instance != null) {
            return instance;
        }
        synchronized (PlayerAndLiveClient.class) {
            if (instance == null) {
                instance = new PlayerAndLiveClient();
            }
        }
        return instance;
    }


    private void liveAVEmptyLiveReset() {
        for (UDPMulticastLiveListener listener : listLive) {
            listener.avEmptyLiveReset();
        }
    }


    private void liveRestart() {
        for (UDPMulticastLiveListener listener : listLive) {
            listener.liveRestart();
        }
    }


    /**
     * Unlisted codes, including STATE_FFMPEG_RTSP_CHECK_NET, fall to the default and read the same
     * as the idle state.
     */
    public static String liveStatusToString(int liveStatus) {
        switch (liveStatus) {
            case STATE_FFMPEG_RTSP_IDEA:
                return "liveServer is IDEA";
            case STATE_FFMPEG_RTSP_PUSHED:
                return "liveServer push the streaming service is running...";
            case STATE_FFMPEG_RTSP_DNS_ERROR:
                return "liveServer DNS is error!";
            case STATE_FFMPEG_RTSP_STOP:
                return "liveServer push the streaming service is stop...";
            case STATE_FFMPEG_RTSP_PUSH_STARTING:
                return "liveServer receive cmd_start,live preparing...";
            case STATE_FFMPEG_RTSP_PUSH_END:
                return "liveServer receive cmd_stop,live end!";
            default:
                return "liveServer is IDEA";
        }

    }

    /**
     * 中转设备状态 转中文
     */
    public static String liveStatusToStringCN(int liveStatusToCN) {
        // Same mapping in Chinese; unknown codes also fall back to the idle text. saveLiveStatus
        // puts this text into the stored status string.
        switch (liveStatusToCN) {
            case STATE_FFMPEG_RTSP_IDEA:
                return "本中转设备处于空闲无任务状态";
            case STATE_FFMPEG_RTSP_PUSHED:
                return "本中转设备转推直播流服务正常运行中...";
            case STATE_FFMPEG_RTSP_STOP:
                return "本中转设备转推直播流服务已经停止！";
            case STATE_FFMPEG_RTSP_DNS_ERROR:
                return "本中转设备DNS异常";
            case STATE_FFMPEG_RTSP_PUSH_STARTING:
                return "本中转设备已收到开始命令，正在准备转推直播流...";
            case STATE_FFMPEG_RTSP_PUSH_END:
                return "本中转设备已收到停止命令，正在准备终止转推服务...";
            default:
                return "本中转设备处于空闲无任务状态";
        }

    }

    /**
     * Not synchronized, because it touches no shared lists and only forwards to player listeners.
     */
    private void matchCMDFromLive(UDPCmdData data) {
        // Every live packet reaches fromLiveRtmpUrl first, whatever its command, so player
        // listeners get the URL even for stop or check packets. An unrecognised command gets only
        // this call.
        fromLiveRtmpUrl(data);
        switch (data.getCmd()) {
            case CMD_LIVE_YES_LIVE:
                Logger2.debug(TAG, "UDPManager [FromLive CMD_LIVE_YES_LIVE] ->  " + data);
                fromLiveStart(data);
                break;
            case CMD_LIVE_NO_LIVE:
                Logger2.debug(TAG, "UDPManager [FromLive CMD_LIVE_NO_LIVE] ->  " + data);
                fromLiveStop();
                break;
            case CMD_LIVE_CHECK_PLAYER_STATE:
                Logger2.debug(TAG, "UDPManager [FromLive CMD_LIVE_CHECK_PLAYER_STATE] ->  " + data);
                fromLiveKeepAlive();
                break;
            case CMD_LIVE_INIT_LIVE:
                Logger2.debug(TAG, "UDPManager [FromLive CMD_LIVE_INIT_LIVE] ->  " + data);
                break;
        }
    }


    /**
     * Synchronized on this object, the same monitor the timer tasks lock, so the screen lists
     * never change during a timer's check. Listener callbacks made here run while that lock is
     * held.
     */
    private synchronized void matchCMDFromPlayer(UDPCmdData data) {
        switch (data.getCmd()) {
            case CMD_PLAYER_REQUEST_LIVE:
                Logger2.debug(TAG, "UDPManager [FromPlayer] ->  " + data);
                fromPlayerRequest();
                break;
            case CMD_PLAYER_PLAY_STATUS:
                // Only a STARTED report enrols a screen, and only once; other statuses are
                // forwarded without touching the list.
                if (data.getStatus() == PLAYER_PLAY_STATUS_STARTED && !idOfStatisticsScreens.contains(data.getScreenId())) {
                    idOfStatisticsScreens.add(data.getScreenId());
                    Logger2.debug(TAG, "matchCMDFromPlayer() [CMD_PLAYER_PLAY_STATUS] -> " + idOfStatisticsScreens);
                }
                fromPlayerStatus(data);
                break;
            case CMD_PLAYER_KEEP_ALIVE:
                // Only a screen id not yet cached restarts the timer; repeated keep-alives from
                // known screens do not delay the report. Example: A arrives at t=0 and B at t=5,
                // so the timer is replaced at t=5 and fires at t=25 with [A, B].
                if (!cacheScreens.contains(data.getScreenId())) {
                    cacheScreens.add(data.getScreenId());
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (PlayerAndLiveClient.this) {
                                // cacheScreens holds no duplicates, so equal size plus containsAll
                                // means the same set of ids in any order. Listeners are called
                                // only when the set changed.
                                if (keepAliveScreens.size() != cacheScreens.size() || !keepAliveScreens.containsAll(cacheScreens)) {
                                    Logger2.debug(TAG, "matchCMDFromPlayer() [CMD_PLAYER_KEEP_ALIVE] -> " + cacheScreens);
                                    keepAliveScreens.clear();
                                    keepAliveScreens.addAll(cacheScreens);
                                    fromPlayerDevice(keepAliveScreens);
                                }
                            }
                        }
                    }, 1000 * 20);
                }
                break;
            case CMD_PLAYER_AV_EMPTY:
                // A screen counts once per window, however many av-empty packets it sends; each
                // newly seen screen pushes the check back 20 seconds.
                if (!avEmptyScreens.contains(data.getScreenId())) {
                    avEmptyScreens.add(data.getScreenId());
                    if (idOfStatisticsTimer != null) {
                        idOfStatisticsTimer.cancel();
                        idOfStatisticsTimer = null;
                    }
                    idOfStatisticsTimer = new Timer();
                    idOfStatisticsTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (PlayerAndLiveClient.this) {
                                // Strict majority of started screens. With 5 started, 3 empty
                                // gives 6 > 5 and resets, while 2 empty gives 4 > 5 and does not.
                                // With no started screens, a single empty report triggers the
                                // reset because 2 > 0.
                                if (avEmptyScreens.size() * 2 > idOfStatisticsScreens.size()) { //超过了半数
                                    Logger2.debug(TAG, "matchCMDFromPlayer() [CMD_PLAYER_AV_EMPTY] -> " + avEmptyScreens);
                                    liveAVEmptyLiveReset();
                                }
                                // Both lists are cleared whether or not a reset happened, so
                                // screens must report STARTED again to count in the next window.
                                avEmptyScreens.clear();
                                idOfStatisticsScreens.clear();
                            }
                        }
                    }, 1000 * 20);
                }
                break;
            // Accepted but not acted on.
            case CMD_PLAYER_ID_OF_STATISTICS:
                break;
        }

    }

    /**
     * 状态码对应的处理建议
     */
    public static String playLiveToSolution(int status) {
        // The fallback text for any code without a case, such as PLAYER_PLAY_STATUS_PLAYING or
        // STATE_FFMPEG_RTSP_CHECK_NET.
        String copywriting = "其他未知错误";
        // Live codes (512–518) and player codes (129–145) do not overlap, so one switch can serve
        // both saveLiveStatus and savePlayerStatus.
        switch (status) {
            case STATE_FFMPEG_RTSP_IDEA:
                copywriting = "solution:如果已开启直播，但设备一直处于此步骤，请检查IM是否工作正常(后台截图工具是否正常)，如果截图工具正常则再点击一次开启此设备的直播";
                break;
            case STATE_FFMPEG_RTSP_PUSHED:
                copywriting = "solution:若处在此步骤，但直播设备没有播放：1.全部直播设备没有播放，请检查中转设备和直播设备是否在同一个网段；2.如果部分设备没有播放，请用检测工具检测直播设备,根据返回结果处理;";
                break;
            case STATE_FFMPEG_RTSP_DNS_ERROR:
                copywriting = "solution:此异常请联系技术人员；";
                break;
            case STATE_FFMPEG_RTSP_STOP:
                copywriting = "solution:若处在此步骤，且直播没有结束，等待十秒再做检测还是此步骤，请检查直播是否已关闭，或者重启中转设备；";
                break;
            case STATE_FFMPEG_RTSP_PUSH_STARTING:
                copywriting = "solution:若长时间停在此步骤，可尝试选择重启设备恢复";
                break;
            case STATE_FFMPEG_RTSP_PUSH_END:
                copywriting = "solution:如果一直停在此步骤，且直播没有暂停，则说明此中转设备此时是作为备用设备的，可忽略;";
                break;
            case PLAYER_PLAY_AUDIO_PLAYED:
                copywriting = "solution:处于此状态，但设备无声，可能是MusicBox设备没有开声音";
                break;
            case PLAYER_PLAY_AUDIO_ERROR:
                copywriting = "solution:处于此状态，可选择重启设备";
                break;
            case PLAYER_PLAY_STATUS_PREPARE:
                copywriting = "solution:若长时间停在此步骤，可尝试重启设备";
                break;
            case PLAYER_PLAY_STATUS_END:
                copywriting = "solution:若设备处于此状态，但直播没有结束，请检查中转设备的状态，或者用截图工具来判断中转是否在线！";
                break;
            case PLAYER_PLAY_STATUS_STARTED:
                copywriting = "solution:若处在此状态但界面黑屏、卡屏、或者是其他模板内容，建议现场工作人员用遥控器点一下返回键或者客服重启此设备!";
                break;
            case PLAYER_PLAY_STATUS_NOT_LIVE_RTSP:
                copywriting = "solution:可能是此设备没有作为直播设备，或者忘打直播标签";
                break;
            case PLAYER_PLAY_STATUS_ERROR:
                copywriting = "solution:播放错误有以下原因：" +
                        "1.提示\"error:-10000   0\",请检查中转设备的中转服务是否运行正常，若中转设备状态正常，请联系网管判断是否IP冲突; " +
                        "2.提示\"avCodec is EMPTY\",长时间停在此错误状态，可能是中转设备推流中断,请检查中转设备网络或者重启中转设备;";
                break;
            case PLAYER_PLAY_STATUS_SETTINGS_STOP:
                copywriting = "solution:此播放设备如果需要进行直播，请进入系统设置->参数设置->其他->切换到 已开启直播";
                break;
        }
        return copywriting;
    }

    /**
     * 播放设备状态码对应的处理建议
     */
    public static String playKFCLiveToSolution(int hub1Status) {
        // Covers only player codes used by savePlayerKFCStatus; every other code, including all
        // live codes, keeps this default.
        String copywriting = "未知类型，可以联系报送技术人员查看";
        switch (hub1Status) {
            case PLAYER_PLAY_STATUS_PREPARE:
                copywriting = "solution:若长时间停在此步骤，可尝试重启设备";
                break;
            case PLAYER_PLAY_STATUS_ERROR:
                copywriting = "solution:如果一直提示播放错误，请重启这个设备";
                break;
            case PLAYER_PLAY_STATUS_END:
                copywriting = "solution:若设备处于此状态，但直播没有结束，可尝试重启设备重新开始直播，如果重启之后还是此播放状态，则检查设备是否打开了直播开关！";
                break;
            case PLAYER_PLAY_STATUS_STARTED:
                copywriting = "solution:若处在此状态但界面黑屏、卡屏，建议现场工作人员用遥控器点一下返回键或者客服重启此设备!";
                break;
            case PLAYER_PLAY_STATUS_NOT_LIVE_RTSP:
                copywriting = "solution:可能是此设备没有作为直播设备，或者忘打直播标签";
                break;
            case PLAYER_PLAY_AUDIO_ERROR:
                copywriting = "solution:处于此状态，可选择重启设备";
                break;
            case PLAYER_PLAY_AUDIO_PLAYED:
                copywriting = "solution:处于此状态，但设备无声，可能是MusicBox设备没有开声音";
                break;
        }
        return copywriting;
    }

    /**
     * IDLE has a case here, but the audio and settings codes fall into the default.
     */
    public static String playStatusToString(int playStatus) {
        switch (playStatus) {
            case PLAYER_PLAY_STATUS_PREPARE:
                return "player preparing...";
            case PLAYER_PLAY_STATUS_ERROR:
                return "player playback error!";
            case PLAYER_PLAY_STATUS_END:
                return "player playback end , switching state...";
            case PLAYER_PLAY_STATUS_STARTED:
                return "player played...";
            case PLAYER_PLAY_STATUS_NOT_LIVE_RTSP:
                return "player is not live template!";
            case PLAYER_PLAY_STATUS_IDLE:
                return "player has no live broadcast task,idle state!";
            default:
                return "other exception!";
        }
    }

    /**
     * Used by savePlayerStatus and savePlayerKFCStatus to build the stored status text; unlisted
     * codes return the default.
     */
    public static String playStatusToStringCN(int playStatuToCN) {
        switch (playStatuToCN) {
            case PLAYER_PLAY_STATUS_PREPARE:
                return "本播放设备收到开始直播命令，正在准备世界杯直播...";
            case PLAYER_PLAY_STATUS_ERROR:
                return "本播放设备直播出现错误!";
            case PLAYER_PLAY_STATUS_END:
                return "本播放设备结束直播，已切换到普通海报模板";
            case PLAYER_PLAY_STATUS_STARTED:
                return "本播放设备正在播放世界杯直播中...";
            case PLAYER_PLAY_STATUS_NOT_LIVE_RTSP:
                return "本播放设备没有投放直播模板！";
            case PLAYER_PLAY_STATUS_IDLE:
                return "本播放设备没有播放任务，闲置状态";
            case PLAYER_PLAY_AUDIO_ERROR:
                return "本播放设备直播音频异常，视频正常播放中...";
            case PLAYER_PLAY_AUDIO_PLAYED:
                return "本播放设备直播音频和视频均在正常播放中...";
            case PLAYER_PLAY_STATUS_SETTINGS_STOP:
                return "本播放设备已在设备的系统设置里面关闭";
            default:
                return "其他未知类型";
        }

    }


    /**
     * No duplicate check, so adding a listener twice makes it receive every callback twice.
     */
    public void addUDPMulticastLiveListener(UDPMulticastLiveListener listener) {
        listLive.add(listener);
    }


    /**
     * As with live listeners, duplicates are kept and each copy is called.
     */
    public void addUDPMulticastPlayerListener(UDPMulticastPlayerListener listener) {
        listPlayer.add(listener);
    }


    /**
     * Reads the same object as getPlayerStatus, so it reflects whichever of saveLiveStatus or
     * savePlayerStatus ran last.
     */
    public String getLiveStatus() {
        return mLocalStatusData.toString();
    }


    public String getPlayerKFCStatus() {
        return mKFCLocalStatusData.toString();
    }


    /**
     * Returns the same record as getLiveStatus.
     */
    public String getPlayerStatus() {
        return mLocalStatusData.toString();
    }

    /**
     * Starts a new keep-alive round. Clearing cacheScreens under the lock lets the players'
     * replies rebuild it, while keepAliveScreens stays as it was for the timer's comparison.
     */
    public void liveToPlayerCheckState() {
        synchronized (this) {
            // Locked because the keep-alive timer task reads cacheScreens on its own thread.
            cacheScreens.clear();
        }
        // This packet carries no screen id; players react through fromLiveKeepAlive.
        UDPCmdData data = new UDPCmdData();
        data.setType(1);
        data.setCmd(CMD_LIVE_CHECK_PLAYER_STATE);
        data.setPackageName(AppContext.getPackageName());
        data.setRtmpUrl(null);
        data.setVersion(VERSION);
        mUdpManager.sendUdpMulticast(data);
    }

    /**
     * Stop command; the sender's screen id is added only when ScreenClient has screen info.
     */
    public void liveToPlayerNo() {
        UDPCmdData data = new UDPCmdData();
        data.setType(1);
        data.setCmd(CMD_LIVE_NO_LIVE);
        data.setPackageName(AppContext.getPackageName());
        data.setRtmpUrl(null);
        data.setVersion(VERSION);
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();
        if (screenInfo != null) {
            data.setScreenId(screenInfo.id);
        }
        mUdpManager.sendUdpMulticast(data);

    }


    /**
     * Start command carrying the stream URL and section id; players get it first through
     * fromLiveRtmpUrl, then fromLiveStart.
     */
    public void liveToPlayerYes(String rtmpUrl, long realSectionId) {
        UDPCmdData data = new UDPCmdData();
        data.setType(1);
        data.setCmd(CMD_LIVE_YES_LIVE);
        data.setPackageName(AppContext.getPackageName());
        data.setRtmpUrl(rtmpUrl);
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();
        if (screenInfo != null) {
            data.setScreenId(screenInfo.id);
        }
        data.setVersion(VERSION);
        data.setSectionId(realSectionId);
        mUdpManager.sendUdpMulticast(data);
    }


    /**
     * A receiving live device counts this screen toward the av-empty majority; the screen id is
     * set only when screen info is available.
     */
    public void playerToAVEmpty() {
        UDPCmdData data = new UDPCmdData();
        data.setType(2);
        data.setCmd(CMD_PLAYER_AV_EMPTY);
        data.setPackageName(AppContext.getPackageName());
        data.setVersion(VERSION);
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();
        if (screenInfo != null) {
            data.setScreenId(screenInfo.id);
        }
        mUdpManager.sendUdpMulticast(data);
    }


    /**
     * Receivers match this command and then ignore it.
     */
    public void playerToIDOfStatistics() {
        UDPCmdData data = new UDPCmdData();
        data.setType(2);
        data.setCmd(CMD_PLAYER_ID_OF_STATISTICS);
        data.setPackageName(AppContext.getPackageName());
        data.setVersion(VERSION);
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();
        if (screenInfo != null) {
            data.setScreenId(screenInfo.id);
        }
        mUdpManager.sendUdpMulticast(data);
    }


    /**
     * Takes the screen id from the caller instead of ScreenClient; receivers add it to
     * cacheScreens.
     */
    public void playerToKeepAlive(long screenId) {
        UDPCmdData data = new UDPCmdData();
        data.setType(2);
        data.setCmd(CMD_PLAYER_KEEP_ALIVE);
        data.setPackageName(AppContext.getPackageName());
        data.setVersion(VERSION);
        data.setScreenId(screenId);
        mUdpManager.sendUdpMulticast(data);
    }


    /**
     * A STARTED status also enrols this screen in the receiver's statistics list; every status is
     * passed on to fromPlayerStatus.
     */
    public void playerToLivePlayStatus(long screenId, long shopId, String shopName, int status) {
        UDPCmdData data = new UDPCmdData();
        data.setType(2);
        data.setCmd(CMD_PLAYER_PLAY_STATUS);
        data.setPackageName(AppContext.getPackageName());
        data.setVersion(VERSION);
        data.setStatus(status);
        data.setScreenId(screenId);
        data.setShopId(shopId);
        data.setShopName(shopName);
        mUdpManager.sendUdpMulticast(data);
    }


    /**
     * Sent automatically when the client socket starts; it has no screen id, and receivers call
     * fromPlayerRequest.
     */
    public void playerToLiveStart() {
        UDPCmdData data = new UDPCmdData();
        data.setType(2);
        data.setCmd(CMD_PLAYER_REQUEST_LIVE);
        data.setPackageName(AppContext.getPackageName());
        data.setVersion(VERSION);
        mUdpManager.sendUdpMulticast(data);
    }


    public void removeUDPMulticastLiveListener(UDPMulticastLiveListener listener) {
        // ArrayList.remove(Object) drops only the first matching entry, so a listener added twice
        // stays registered once.
        listLive.remove(listener);
    }


    public void removeUDPMulticastPlayerListener(UDPMulticastPlayerListener listener) {
        listPlayer.remove(listener);
    }


    public void saveLiveStatus(int status) {
        // An empty suffix still leaves a trailing comma on the stored text, for example "<idle
        // text>," for code 516.
        saveLiveStatus(status, "");
    }


    public void saveLiveStatus(int status, String statusStr) {
        // If screen info is null, the screen name and id from an earlier save are kept.
        mLocalStatusData.setStatus(status);
        mLocalStatusData.setStatusStr(liveStatusToStringCN(status) + "," + statusStr);
        // Type 1 marks the record as live-side; savePlayerStatus writes 2 into the same object.
        mLocalStatusData.setType(1);
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();
        if (screenInfo != null) {
            mLocalStatusData.setScreenName(screenInfo.name);
            mLocalStatusData.setScreenId(screenInfo.id);
        }
        mLocalStatusData.setExSolution(playLiveToSolution(status));
    }


    public void savePlayerKFCStatus(int status) {
        savePlayerKFCStatus(status, "");
    }


    public void savePlayerKFCStatus(int status, String statusStr) {
        // Same pattern as savePlayerStatus but on the separate record, and with the shorter advice
        // table.
        mKFCLocalStatusData.setStatus(status);
        mKFCLocalStatusData.setStatusStr(playStatusToStringCN(status) + "," + statusStr);
        mKFCLocalStatusData.setType(2);
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();
        if (screenInfo != null) {
            mKFCLocalStatusData.setScreenName(screenInfo.name);
            mKFCLocalStatusData.setScreenId(screenInfo.id);
        }
        mKFCLocalStatusData.setExSolution(playKFCLiveToSolution(status));
    }


    public void savePlayerStatus(int status) {
        savePlayerStatus(status, "");
    }


    public void savePlayerStatus(int status, String statusStr) {
        // Advice comes from playLiveToSolution rather than playKFCLiveToSolution, so the general
        // player advice applies here.
        mLocalStatusData.setStatus(status);
        mLocalStatusData.setStatusStr(playStatusToStringCN(status) + "," + statusStr);
        mLocalStatusData.setType(2);
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();
        if (screenInfo != null) {
            mLocalStatusData.setScreenName(screenInfo.name);
            mLocalStatusData.setScreenId(screenInfo.id);
        }
        mLocalStatusData.setExSolution(playLiveToSolution(status));
    }


    public void startUdpClient() {
        // Set before starting the socket so the socketStarted callback finds the client role
        // already chosen.
        switchStartUdp = START_UDP_CLIENT;
        mUdpManager.startUdpClient();
    }


    public void startUdpServer() {
        // Set before starting the socket so socketStarted routes to liveRestart.
        switchStartUdp = START_UDP_SERVER;
        mUdpManager.startUdpServer();
    }


    /**
     * Callbacks for the live side. fromPlayerDevice and avEmptyLiveReset run on a Timer thread,
     * and every callback from matchCMDFromPlayer runs while holding this client's lock, so
     * implementations should return quickly and not block on work that needs that lock.
     */
    public interface UDPMulticastLiveListener {

        void fromPlayerDevice(List<Long> keepAliveScreens);


        void fromPlayerRequest();


        void fromPlayerStatus(UDPCmdData data);


        void avEmptyLiveReset();


        void liveRestart();
    }


    /**
     * Callbacks for the player side, made from matchCMDFromLive; fromLiveRtmpUrl fires for every
     * live packet before the command-specific callback.
     */
    public interface UDPMulticastPlayerListener {

        void fromLiveKeepAlive();


        void fromLiveRtmpUrl(UDPCmdData data);


        void fromLiveStart(UDPCmdData data);


        void fromLiveStop();
    }

}
