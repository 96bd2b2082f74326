/*
 * Plays a live section on a dedicated CachePlayer, but only after the screen's envToken matches
 * one of the checks in init. Several triggers feed sendCheckApi, which posts a debounced request
 * on the main-looper mHandler: IM messages, IM login, finished cache downloads, player errors and
 * clock changes. LiveConfigLoader answers through dataListener into receiveConfigData. That method
 * starts the section at once, hands the config to DailyTask for a timed window, or stops playback.
 * DailyTask calls back through apiHandler into startTimerRun or endTimerRun. The synchronized
 * isKfcLivePlayed flag is set when the player reports state 4 and cleared by stopSection, and it
 * keeps a running play from being started again.
 */
package ashy.earl.demo.kfclive;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import ashy.earl.player.PlayItem;
import ashy.earl.player_normal.items.CachePlayer;
import ashy.earl.player_normal.live.LiveConfigData;
import ashy.earl.player_normal.live.LiveConfigLoader;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.CacheManager2.ResourceSetLoad;
import app.core.Logger2;
import app.cover2.NormalPlayDataHelper;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Section.WebVideoAttr;
import app.im.ImClient;
import app.im.MessageListener;
import app.kfc.KfcAudioReporter;
import app.monitor.LoaderListenerAdapter;
import ipc.aidl.PlayTaskManager;
import app.recommend.RecommendController;
import app.screen2.ScreenClient;
import app.sysservice.SystemPropertiesService;
import clock.TimeChangeWatcher;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import com.dorsazo.udplib.PlayerAndLiveClient;
import com.dorsazo.udplib.report.ReportStatusManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KFCLiveManager extends AppBase {

    private final String TAG = "KFCLiveManager";

    /**
     * Per-screen cache chosen by initConfig; init registers the download listener on it, and every
     * playSections call passes it.
     */
    private CacheManager mCache = null;

    private final ImClient mImClient = ImClient.getInstance();

    private final ScreenClient mScreenClient = ScreenClient.getInstance();

    /**
     * Last config delivered by LiveConfigLoader, kept so the time-change listener can run it
     * through receiveConfigData again.
     */
    private LiveConfigData mConfigData;

    /**
     * Both run on the main looper and are created only in init when the environment matches:
     * mHandler carries check, start and stop messages, and apiHandler carries the DailyTask timer
     * messages.
     */
    private Handler mHandler = null;
    private Handler apiHandler = null;

    /**
     * Stays 0, equal to SCREEN_NOT_EXIST, until initConfig assigns it; while it is 0,
     * receiveConfigData and sendCheckApi return early.
     */
    private long mScreenId;

    /**
     * Target for startSection's IP or URL updates: the shared instance on the main screen, the
     * screen's subsystem instance otherwise.
     */
    private KfcAudioReporter reporter;

    /**
     * Holder class: the JVM initializes it, and so builds the single instance, on the first get()
     * call, and class initialization is thread-safe.
     */
    private static class KFC_SELF {
        public static KFCLiveManager instance = new KFCLiveManager();
    }

    public static KFCLiveManager get() {
        return KFC_SELF.instance;
    }

    private final CachePlayer mMainScheduler = new CachePlayer("KFC-Live-Scheduler") {
        @Override
        protected PlayItem buildPlayItem(Section s, long seek) {

            // 10110010 is the same interactEvent marker currentSectionIsLive looks for; such
            // sections play exactly as given.
            if (s.interactEvent == 10110010) {
                return super.buildPlayItem(s, seek);
            }

            // 非直播段落复制一份，第 11 个参数改为 999999 后再播放
            Section sTest = new Section(s.playType, s.playAttrs, s.scheduleId,
                    s.scheduleEtag, s.sectionType, s.sectionId, s.etag, s.modifyTime, s.bigTplSnap,
                    s.thumbUrl,
                    999999.0F,
                    s.cachePolicy, s.adSector, s.playOrder, s.minPlayCount, s.tplName,
                    s.shouldCacheThumb, s.interactEvent, s.intervalTime, s.partnerAttrs,
                    s.proJsonAttrs, s.costdownUrl, s.snapOssFlag, s.onDisplay, s.dualIndex);
            // The copy passes every other field of s unchanged, so only that float argument
            // differs from the original section.
            return super.buildPlayItem(sTest, seek);
        }

        @Override
        protected void onItemStateChanged(PlayItem item, int what, Object param) {
            super.onItemStateChanged(item, what, param);
        }
    };

    /**
     * Only used to issue requests in MSG_WHAT_CHECK_API; results arrive through the static
     * listener that init registers.
     */
    private final LiveConfigLoader mDataHelper = new LiveConfigLoader();

    /**
     * Set by subStart; when true, init skips initConfig even for a main-screen id, keeping values
     * from an earlier initConfig call.
     */
    private boolean mIsSubScreen = false;

    /**
     * Created in init only for matching environments; it schedules timed configs and calls back
     * through dailyTaskListener.
     */
    private DailyTask dailyTask = null;
    private final LoaderListenerAdapter simpleCacheChangeListener = new LoaderListenerAdapter() {

        @Override
        public void onLoadSucceed(ResourceSetLoad resourceSetLoad) {
            Logger2.debug(TAG, "CacheClient -> cacheState = " + resourceSetLoad);

            // Only STATE_CACHED triggers a check. Re-querying only while the current task has a
            // matching section and nothing is playing keeps a finished download from restarting a
            // running play.
            if (resourceSetLoad.getState() == ResourceSetLoad.STATE_CACHED) {
                //监听到资源下载完成时候，回调资源下载完成接口
                if (currentSectionIsLive() && !isKfcLivePlayed()) {
                    Logger2.debug(TAG, "CacheClient onLoadSucceed()");
                    // The one-second delay plus removeMessages in sendCheckApi merges several
                    // quick download completions into one config request.
                    sendCheckApi(false, 1000);
                }
            }
        }

    };

    private final MessageListener imListener = new MessageListener() {
        @Override
        public void onNewMsg(String fromId, String text) {

            JSONObject contentObj = ImClient.parseControlMsg(text);
            if (contentObj == null) {
                return;
            }

            // optString yields an empty string when cmd is missing, so the equals calls below
            // never see null.
            String cmd = contentObj.optString("cmd");
            if (cmd.equals("livebroadcast_call")) {
                // livebroadcast_call forces a config check one second later.
                sendCheckApi(false, 1000);


            } else if (cmd.equals("check_live")) {
                // check_live replies to the sender with the stored player status.
                ImClient.getInstance().sendMsg(fromId, PlayerAndLiveClient.get().getPlayerKFCStatus());

            } else if (cmd.equals("check_time")) {
                // check_time replies to the sender with the DailyTask schedule text.
                ImClient.getInstance().sendMsg(fromId, dailyTask.checkDateList());
            }
        }

        @Override
        public void onStateChanged(int imState) {
            // State 5, logged as STATE_LOGINED, triggers a config check after 3000 ms.
            if (imState == 5) {
                Logger2.debug(TAG, "ImListener->  onStateChanged() ImListener.STATE_LOGINED");
                sendCheckApi(false, 3 * 1000);
            }
        }
    };

    private final int SCREEN_NOT_EXIST = 0;

    /**
     * Read and written only through the synchronized accessors below; true from player state 4
     * until stopSection clears it.
     */
    private boolean isKfcLivePlayed = false;
    private synchronized boolean isKfcLivePlayed() {
        return isKfcLivePlayed;
    }

    private synchronized void setKfcLivePlayed(boolean kfcLivePlayed) {
        isKfcLivePlayed = kfcLivePlayed;
    }

    private final CachePlayer.PlayStateCallback playStateCallBack = (state) -> {
        switch (state) {
            case 7:
                Logger2.debug(TAG, "onItemStateChanged: PlayItem.STATE_ERROR");
                // 如果播放失败就去获取接口
                reportPlayerStatus(33);
                // stopSection clears the played flag, so the check posted one second later can
                // start the section again.
                sendStopSection();
                sendCheckApi(false, 1 * 1000);
                break;

            case 4:
                // 记录播放状态
                Logger2.debug(TAG, "onItemStateChanged: PlayItem.STATE_STARTED");
                // While true, the cache listener, DailyTask.startPlay and the immediate-start path
                // of receiveConfigData all skip starting again.
                setKfcLivePlayed(true);

                PlayerAndLiveClient.get().savePlayerKFCStatus(132);
                reportPlayerStatus(32);
                break;
        }

    };

    @Override
    protected void init() {
        final ScreenInfo screenInfo = mScreenClient.getScreenInfo();

        // Null screen info, or a token that matches none of these tests, leaves the manager inert:
        // no handlers, listeners or DailyTask are created.
        boolean isMatchEnv = screenInfo != null
                && (screenInfo.envToken.startsWith("yum")
                || screenInfo.envToken.startsWith("k8s")
                || screenInfo.envToken.contains("kfc")
                || screenInfo.envToken.startsWith("ssdlookgray"));

        if (isMatchEnv) {

            dailyTask = new DailyTask();
            dailyTask.setDailyTaskListener(dailyTaskListener);

            TimeChangeWatcher.addListener(mTimeChangeListener);

            // Only an unflagged main screen configures itself here; in every other case mScreenId,
            // reporter and mCache must come from an earlier initConfig call, since mCache is used
            // just below.
            if (ScreenSubsystemRegistry.isMainScreen(screenInfo.id)) {
                if (!mIsSubScreen) {
                    initConfig(screenInfo.id);
                }
            }

            mCache.addListener(simpleCacheChangeListener);

            apiHandler = new Handler(Looper.getMainLooper(), apiHandlerCallBack);
            mHandler = new Handler(Looper.getMainLooper(), handlerCallback);
            LiveConfigLoader.addListener(dataListener);
            mMainScheduler.addPlayStateCallBack(playStateCallBack);
            mImClient.addListener(imListener);

            // The first config check goes out one second after setup.
            sendCheckApi(false, 1000);
        } else {
            Logger2.debug(TAG, "start() envToken -> " + screenInfo);
        }
    }

    /**
     * For the main screen it takes the shared reporter and the ds_player cache; for screen id 3,
     * say, it takes that screen's subsystem reporter and the ds_player_3 cache. It also records
     * the id that every later message and report uses.
     */
    public void initConfig(long screenId) {

        if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            reporter = KfcAudioReporter.getInstance();
            mCache = CacheManager2.getInstance().getOwnerCache("ds_player");
        } else {
            reporter = ((KfcAudioReporter) ScreenSubsystemRegistry.getInstance().getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.kfcAudioReporter));
            mCache = CacheManager2.getInstance().getOwnerCache("ds_player_" + screenId);
        }

        mScreenId = screenId;
        Logger2.debug(TAG, "KFCLiveManager() -> mScreenId = " + mScreenId);

    }

    /**
     * Hands the screen, cache, play-task and recommend singletons to AppBase.initAfter.
     */
    public void start() {
        initAfter(ScreenManager.getInstance(), CacheManager2.getInstance(),
                PlayTaskManager.getInstance(), RecommendController.getInstance());

    }

    /**
     * Stores the flag before start so init can read it.
     */
    public void subStart(boolean IsSubScreen) {
        mIsSubScreen = IsSubScreen;
        start();
    }

    /**
     * Undoes what init registered and drops pending messages. Removing a listener that was never
     * added does nothing; the fields init sets stay null when the env did not match.
     */
    public void stop() {
        TimeChangeWatcher.removeListener(mTimeChangeListener);
        LiveConfigLoader.removeListener(dataListener);
        mImClient.removeListener(imListener);
        mMainScheduler.removePlayStateCallBack(playStateCallBack);
        if (mCache != null) {
            mCache.removeListener(simpleCacheChangeListener);
        }
        if (dailyTask != null) {
            dailyTask.setDailyTaskListener(null);
            dailyTask.stopTask();
        }
        // init creates both handlers together, so checking one covers the other.
        if (apiHandler != null) {
            apiHandler.removeCallbacksAndMessages(null);
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private final DailyTask.DailyTaskListener dailyTaskListener = new DailyTask.DailyTaskListener() {
        @Override
        public void stopEnd() {

            Logger2.debug(TAG, "[DailyTask] ~ stopEnd");

            // Ending is only queued while something plays; removing the pending message first
            // keeps at most one end in the queue.
            if (isKfcLivePlayed()) {
                apiHandler.removeMessages(END_TIMER_TASK);
                apiHandler.sendEmptyMessage(END_TIMER_TASK);
            }
        }

        @Override
        public void startPlay() {

            Logger2.debug(TAG, "[DailyTask] startPlay ~ " + dailyTask.getLiveConfigData().toString());

            // A section that is already playing is not restarted; the config object travels as the
            // message payload.
            if (isKfcLivePlayed()) {
                return;
            }
            apiHandler.removeMessages(START_TIMER_TASK);
            apiHandler.sendMessage(apiHandler.obtainMessage(START_TIMER_TASK, dailyTask.getLiveConfigData()));
        }

        @Override
        public void cancel() {
            Logger2.debug(TAG, "[DailyTask] ~ cancel");
            if (isKfcLivePlayed()) {
                apiHandler.removeMessages(END_TIMER_TASK);
                // Unlike stopEnd, cancel ends playback after a 2000 ms delay.
                apiHandler.sendEmptyMessageDelayed(END_TIMER_TASK, 2000);
            }
        }
    };

    /**
     * Message codes handled only by apiHandlerCallBack.
     */
    private final int END_TIMER_TASK = 8193;
    private final int START_TIMER_TASK = 8194;
    private final Handler.Callback apiHandlerCallBack = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case START_TIMER_TASK:
                    LiveConfigData mLiveConfigData = (LiveConfigData) msg.obj;
                    startTimerRun(mLiveConfigData);
                    break;
                case END_TIMER_TASK:
                    endTimerRun();
                    break;
            }
            // Returning false lets Handler go on to its own handleMessage, which adds nothing for
            // a plain Handler.
            return false;
        }
    };

    /**
     * Only posts the start: the status report and saved start code were already made by
     * receiveConfigData when it scheduled the window.
     */
    public void startTimerRun(LiveConfigData liveConfigData) {
        if (ScreenSubsystemRegistry.isMainScreen(mScreenId)) {
            Logger2.debug(TAG, "MainScreen receive DataHelper.Config -> START TimerTask");
        } else {
            Logger2.debug(TAG, "SubScreen receive DataHelper.Config -> START TimerTask");
        }
        Logger2.debug(TAG, "startTimerRun() " + mScreenId);
        //拉起数据
        sendStartSection(mScreenId, liveConfigData.getSectionId(), liveConfigData.rtspUrl);
    }

    /**
     * Saves and reports the stop codes, then posts a stop, matching receiveConfigData's stop
     * branch except that DailyTask is not stopped.
     */
    public void endTimerRun() {
        if (ScreenSubsystemRegistry.isMainScreen(mScreenId)) {
            Logger2.debug(TAG, "[MainScreen] EndTimerTask DataHelper.Config -> [Time End]");
        } else {
            Logger2.debug(TAG, "[SubScreen] EndTimerTask DataHelper.Config -> [Time End]");
        }

        PlayerAndLiveClient.get().savePlayerKFCStatus(133);
        reportPlayerStatus(35);
        sendStopSection();
    }

    /**
     * Codes for mHandler; sendCheckApi and sendStartSection replace pending messages of their
     * kind, sendStopSection does not.
     */
    private final int MSG_WHAT_CHECK_API = 0x10;
    private final int MSG_WHAT_START_SECTION = 0x11;
    private final int MSG_WHAT_STOP_SECTION = 0x13;
    private final Handler.Callback handlerCallback = msg -> {
        switch (msg.what) {
            case MSG_WHAT_CHECK_API:
                Logger2.debug(TAG, "MSG_WHAT_CHECK_API");
                SendApiData checkData = (SendApiData) msg.obj;
                // A check or start message without its SendApiData payload throws
                // IllegalArgumentException on the main looper thread.
                if (checkData == null) {
                    throw new IllegalArgumentException("MSG_WHAT_CHECK_API -> sendApiData is null");
                }
                mDataHelper.requestConfig(checkData.screenId, checkData.isIOError);
                break;

            case MSG_WHAT_START_SECTION:
                Logger2.debug(TAG, "MSG_WHAT_START_MAIN_SECTION");
                SendApiData sectionData = (SendApiData) msg.obj;
                if (sectionData == null) {
                    throw new IllegalArgumentException("MSG_WHAT_START_SECTION -> sendApiData is null");
                }
                startSection(sectionData.screenId, sectionData.sectionId, sectionData.localVideoUrl);
                break;

            case MSG_WHAT_STOP_SECTION:
                Logger2.debug(TAG, "MSG_WHAT_STOP_SECTION");
                stopSection();
                break;
        }
        return false;
    };

    /**
     * Stores the config before acting on it, so a later clock change can replay it.
     */
    private final LiveConfigLoader.DataChangeListener dataListener = (conf) -> {
        mConfigData = conf;
        receiveConfigData(conf);
    };

    private final TimeChangeWatcher.Listener mTimeChangeListener = (which) -> {

        //在 收到数据的时候， 时间重置了，去重新设置数据
        if (null != mConfigData) {
            Logger2.warnFormat(TAG,
                    "KFCLiveTime ~ time changed - which:%s", which);
            // Running the config again repeats the start, schedule or stop decision, so a timed
            // config reaches DailyTask again.
            receiveConfigData(mConfigData);
        }
    };

    /**
     * Any nonzero id counts as existing, negative ones included.
     */
    private boolean screenIsExist(long screenId) {

        if (screenId == SCREEN_NOT_EXIST) {

            return false;
        } else {

            return true;
        }
    }

    private void receiveConfigData(LiveConfigData config) {

        if (!screenIsExist(mScreenId)) {
            return;
        }

        // The DEFAULT config means nothing is configured, so the next check is 180000 ms away.
        if (LiveConfigData.DEFAULT.equals(config)) {
            sendCheckApi(false, 3 * 60 * 1000);  // 三分钟拉一次
            return;
        }
        Logger2.debug(TAG, "DataHelper.DataListener -> " + config);
        // A config whose screenId is 0 or below does nothing and schedules no further check.
        if (config.screenId > 0) {

            if ("start".equals(config.control)) {
                // If any of the four day or time fields is empty, the section starts at once
                // unless already playing; with all four present, DailyTask times it.
                if (TextUtils.isEmpty(config.getStartDay()) || TextUtils.isEmpty(config.getStartTime())
                        || TextUtils.isEmpty(config.getEndDay()) || TextUtils.isEmpty(config.getEndTime())) {
                    //处理只有开始字段，没有结束字段、
                    if (!isKfcLivePlayed()) {
                        if (ScreenSubsystemRegistry.isMainScreen(mScreenId)) {
                            Logger2.debug(TAG, "MainScreen receive DataHelper.Config -> START");
                        } else {
                            Logger2.debug(TAG, "SubScreen receive DataHelper.Config -> START");
                        }
                        reportPlayerStatus(34);

                        PlayerAndLiveClient.get().savePlayerKFCStatus(131);
                        sendStartSection(mScreenId, config.getSectionId(), config.rtspUrl);

                    }

                } else {
                    if (ScreenSubsystemRegistry.isMainScreen(mScreenId)) {
                        Logger2.debug(TAG, "MainScreen receive DataHelper.Config -> [START TIME]");
                    } else {
                        Logger2.debug(TAG, "SubScreen receive DataHelper.Config -> [START TIME]");
                    }

                    reportPlayerStatus(34);
                    PlayerAndLiveClient.get().savePlayerKFCStatus(131);
                    dailyTask.kfcScheduleTask(config);
                }
            } else {
                if (ScreenSubsystemRegistry.isMainScreen(mScreenId)) {
                    Logger2.debug(TAG, "MainScreen receive DataHelper.Config -> STOP");
                } else {
                    Logger2.debug(TAG, "SubScreen receive DataHelper.Config -> STOP");
                }

                PlayerAndLiveClient.get().savePlayerKFCStatus(133);
                reportPlayerStatus(35);

                sendStopSection();
                dailyTask.stopTask();
            }
        }
    }

    /**
     * Every report carries the current screen id.
     */
    private void reportPlayerStatus(int status) {
        ReportStatusManager.get().reportPlayer(status, mScreenId);
    }

    private void sendCheckApi(boolean isIOError, int delay) {
        if (!screenIsExist(mScreenId)) {
            return;
        }
        // Only the latest check survives: a call with 1000 ms followed by one with 3000 ms leaves
        // just the second, due 3000 ms after that second call.
        mHandler.removeMessages(MSG_WHAT_CHECK_API);
        SendApiData sendApiData = new SendApiData(mScreenId, isIOError);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_WHAT_CHECK_API, sendApiData), delay);
    }

    /**
     * Replaces any pending start and posts with no delay.
     */
    private void sendStartSection(long screenId, long sectionId, String localVideoUrl) {
        mHandler.removeMessages(MSG_WHAT_START_SECTION);
        SendApiData sendApiData = new SendApiData(screenId, sectionId, localVideoUrl);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_START_SECTION, sendApiData));
    }

    /**
     * Not deduplicated, so each queued stop runs stopSection.
     */
    private void sendStopSection() {
        mHandler.sendEmptyMessage(MSG_WHAT_STOP_SECTION);
    }

    /**
     * Returns null when there is no task or section list, an empty list when nothing matches, and
     * otherwise every section with this sectionId, in task order.
     */
    private List<Section> getSections(long screenId, long sectionId) {
        final PlaySection targetSection;
        if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            targetSection = PlayTaskManager.getInstance().getCurrentTask();
        } else {
            targetSection = ((NormalPlayDataHelper) ScreenSubsystemRegistry.getInstance()
                    .getSubSystem(screenId,
                            ScreenSubsystemRegistry.SubSystem.normalData))
                    .getPlayTask();
        }

        List<Section> sections = null;

        if (null != targetSection && null != targetSection.sections) {
            sections = new ArrayList<>();
            for (Section section : targetSection.sections) {
                Logger2.warn(TAG, "getSections() section.sectionId = " + section.sectionId + " , sectionId = " + sectionId);
                if (section.sectionId == sectionId) {
                    Logger2.debug(TAG, "getSections " + section);
                    sections.add(section);
                }
            }
        }
        return sections;
    }

    /**
     * True when any section of the current task has interactEvent 10110010 or a web video URL
     * containing #kMusicIp#; sub screens read the task from their normalData subsystem.
     */
    private boolean currentSectionIsLive() {
        final PlaySection currentTask;
        if (ScreenSubsystemRegistry.isMainScreen(mScreenId)) {
            currentTask = PlayTaskManager.getInstance().getCurrentTask();
        } else {
            currentTask = ((NormalPlayDataHelper) ScreenSubsystemRegistry.getInstance()
                    .getSubSystem(mScreenId,
                            ScreenSubsystemRegistry.SubSystem.normalData))
                    .getPlayTask();
        }
        if (currentTask != null && currentTask.sections != null) {
            for (Section section : currentTask.sections) {
                if (10110010 == section.interactEvent) {
                    return true;
                }

                if (section.playAttrs instanceof WebVideoAttr) {
                    WebVideoAttr webVideoAttr = (WebVideoAttr) section.playAttrs;
                    if (!TextUtils.isEmpty(webVideoAttr.videoInfo.videoUrl)) {
                        final String srcUrl = webVideoAttr.videoInfo.videoUrl;
                        if (!TextUtils.isEmpty(srcUrl) && srcUrl.contains("#kMusicIp#")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first web video URL containing #kMusicIp#, or null; unlike currentSectionIsLive
     * it ignores interactEvent.
     */
    private String getSectionLiveUrl() {
        final PlaySection currentTask;
        if (ScreenSubsystemRegistry.isMainScreen(mScreenId)) {
            currentTask = PlayTaskManager.getInstance().getCurrentTask();
        } else {
            currentTask = ((NormalPlayDataHelper) ScreenSubsystemRegistry.getInstance()
                    .getSubSystem(mScreenId,
                            ScreenSubsystemRegistry.SubSystem.normalData))
                    .getPlayTask();
        }
        if (currentTask != null && currentTask.sections != null) {
            for (Section section : currentTask.sections) {
                if (section.playAttrs instanceof WebVideoAttr) {
                    WebVideoAttr webVideoAttr = (WebVideoAttr) section.playAttrs;
                    if (!TextUtils.isEmpty(webVideoAttr.videoInfo.videoUrl)) {
                        final String srcUrl = webVideoAttr.videoInfo.videoUrl;
                        if (!TextUtils.isEmpty(srcUrl) && srcUrl.contains("#kMusicIp#")) {
                            return srcUrl;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void startSection(long screenId, long sectionId, String localVideoUrl) {
        final List<Section> sections = getSections(screenId, sectionId);
        // With no matching section it saves status 134 and plays nothing.
        if (sections == null || sections.isEmpty()) {
            Logger2.warn(TAG, "getSections() is Empty!");
            PlayerAndLiveClient.get().savePlayerKFCStatus(134);
            return;
        }

        if (localVideoUrl.contains("localVideoMusicIp")) {

            String localIp = "10.110.0.10";

            // For "a#b#c" split gives [a, b, c] and b becomes the IP; without any '#' the built-in
            // default stays.
            String IpStr[] = localVideoUrl.split("#");
            if (IpStr.length > 1) {
                localIp = IpStr[1];
            }

            // When the system property flag is true, the speaker property replaces the IP from the
            // URL.
            if (SystemPropertiesService.getBoolean("persist.sys.useLiveIp", false)) {
                localIp = SystemPropertiesService.get("persist.sys.speakerIp", "10.110.0.10");
                Logger2.error(TAG, "Use persist speaker ip: persist.sys.speakerIp = " + localIp);
            }

            reporter.updateRemoteIp(localIp);

        } else {
            // Otherwise the reporter takes its target from the current task's marker URL, if there
            // is one.
            final String liveWebUrl = getSectionLiveUrl();
            if (null != liveWebUrl && !liveWebUrl.isEmpty()) {
                reporter.updateFromUrl(liveWebUrl);
            }
        }

        // Plays the matched sections on the dedicated scheduler with this screen's cache.
        mMainScheduler.playSections(sections, Integer.MAX_VALUE, 0, 2,
                0L, mCache, "KFC-Live-Scheduler");
    }

    private void stopSection() {
        // Clearing the flag first lets the next start config play again.
        setKfcLivePlayed(false);
        reportPlayerStatus(36);
        mMainScheduler.playSections(null, mCache, "KFC-Live-Scheduler");
    }

    public CachePlayer getLiveScheduler() {
        return mMainScheduler;
    }

    /**
     * Message payload: the two-argument form serves check messages, and the three-argument form
     * serves start messages, leaving the other fields at their defaults.
     */
    private class SendApiData {
        public long screenId;
        public long sectionId;
        public String localVideoUrl;
        public boolean isIOError;

        public SendApiData(long screenId, boolean isIOError) {
            this.screenId = screenId;
            this.isIOError = isIOError;
        }

        public SendApiData(long screenId, long sectionId, String localVideoUrl) {
            this.screenId = screenId;
            this.sectionId = sectionId;
            this.localVideoUrl = localVideoUrl;
        }
    }


}
