/*
 * Runs a live-stream insert player driven by UDP multicast commands. Start, stop and keep-alive
 * callbacks update the shared section id and post messages to a main-looper handler, which plays
 * the matching section of the current play task through mInsertScheduler or clears it. Play-state
 * callbacks then apply a volume carried in the stream URL and report status. A periodic update
 * message re-announces the player to the live side. A system property, re-read whenever a local
 * broadcast arrives, decides whether start commands are honoured.
 */
package ashy.earl.demo.kfclive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.task.Task;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player_normal.items.CachePlayer;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import com.dorsazo.player.base.app.AppContext;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.im.ImClient;
import app.im.MessageListener;
import liveserver.client.LiveServerClient;
import app.core.Logger2;
import app.monitor.LoaderListenerAdapter;
import ipc.aidl.PlayTaskManager;
import app.recommend.RecommendController;
import app.screen2.ScreenClient;
import app.sysservice.RuntimeService;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.udplib.PlayerAndLiveClient;
import com.dorsazo.udplib.bean.UDPCmdData;
import com.dorsazo.udplib.report.ReportStatusManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HDLLiveManager extends AppBase {

    private final String TAG = "HDLLiveManager";
    /**
     * Volatile so that the double-checked locking in get publishes a fully constructed instance.
     */
    private static volatile HDLLiveManager sSelf;

    private final ScreenClient mScreenClient = ScreenClient.getInstance();
    private final CacheManager mCache = CacheManager2.getInstance().getOwnerCache("ds_player");

    // player
    { // insert play object.
        // Instance initializers run in textual order, so this block assigns the final
        // mInsertScheduler declared below before the constructor body runs. The override only
        // delegates to the parent.
        mInsertScheduler = new CachePlayer("HDL-Live-Insert") {
            @Override
            protected PlayItem buildPlayItem(Section section, long finalStart) {
                return super.buildPlayItem(section, finalStart);
            }
        };
    }

    /**
     * Sentinel meaning no live section is active. UDP start ids must be above zero, so a real id
     * never equals -2.
     */
    private final int SECTION_ID_IDEA = -2;
    private final CachePlayer mInsertScheduler;

    private final ImClient imClient = ImClient.getInstance();

    private final AudioMngHelper audioMngHelper = new AudioMngHelper();

    // 是否设置
    private boolean isSettingStartLiving = true;

    private final String BROADCAST_SWITCH_HDL_LIVE_CHANGED =
            "com.dorsazo.player.broadcast.hdl_live_changed";

    /**
     * Lazy singleton. The fast path skips the lock once sSelf is set, and the second null check
     * inside the lock stops two racing threads from both constructing an instance.
     */
    public static HDLLiveManager get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (HDLLiveManager.class) {
            if (sSelf == null) {
                sSelf = new HDLLiveManager();
            }
        }
        return sSelf;
    }

    /**
     * Scans every section of the current play task and returns true on the first web-video section
     * whose URL contains "hdl_live_rtmp". Returns false when there is no task or the task has no
     * section list.
     */
    private boolean currentSectionIsLive() {
        PlaySection currentPt = PlayTaskManager.getInstance().getCurrentTask();
        if (currentPt == null || currentPt.sections == null) {
            return false;
        }

        for (Section s : currentPt.sections) {
            if (s.playAttrs instanceof Section.WebVideoAttr) {
                Section.WebVideoAttr webVideoAttr = (Section.WebVideoAttr) s.playAttrs;
                if (TextUtils.isEmpty(webVideoAttr.videoInfo.videoUrl)) {
                    continue;
                }

                String url = webVideoAttr.videoInfo.videoUrl;
                if (!TextUtils.isEmpty(url) && url.contains("hdl_live_rtmp")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-reads the persisted switch on each broadcast. Enabling posts MSG_UPDATE to re-announce
     * the player. Disabling posts MSG_STOP and saves status 144.
     */
    private final BroadcastReceiver switchLivingBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_SWITCH_HDL_LIVE_CHANGED.equals(action)) {
                isSettingStartLiving = HdlSystemPropertiesUtils.getPersistSysHdlIsStartLiving();

                if (isSettingStartLiving) {
                    handler.sendEmptyMessage(HDLLiveManager.this.MSG_UPDATE);
                } else {
                    handler.sendEmptyMessage(HDLLiveManager.this.MSG_STOP);
                    PlayerAndLiveClient.get().savePlayerStatus(144);
                }

                Logger2.debug(TAG, "[SwitchLivingBroadcast] hdl live is changed switch = " + isSettingStartLiving);
            }
        }
    };

    /**
     * Answers "check_live" control messages by replying to the sender with the stored player
     * status. Other commands and unparsable messages are ignored.
     */
    MessageListener imListener = new MessageListener() {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onNewMsg(String from, String msg) {
            JSONObject jsonObject = ImClient.parseControlMsg(msg);
            if (jsonObject == null) {
                return;
            }

            String cmd = jsonObject.optString("cmd");
            if (cmd.equals("check_live")) {
                // Before replying, the stored status is overwritten with 134 when the current task
                // holds no live section, so the reply never claims a live state that is gone.
                if (!currentSectionIsLive()) {
                    PlayerAndLiveClient.get().savePlayerStatus(134);
                }
                String playerStatus = PlayerAndLiveClient.get().getPlayerStatus();

                ImClient.getInstance().sendMsg(from, playerStatus);
            }
        }
    };


    /**
     * Marks that no volume was found. Parsed volumes contain only digits, so they can never equal
     * -100.
     */
    private final int NOT_SET_VOLUME = -100;
    private volatile int cacheVolume = NOT_SET_VOLUME;

    private volatile long mSectionId = SECTION_ID_IDEA;
    private volatile boolean isLiveBool = false;

    /**
     * The last accepted start command. The state-4 branch reads its section id, so a start has to
     * be accepted before that branch runs.
     */
    private UDPCmdData mUdpCmdData;

    private final PlayerAndLiveClient.UDPMulticastPlayerListener udpMulticastListener = new PlayerAndLiveClient.UDPMulticastPlayerListener() {
        @Override
        public void fromLiveRtmpUrl(UDPCmdData data) {
            if (data != null) {
                Log.d(TAG, data.toString());
            }
        }

        @Override
        public void fromLiveStart(UDPCmdData data) {
            // Any start command cancels the pending periodic re-announce, even when it is then
            // rejected.
            handler.removeMessages(MSG_UPDATE);

            if (data == null) {
                return;
            }

            if (!isSettingStartLiving) {
                return;
            }

            // Requires a URL and a positive id, and ignores repeats for the section already
            // playing. For example, if mSectionId is 12, a second start for 12 does nothing, while
            // a start for 13 is accepted.
            if (!TextUtils.isEmpty(data.getRtmpUrl()) && data.getSectionId() > 0
                    && mSectionId != data.getSectionId()) {
                reportPlayerStatus(34);
                PlayerAndLiveClient.get().savePlayerStatus(131);
                mUdpCmdData = data;
                mSectionId = mUdpCmdData.getSectionId();

                // Arms the flag so that the next started state posts a back key press instead of
                // running the volume and reporting path.
                setFirstPlayerStarted(true);

                // Dropping any queued start means that only the newest command within the 1 s
                // delay reaches startSection.
                handler.removeMessages(MSG_START);
                Message msg = handler.obtainMessage(MSG_START, mUdpCmdData);
                handler.sendMessageDelayed(msg, 1000);
            }
        }

        @Override
        public void fromLiveStop() {

            handler.removeMessages(MSG_UPDATE);

            // Acts only while a section is active, so repeated stop commands report and post
            // MSG_STOP once.
            if (mSectionId != SECTION_ID_IDEA) {
                mSectionId = SECTION_ID_IDEA;

                reportPlayerStatus(35);
                PlayerAndLiveClient.get().savePlayerStatus(133);
                handler.sendEmptyMessage(MSG_STOP);
            }
        }

        @Override
        public void fromLiveKeepAlive() {

            // A live player sends a keep-alive with its screen id. An idle player instead repeats
            // the start announcement so the live side can pick it up.
            ScreenInfo screenInfo = mScreenClient.getScreenInfo();
            if (screenInfo == null) {
                return;
            }

            if (isLiveBool) {
                PlayerAndLiveClient.get().playerToKeepAlive(screenInfo.id);
            } else {
                PlayerAndLiveClient.get().playerToLiveStart();
            }

        }
    };

    /**
     * Counts re-announces in the current update chain.
     */
    private int udpCount;
    private final int MSG_START = 17;
    private final int MSG_STOP = 18;
    private final int MSG_UPDATE = 19;
    private final int MSG_KEY_CODE_BACK = 20;

    /**
     * Bound to the main looper, so starts, stops, updates and back key presses run one at a time
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_START:
                    UDPCmdData data = (UDPCmdData) msg.obj;
                    Logger2.warn(TAG, "startSection() " + data);
                    startSection(data.getSectionId());
                    break;
                case MSG_STOP:
                    Logger2.error(TAG, "stopSection() ");
                    stopSection();
                    break;
                case MSG_UPDATE:
                    update();
                    break;
                case MSG_KEY_CODE_BACK:
                    firstPlayerBack();
                    break;
            }
        }
    };

    private void firstPlayerBack() {
        try {
            // exec4 may throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            // Sends key event 4, the back key, through a shell command. An IOException is logged
            // and nothing else happens.
            RuntimeService.getInstance().exec("input keyevent 4");
        } catch (IOException e) {
            Logger2.error(TAG, "RuntimeModule.get().exec(input keyevent 4) -> ex = " + e.getMessage());
        }
    }

    /**
     * State 4 is logged as started and state 7 as error. Other states are ignored.
     */
    private final CachePlayer.PlayStateCallback playStateCallBack = state -> {
        switch (state) {
            case 4:
                Logger2.debug(TAG, "onItemStateChanged: PlayItem.STATE_STARTED");

                // The first started event after arming only schedules a back key press 5 s later
                // and returns. Status saving, volume handling and live reporting are skipped for
                // that event.
                if (isFirstPlayerStarted()) {
                    setFirstPlayerStarted(false);
                    handler.sendEmptyMessageDelayed(MSG_KEY_CODE_BACK, 5000);
                    return;
                }

                PlayerAndLiveClient.get().savePlayerStatus(132);
                // Looks the section up again in the current task, so a section removed since the
                // start yields NOT_SET_VOLUME and leaves the device volume unchanged.
                int sectionVolume = getSectionVolume(getSections(mUdpCmdData.getSectionId()));

                // 100-10-1 -> all volume
                int playerVolume = audioMngHelper.get100CurrentVolume();

                // Example: if the URL volume is 30, the first start caches 30 and applies it. If a
                // later start again carries 30 but the device reads 45, the cache takes 45 and the
                // device keeps it. A different URL volume, such as 50, replaces the cache and is
                // applied.
                if (sectionVolume != NOT_SET_VOLUME) {
                    if (cacheVolume == NOT_SET_VOLUME) {
                        cacheVolume = sectionVolume;
                        audioMngHelper.setVolume100Step(cacheVolume);
                    } else {
                        // 1. cacheVolume与sectionVolume相等的情况下，
                        // 2. 是否重新选项与通过板件都调大过，导致设备与设置本身不同步。
                        if (cacheVolume == sectionVolume && cacheVolume != playerVolume) {
                            cacheVolume = audioMngHelper.get100CurrentVolume();
                        } else {
                            cacheVolume = sectionVolume;
                        }
                        audioMngHelper.setVolume100Step(cacheVolume);
                    }
                }

                isLiveBool = true;

                reportPlayerStatus(32);
                playerToLivePlayStatus(132);

                break;
            case 7:
                Logger2.debug(TAG, "onItemStateChanged: PlayItem.STATE_ERROR");

                // An error clears the active id so the same section can be accepted again. It
                // empties the insert player with the same null-section call used by stopSection,
                // then re-announces the player.
                mSectionId = SECTION_ID_IDEA;
                isLiveBool = false;

                reportPlayerStatus(33);
                playerToLivePlayStatus(129);

                mInsertScheduler.playSections(null, mCache, "HdlLive");
                PlayerAndLiveClient.get().playerToLiveStart();

                break;
        }
    };

    /**
     * Only the first section is checked, and only when its id equals mSectionId. Otherwise the
     * result is NOT_SET_VOLUME.
     */
    private int getSectionVolume(List<Section> sections) {
        int sectionVolume = NOT_SET_VOLUME;

        if (sections == null || sections.size() <= 0) {
            return sectionVolume;
        }
        Section section = sections.get(0);
        if (section.playAttrs instanceof Section.WebVideoAttr) {
            Section.WebVideoAttr webVideoAttr = (Section.WebVideoAttr) section.playAttrs;
            if (TextUtils.isEmpty(webVideoAttr.videoInfo.videoUrl)) {

            } else {
                if (mSectionId == section.sectionId) {
                    // For example, "…/stream#Volume#30" splits into two parts and yields 30. A
                    // missing marker, a doubled marker, or a non-digit suffix such as "30x" leaves
                    // NOT_SET_VOLUME.
                    String[] split = webVideoAttr.videoInfo.videoUrl.split("#Volume#");

                    if (split.length == 2) {
                        if (isNumber(split[1])) {
                            sectionVolume = Integer.parseInt(split[1]);

                            Log.d(TAG, "PlayItem.STATE_STARTED -> Volume = " + sectionVolume);
                        }
                    }
                }
            }
        }
        return sectionVolume;
    }

    /**
     * Returns null when there is no task, and an empty list when no section matches. Callers treat
     * both cases as not found.
     */
    private List<Section> getSections(long currentSectionId) {
        PlaySection currentPt = PlayTaskManager.getInstance().getCurrentTask();
        if (currentPt == null || currentPt.sections == null) {
            return null;
        }

        List<Section> sections = new ArrayList<>();

        // 显示的内容
        for (Section s : currentPt.sections) {
            if (s.sectionId == currentSectionId) {
                Log.d(TAG, "getSections() " + s);

                sections.add(s);
            }
        }

        return sections;
    }

    /**
     * Silently skipped when screen info is not yet available.
     */
    private void playerToLivePlayStatus(int playStatus) {
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();
        if (screenInfo == null) {
            return;
        }
        PlayerAndLiveClient.get().playerToLivePlayStatus(screenInfo.id, screenInfo.uid, screenInfo.shopName, playStatus);
    }

    private void reportPlayerStatus(int status) {
        ReportStatusManager.get().reportPlayer(status);
    }

    private void sendSettingsBroadcast(String isLive) {
        HdlSystemPropertiesUtils.setPersistSysHdlIsStartLiving(isLive);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_SWITCH_HDL_LIVE_CHANGED);
        AppContext.getContext().sendBroadcast(intent);
    }

    private boolean isFirstPlayerStarted = true;

    public boolean isFirstPlayerStarted() {
        return isFirstPlayerStarted;
    }

    public void setFirstPlayerStarted(boolean firstPlayerStarted) {
        isFirstPlayerStarted = firstPlayerStarted;
    }

    /**
     * Accepts only non-empty strings made entirely of ASCII digits, so "-5" and "" are both
     * rejected.
     */
    public boolean isNumber(String str) {
        if (str.length() > 0) {            //排除空字符串

            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher matcher = pattern.matcher(str);
            if (!matcher.matches()) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public PlayScheduler getHdlLiveScheduler() {
        return mInsertScheduler;
    }

    /**
     * When the id is missing from the current task, the active id is reset so a later start for
     * the same id is not ignored as a duplicate.
     */
    private void startSection(long sectionId) {
        List<Section> sections = getSections(sectionId);

        if (sections != null && !sections.isEmpty()) {
            mInsertScheduler.playSections(sections, Integer.MAX_VALUE, 0, 2, 0, mCache, "HdlLive");
        } else {
            mSectionId = SECTION_ID_IDEA;
            PlayerAndLiveClient.get().savePlayerStatus(134);
        }
    }


    private void stopSection() {
        isLiveBool = false;
        mSectionId = SECTION_ID_IDEA;
        reportPlayerStatus(36);
        mInsertScheduler.playSections(null, mCache, "HdlLive");
    }

    /**
     * Re-announces the player and schedules itself every 60 s until the count reaches 10. For
     * example, starting from 0, the call that makes the count 10 stops the chain and sets the
     * count to 1, so the next chain runs for 9 calls.
     */
    private void update() {
        udpCount++;

        PlayerAndLiveClient.get().playerToLiveStart();

        if (udpCount < 10) {
            handler.sendEmptyMessageDelayed(MSG_UPDATE, 60000);
        } else {
            udpCount = 1;
        }
    }

    @Override
    protected void init() {
        ScreenInfo screenInfo = mScreenClient.getScreenInfo();

        // Setup continues only for an envToken containing "hdl" or starting with "public" or
        // "gray". A missing screen info also aborts, so every listener below stays unregistered.
        if (screenInfo == null || !(screenInfo.envToken.contains("hdl") || screenInfo.envToken.startsWith("public") || screenInfo.envToken.startsWith("gray"))) {
            Logger2.debug(TAG, "start() envToken -> " + screenInfo);
            return;
        }

        LiveServerClient.getInstance().init(AppContext.getContext());

        mInsertScheduler.addPlayStateCallBack(playStateCallBack);

        imClient.addListener(imListener);

        cacheVolume = NOT_SET_VOLUME;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_SWITCH_HDL_LIVE_CHANGED);

        // On API 33 and above registerReceiver takes an export flag. Here the receiver is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.getContext().registerReceiver(switchLivingBroadcast, filter, Context.RECEIVER_EXPORTED);
        } else {
            AppContext.getContext().registerReceiver(switchLivingBroadcast, filter);
        }

        AppContext.getTaskQueue().post(new CheckSettingsTask());

        // When a cache load finishes and the current task holds a live section the player is not
        // yet showing, an immediate re-announce is triggered.
        mCache.addListener(new LoaderListenerAdapter() {
            @Override
            public void onLoadSucceed(CacheManager2.ResourceSetLoad d) {
                if (d.getState() == CacheManager2.ResourceSetLoad.STATE_CACHED) {
                    if (currentSectionIsLive()) {
                        if (!isLiveBool) {
                            Logger2.debug(TAG, "CacheClient onLoadSucceed()");
                            handler.sendEmptyMessage(MSG_UPDATE);
                        }
                    }
                }
            }
        });
    }

    public void stop() {
        playerToLivePlayStatus(133);
    }

    /**
     * Runs on the app task queue. It reads the switch, records status 144 or 145, and only then
     * registers the UDP listener and starts the client. It ends by announcing the player and
     * scheduling the first periodic update in 20 s.
     */
    private class CheckSettingsTask extends Task {
        @Override
        public void run() {
            //设置了开关
            isSettingStartLiving = HdlSystemPropertiesUtils.getPersistSysHdlIsStartLiving();

            if (!isSettingStartLiving) {
                PlayerAndLiveClient.get().savePlayerStatus(144);
            } else {
                PlayerAndLiveClient.get().savePlayerStatus(145);
            }
            playerToLivePlayStatus(145);

            PlayerAndLiveClient.get().addUDPMulticastPlayerListener(udpMulticastListener);
            PlayerAndLiveClient.get().startUdpClient();

            PlayerAndLiveClient.get().playerToLiveStart();
            handler.sendEmptyMessageDelayed(MSG_UPDATE, 20000);
        }
    }

    /**
     * Passes the screen, cache, play-task and recommend singletons to initAfter from AppBase.
     */
    public void start() {
        initAfter(ScreenManager.getInstance(), CacheManager2.getInstance(), PlayTaskManager.getInstance(), RecommendController.getInstance());
    }
}
