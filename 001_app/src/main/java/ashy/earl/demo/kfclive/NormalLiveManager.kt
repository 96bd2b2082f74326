/*
 * Runs a live-stream section on the player. It fetches live config through LiveConfigLoader,
 * stores it, and then either starts a matching section of the current play task on its own
 * CachePlayer, stops it, or hands a time window to DailyTask. Config requests, section starts and
 * section stops are all posted to mHandler on the main looper. Timed start and end events from
 * DailyTask go through apiHandler instead. The isKfcLivePlayed flag, mConfigData and mScreenId are
 * shared by every listener, and init() must finish setting up the handlers and dailyTask before
 * any of these paths can run.
 */
package ashy.earl.demo.kfclive

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.cache2.CacheManager
import app.cache2.CacheManager2
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.cover2.PlaySection
import app.cover2.Section
import app.dispatch.DispatchListener
import app.dispatch.DispatchService
import app.im.ImClient
import app.im.MessageListener
import app.monitor.LoaderListenerAdapter
import app.recommend.RecommendController
import app.screen2.ScreenClient
import clock.TimeChangeWatcher
import ashy.earl.player.PlayItem
import ashy.earl.player_normal.items.CachePlayer
import ashy.earl.player_normal.live.LiveConfigData
import ashy.earl.player_normal.live.LiveConfigLoader
import ashy.earl.player_normal.live.LiveMediaPlayer
import com.google.gson.Gson
import com.dorsazo.data.DispatchVersion
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.player.base.app.ScreenSubsystemRegistry
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import com.dorsazo.udplib.PlayerAndLiveClient
import com.dorsazo.udplib.report.ReportStatusManager
import ipc.aidl.PlayTaskManager

/**
 * Singleton: the constructor is private and the only instance is the companion's mySelf, reached
 * through get().
 */
class NormalLiveManager private constructor() : AppBase() {

    private val mImClient = ImClient.getInstance()
    private val mScreenClient = ScreenClient.getInstance()
    /**
     * Set only by initConfig, which runs just for the main screen; otherwise it stays null and
     * null is what the scheduler receives.
     */
    private var mCache: CacheManager? = null
    /**
     * Stays 0 until initConfig runs; it tags every status report and every queued config request.
     */
    private var mScreenId = 0L
    private val mDataHelper = LiveConfigLoader()
    private val mDispatchClient = DispatchService.factory.getInstance()
    /**
     * Last config received from the loader; the time-change listener replays it and the shell
     * "config" command prints it.
     */
    private var mConfigData: LiveConfigData? = null
    /**
     * Becomes true when the scheduler reports state 4 and false in stopSection; read and written
     * only through the synchronized accessors.
     */
    private var isKfcLivePlayed = false

    /**
     * Message codes for mHandler; apiHandler uses its own END_TIMER_TASK/START_TIMER_TASK codes,
     * and since the two are separate Handlers the codes cannot collide.
     */
    private val MSG_WHAT_CHECK_API = 16
    private val MSG_WHAT_START_SECTION = 17
    private val MSG_WHAT_STOP_SECTION = 19
    /**
     * Both handlers are lateinit and are created in init() only when the environment check passes;
     * posting before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mHandler: Handler

    private lateinit var apiHandler: Handler

    /**
     * Also read by the IM "check_time" reply and the shell command, so those paths need init() to
     * have created it.
     */
    private lateinit var  dailyTask:DailyTask

    /**
     * Attached to mCache in init() only when mCache is already non-null at that point.
     */
    private val simpleCacheChangeListener: LoaderListenerAdapter = object :
        LoaderListenerAdapter() {
         override fun onLoadSucceed(state: CacheManager2.ResourceSetLoad) {
             Logger2.debug(
                 TAG,
                 "CacheClient -> cacheState = $state"
             )
             // Once a cache load reports STATE_CACHED while the current task holds a live section that
             // is not yet playing, the config is requested again after 1000 ms.
             if (state.state == CacheManager2.ResourceSetLoad.STATE_CACHED) {
                 if (currentSectionIsLive() && !isKfcLivePlayed()) {
                     Logger2.debug(
                         TAG,
                         "CacheClient onLoadSucceed()"
                     )
                     sendCheckApi(false,1000)
                 }
             }
         }
     }

    /**
     * True if any section of the current task carries a WebVideoAttr whose html5CacheUrl is
     * non-empty; no task or null sections gives false.
     */
    private fun currentSectionIsLive(): Boolean {
        val curTask: PlaySection? = PlayTaskManager.getInstance().getCurrentTask()
        val sections: List<Section>? = curTask?.sections
        if (sections == null) {
            return false
        }

        for (section: Section in sections) {
            if(section.playAttrs is Section.WebVideoAttr){
                val webVideoAttr =  section.playAttrs
                if (!TextUtils.isEmpty(webVideoAttr.html5CacheUrl)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Messages that do not parse as control messages are dropped, and unknown cmd values fall
     * through the when and are ignored.
     */
    private val imListener: MessageListener = object : MessageListener {
        override fun onNewMsg(from: String, msg: String) {
            val json = ImClient.parseControlMsg(msg) ?: return
            val cmd = json.optString("cmd")
            when (cmd) {
                "livebroadcast_call" -> sendCheckApi(false,1000)
                "check_time" -> ImClient.getInstance()
                    .sendMsg(from, dailyTask.checkDateList())
                "check_live" -> ImClient.getInstance()
                    .sendMsg(from, PlayerAndLiveClient.get().getPlayerKFCStatus())
            }
        }

        override fun onStateChanged(state: Int) {}
    }
    private val dispatchListener = object : DispatchListener {
        override fun onVersionChanged(version: DispatchVersion) {
            onDispatchVersion(version)
        }

        override fun onSubVersionChanged(subVersion: Long, version: DispatchVersion) {}
    }

    /**
     * Decides whether a dispatch version needs a fresh config fetch. With no stored config it
     * fetches after 1000 ms. Otherwise it compares the stored lastVersion with the
     * "livebroadcast_config_datas" entry: stored 5 and dispatch 6 fetches, while 6 and 6 passes
     * the stored config to LiveConfigLoader.notifyDataChanged instead. If the entry is absent,
     * nothing happens.
     */
    private fun onDispatchVersion(version: DispatchVersion) {
        val livbBroadcastConfig = SpUtils.getLiveConfig()

        if (livbBroadcastConfig == null || livbBroadcastConfig.length == 0) {
            sendCheckApi(false,1000)
            return
        }

        // mGson is declared further down, but this runs only after construction, from init() or
        // the dispatch listener, so it is already initialized.
        val configData = mGson.fromJson(livbBroadcastConfig, LiveConfigData::class.java)

        val dataInfo: DispatchVersion.Version? = version["livebroadcast_config_datas"];
        if (dataInfo != null) {
            //有版本更新
            if (configData.lastVersion < dataInfo.version) {
                sendCheckApi(false,1000)
            } else {
                LiveConfigLoader.notifyDataChanged(configData)
            }
        }
    }

    private val mGson = Gson()
    /**
     * State 4 (logged as STATE_STARTED) sets the played flag, saves status 132 and reports 32.
     * State 7 (logged as STATE_ERROR) reports 33, queues a stop and refetches after 1000 ms. Other
     * states are ignored.
     */
    private val playStateCallBack = CachePlayer.PlayStateCallback { state ->
        when (state) {
            4 ->{
                Logger2.debug(TAG, "onItemStateChanged: PlayItem.STATE_STARTED")
                setKfcLivePlayed(true)
                PlayerAndLiveClient.get().savePlayerKFCStatus(132)
                reportPlayerStatus(32)
            }
            7 ->{
                Logger2.debug(TAG, "onItemStateChanged: PlayItem.STATE_ERROR")
                reportPlayerStatus(33)
                sendStopSection()
                sendCheckApi(false,1000)
            }
            else -> {}
        }
    }

    /**
     * The config is saved before any checks, so onDispatchVersion later compares against the
     * newest lastVersion. A config with screenId <= 0 is stored but causes no action. "start" with
     * all four day/time fields schedules DailyTask and the start happens later through startPlay.
     * "start" without them starts at once. Any other control value stops playback and the
     * DailyTask.
     */
    private fun receiveConfigData(configData: LiveConfigData) {
        if (LiveConfigData.DEFAULT == configData) {
            //广播异常，3分钟重新检测
            sendCheckApi(false,3 * 60 * 1000)
            return
        }

        Logger2.debug(TAG, "DataHelper.DataListener -> $configData")

        SpUtils.saveLiveConfig(mGson.toJson(configData));

        if (configData.screenId > 0) {
            // Written with the literal first, so a null control is simply unequal and falls into
            // the stop branch.
            val needStart = "start" == configData.control;
            if (needStart) {
                if (!TextUtils.isEmpty(configData.startDay) && !TextUtils.isEmpty(configData.startTime) && !TextUtils.isEmpty(
                        configData.endDay
                    ) && !TextUtils.isEmpty(configData.endTime)
                ) {

                    if(ScreenSubsystemRegistry.isMainScreen(mScreenId)){
                        Logger2.debug(TAG, "MainScreen receive DataHelper.Config -> [START TIME]")
                    }else{
                        Logger2.debug(TAG, "SubScreen receive DataHelper.Config -> [START TIME]")
                    }

                    reportPlayerStatus(34)
                    PlayerAndLiveClient
                        .get().savePlayerKFCStatus(131)
                    dailyTask.kfcScheduleTask(configData)
                } else {
                    // Keeps a replayed or repeated config, for example from a clock change, from
                    // restarting a stream that is already playing.
                    if (isKfcLivePlayed()) {
                        return
                    }

                    if(ScreenSubsystemRegistry.isMainScreen(mScreenId)){
                        Logger2.debug(TAG, "MainScreen receive DataHelper.Config -> START")
                    }else{
                        Logger2.debug(TAG, "SubScreen receive DataHelper.Config -> START")
                    }

                    reportPlayerStatus(34)

                    PlayerAndLiveClient
                        .get().savePlayerKFCStatus(131)

                    sendStartSection(mScreenId, configData.sectionId, configData.rtspUrl)
                }
            } else {
                if(ScreenSubsystemRegistry.isMainScreen(mScreenId)){
                    Logger2.debug(TAG, "MainScreen receive DataHelper.Config -> STOP")
                }else{
                    Logger2.debug(TAG, "SubScreen receive DataHelper.Config -> STOP")
                }
                PlayerAndLiveClient
                    .get()
                    .savePlayerKFCStatus(133)
                reportPlayerStatus(35)
                sendStopSection()

                dailyTask.stopTask();
            }
        }
    }

    /**
     * Stores the data before processing it, so the time-change replay and the shell command see
     * the same object.
     */
    private val dataListener = object : LiveConfigLoader.DataChangeListener {
        override fun onDataChanged(data: LiveConfigData) {
            mConfigData = data
            receiveConfigData(data)
        }
    }


    /**
     * Written by every DailyTask callback and read nowhere else.
     */
    private var dailyTaskStateDesc =""

    /**
     * The callbacks act only through apiHandler. Each removes its pending message first, so at
     * most one start and one end are queued. cancel delays the end by 2000 ms while stopEnd ends
     * at once, and both do nothing unless a stream is playing.
     */
    private val dailyTaskListener: DailyTask.DailyTaskListener = object : DailyTask.DailyTaskListener{
        override fun cancel() {
            dailyTaskStateDesc = "live time cancel"
            Logger2.debug(TAG, "[DailyTask] ~ cancel")
            if(isKfcLivePlayed()){
                apiHandler.removeMessages(END_TIMER_TASK)
                apiHandler.sendEmptyMessageDelayed(END_TIMER_TASK,2000)
            }
        }

        override fun startPlay() {
            dailyTaskStateDesc = "start play"
            Logger2.debug(TAG, "[DailyTask] startPlay ~ ${dailyTask.getLiveConfigData()}")
            if(isKfcLivePlayed()){
                return
            }
            apiHandler.removeMessages(START_TIMER_TASK)
            // The config travels as msg.obj and apiHandlerCallBack casts it back to
            // LiveConfigData.
            apiHandler.sendMessage(apiHandler.obtainMessage(START_TIMER_TASK, dailyTask.getLiveConfigData()))
        }

        override fun stopEnd() {
            dailyTaskStateDesc = "stop end"
            Logger2.debug(TAG, "[DailyTask] ~ stopEnd")
            if(isKfcLivePlayed()){
                apiHandler.removeMessages(END_TIMER_TASK)
                apiHandler.sendEmptyMessage(END_TIMER_TASK)
            }
        }

    }

    /**
     * Payload for mHandler messages. The two-argument constructor builds config requests and the
     * three-argument one builds section starts, and fields a constructor does not set keep their
     * defaults.
     */
    private class SendApiData {
        var sectionId :Long=0L
        var screenId:Long = 0L
        var isIOError:Boolean = false
        var localVideoUrl:String =""

        constructor(screenId:Long,isIOError:Boolean){
            this.screenId = screenId;
            this.isIOError = isIOError;
        }

        constructor(screenId:Long,sectionId:Long,localVideoUrl:String){
            this.screenId = screenId;
            this.sectionId = sectionId;
            this.localVideoUrl = localVideoUrl
        }
    }

    /**
     * Every report carries mScreenId, which is 0 if initConfig never ran.
     */
    private fun reportPlayerStatus(state: Int) {
        ReportStatusManager.get().reportPlayer(state, mScreenId)
    }

    /**
     * Removing the pending check first collapses bursts into one request timed from the last call:
     * calls at t=0 and t=500 with 1000 ms give a single request at t=1500. The screen id is
     * captured now, not when the request runs.
     */
    private fun sendCheckApi(isIOError: Boolean, delayMillis: Int) {
        mHandler.removeMessages(MSG_WHAT_CHECK_API)
        val sendApiData = SendApiData(mScreenId, isIOError)
        mHandler.sendMessageDelayed(
            mHandler.obtainMessage(
                MSG_WHAT_CHECK_API, sendApiData
            ), delayMillis.toLong()
        )
    }

    private fun sendStartSection(
        screenId: Long,
        sectionId: Long,
        localVideoUrl: String
    ) {
        // The same coalescing applies to starts, so only the latest sectionId and url from a burst
        // are played.
        mHandler.removeMessages(MSG_WHAT_START_SECTION)
        val sendApiData = SendApiData(screenId, sectionId, localVideoUrl)
        mHandler.sendMessage(
            mHandler.obtainMessage(
                MSG_WHAT_START_SECTION, sendApiData
            )
        )
    }

    /**
     * Stops are not deduplicated and do not remove a queued start, so the two run in the order
     * they reach the main looper.
     */
    private fun sendStopSection() {
        mHandler.sendEmptyMessage(MSG_WHAT_STOP_SECTION)
    }

    private val END_TIMER_TASK = 0x2001;
    private val START_TIMER_TASK = END_TIMER_TASK + 1
    /**
     * Returning false lets the Handler's own handleMessage run as well, per Handler.Callback.
     */
    private val apiHandlerCallBack: Handler.Callback = Handler.Callback { msg ->
        if (msg.what == START_TIMER_TASK) {
            startTimerRun(msg.obj as LiveConfigData)
        } else if (msg.what == END_TIMER_TASK) {
            endTimerRun()
        }
        false
    }


    /**
     * Sends the same status and stop as a config STOP, but leaves the DailyTask running so a later
     * window can still start.
     */
    fun endTimerRun(){
        if(ScreenSubsystemRegistry.isMainScreen(mScreenId)){
            Logger2.debug(TAG, "[MainScreen] EndTimerTask DataHelper.Config -> [Time End]")
        }else{
            Logger2.debug(TAG, "[SubScreen] EndTimerTask DataHelper.Config -> [Time End]")
        }
        PlayerAndLiveClient
            .get().savePlayerKFCStatus(133)
        reportPlayerStatus(35)
        sendStopSection()
    }

    /**
     * Runs on the main looper. Every sendCheckApi call in this class passes false for isIOError,
     * so requestConfig always receives false from here.
     */
    private val handlerCallback: Handler.Callback = Handler.Callback { msg ->
        if (msg.what == MSG_WHAT_CHECK_API) {
            Logger2.debug(TAG, "MSG_WHAT_CHECK_API")
            val sendApiData = msg.obj as SendApiData
            mDataHelper.requestConfig(sendApiData.screenId, sendApiData.isIOError)
        } else if (msg.what == MSG_WHAT_START_SECTION) {
            Logger2.debug(TAG, "MSG_WHAT_START_MAIN_SECTION")
            val sendApiData = msg.obj as SendApiData
            startSection(
                sendApiData.screenId,
                sendApiData.sectionId,
                sendApiData.localVideoUrl
            )
        } else if (msg.what == MSG_WHAT_STOP_SECTION) {
            Logger2.debug(TAG, "MSG_WHAT_STOP_SECTION")
            stopSection()
        }
        false
    }

    /**
     * Shell command "live". With "config" it prints the stored config, the played flag and
     * DailyTask's date list; with no argument or any other argument it prints help. As a nested,
     * not inner, class it reaches state through get().
     */
    private class NormalLiveHandler : ShellCommand(cmdInfo, AppContext.getContext()) {
        override fun handleCmd(context: CmdReporter, params: CmdArgs) {
            if (params.positionals.isEmpty()) {
                postHelp(context)
                return
            }
            when (params.positionals[0]) {
                "config" -> {
                    val sb : StringBuilder = StringBuilder()
                    sb.append("current api data:\n");
                    if (get().mConfigData != null) {
                        sb.append(get().mConfigData.toString())
                    } else {
                        sb.append("current api data is null")
                    }

                    sb.append("\ncurrent live status:\n")
                        .append("live status:" + get().isKfcLivePlayed())

                    sb.append("\ncurrent daily time:\n")
                        .append(get().dailyTask.checkDateList())

                    context.sendLine(sb.toString())
                }
                else -> {
                    postHelp(context)
                }
            }
        }

        companion object {
            private val cmdInfo = CmdInfo(
                "live", "star normal live", arrayOf(
                    "player:live config",
                    "config: show live api config"
                )
            )
        }
    }

    /**
     * Added in startSection and removed in stopSection, so it reports only while a live section is
     * active; playedSuccess reports the same 32 as the state-4 callback.
     */
    private val reportListener=object :LiveMediaPlayer.PlaybackListener {
        override fun playedSuccess() {
            reportPlayerStatus(32)
        }

        override fun bufferingError() {
            reportPlayerStatus(37)
        }

    }

    /**
     * When no section matches, it saves status 134 and returns without touching the played flag.
     * Otherwise the matched sections go to the dedicated scheduler with mCache, which may be null.
     */
    private fun startSection(screenId: Long, sectionId: Long, localVideoUrl: String) {
        val sections = getSections(screenId, sectionId)
        if (sections == null || sections.isEmpty()) {
            Logger2.warn(TAG, "getSections() is Empty!")
            PlayerAndLiveClient
                .get().savePlayerKFCStatus(134)
            return
        }
        LiveMediaPlayer.addListener(reportListener)

        mMainScheduler.playSections(
            sections,
            Int.MAX_VALUE,
            0,
            2,
            0,
            mCache,
            "Normal-Live-Scheduler"
        )
    }

    /**
     * Clears the flag before stopping, so a start queued afterwards is not blocked by the
     * isKfcLivePlayed guards; passing a null section list to playSections is how the scheduler is
     * stopped here.
     */
    private fun stopSection() {
        setKfcLivePlayed(false)
        reportPlayerStatus(36)
        LiveMediaPlayer.removeListener(reportListener)
        mMainScheduler.playSections(
            null,
            mCache,
            "Normal-Live-Scheduler"
        )
    }

    /**
     * Both accessors lock on this instance, so flag reads and writes from the listeners and
     * handlers are serialized.
     */
    @Synchronized
    private fun isKfcLivePlayed(): Boolean {
        return isKfcLivePlayed
    }

    @Synchronized
    private fun setKfcLivePlayed(isKfcLivePlayed: Boolean) {
        this.isKfcLivePlayed = isKfcLivePlayed
    }

    private val mMainScheduler: CachePlayer = object : CachePlayer("Normal-Live-Scheduler") {
        override fun buildPlayItem(section: Section, baseTime: Long): PlayItem {
            // Same section, but with the play duration stretched so the live stream keeps running
            val mySection = Section(
                section.playType,
                section.playAttrs,
                section.scheduleId,
                section.scheduleEtag,
                section.sectionType,
                section.sectionId,
                section.etag,
                section.modifyTime,
                section.bigTplSnap,
                section.thumbUrl,
                999999f,
                section.cachePolicy,
                section.adSector,
                section.playOrder,
                section.minPlayCount,
                section.tplName,
                section.shouldCacheThumb,
                section.interactEvent,
                section.intervalTime,
                section.partnerAttrs,
                section.proJsonAttrs,
                section.costdownUrl,
                section.snapOssFlag,
                section.onDisplay,
                section.dualIndex
            )
            // Only the copy is handed to the superclass; the Section object in the play task is
            // left unchanged.
            return super.buildPlayItem(mySection, baseTime)
        }

        // Only delegates to CachePlayer; playStateCallBack, registered in init(), is where state
        // changes are handled.
        override fun onItemStateChanged(item: PlayItem, state: Int, extra: Any?) {
            super.onItemStateChanged(item, state, extra)
        }
    }


    /**
     * Filters the current task's sections by sectionId and keeps duplicates in order: two sections
     * with id 7 both play. It returns null with no task or sections, and an empty list with no
     * match; startSection treats the two the same.
     */
    private fun getSections(screenId: Long, sectionId: Long): List<Section>? {
        val curTask: PlaySection = PlayTaskManager.getInstance().getCurrentTask() ?: return null
        val sections: List<Section> = curTask.sections ?: return null
        val results: MutableList<Section> = java.util.ArrayList()
        for (section: Section in sections) {
            Logger2.warn(
                TAG,
                "getSections() section.sectionId = " + section.sectionId
                        + " , sectionId = " + sectionId
            )
            if (section.sectionId == sectionId) {
                Logger2.debug(TAG, "getSections " + section);
                results.add(section)
            }
        }
        return results
    }

    /**
     * After a clock change it replays the stored config, so the DailyTask window or an immediate
     * start is evaluated again; before any config arrives it does nothing.
     */
    private val mTimeChangeListener: TimeChangeWatcher.Listener = object : TimeChangeWatcher.Listener {
        override fun onTimeChanged(which: TimeChangeWatcher.TimeChangeType) {
            if (mConfigData != null) {
                Logger2.warnFormat(
                    TAG,
                    "NormalLiveTime ~ time changed - which:%s",
                    which
                )
                receiveConfigData(mConfigData!!)
            }
        }
    }

    /**
     * Returns the one scheduler instance that this manager starts and stops.
     */
    fun getLiveScheduler(): CachePlayer {
        return mMainScheduler
    }

    companion object {
        private const val TAG = "NormalLiveManager"
        /**
         * Created eagerly when the companion is initialized, which runs the constructor and every
         * property initializer above it.
         */
        private val mySelf = NormalLiveManager()

        @JvmStatic
        fun get() = mySelf
    }

    /**
     * Does nothing unless screenInfo exists and envToken contains "sandbox", "public" or "gray",
     * or starts with "global". In that case the lateinit handlers and dailyTask stay unset. The
     * dispatch version is read last because onDispatchVersion may post to mHandler.
     */
    override fun init() {
        val screenInfo = mScreenClient.getScreenInfo()
        if (
            screenInfo != null && (screenInfo.envToken.contains("sandbox")
                    || screenInfo.envToken.startsWith("global")
                    || screenInfo.envToken.contains("public")
                    || screenInfo.envToken.contains("gray"))
        ) {
            Logger2.debug(
                TAG,
                "start() envToken -> $screenInfo"
            )

            dailyTask =  DailyTask();

            dailyTask.setDailyTaskListener(dailyTaskListener)

            TimeChangeWatcher.addListener(mTimeChangeListener)

            // Only the main screen gets mCache and a real mScreenId; other screens keep null and
            // 0.
            if (ScreenSubsystemRegistry.isMainScreen(screenInfo.id)) {
                initConfig(screenInfo.id)
            }
            mCache?.addListener(simpleCacheChangeListener)
            apiHandler = Handler(Looper.getMainLooper(), apiHandlerCallBack)
            mHandler = Handler(Looper.getMainLooper(), handlerCallback)
            LiveConfigLoader.addListener(dataListener)
            mMainScheduler.addPlayStateCallBack(playStateCallBack)
            mDispatchClient.addListener(dispatchListener)
            get().mImClient.addListener(imListener)
            val version = mDispatchClient.getVersion()
            if (version != null) {
                onDispatchVersion(version)
            }

            CommandRegistry.getInstance().register(NormalLiveHandler())
        }
    }

    /**
     * The parameter shadows the field, hence this.mScreenId; the cache comes from CacheManager2
     * under owner "ds_player".
     */
    fun initConfig(mScreenId: Long) {
        mCache = CacheManager2.getInstance().getOwnerCache("ds_player");
        this.mScreenId = mScreenId
        Logger2.debug(
            TAG,
            "NormalLiveManager() -> mScreenId = $mScreenId"
        )
    }

    /**
     * Passes the screen, cache, play-task and recommend singletons to AppBase.initAfter.
     */
    override fun start() {
        initAfter(
            ScreenManager.getInstance(),
            CacheManager2.getInstance(),
            PlayTaskManager.getInstance(),
            RecommendController.getInstance()
        )
    }

    /**
     * Uses the config passed in from DailyTask, whose parameter shadows the field of the same
     * name. rtspUrl is passed in the localVideoUrl slot.
     */
    fun startTimerRun( mConfigData: LiveConfigData) {
        if(ScreenSubsystemRegistry.isMainScreen(mScreenId)){
            Logger2.debug(
                TAG, "MainScreen receive DataHelper.Config -> START TimerTask"
            )
        }else{
            Logger2.debug(
                TAG, "SubScreen receive DataHelper.Config -> START TimerTask"
            )
        }

        Logger2.debug(TAG, "startTimerRun() $mScreenId")
        sendStartSection(mScreenId, mConfigData.sectionId, mConfigData.rtspUrl)
    }
}
