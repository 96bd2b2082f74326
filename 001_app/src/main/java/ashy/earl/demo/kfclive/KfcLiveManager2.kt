/*
 * Fetches a live-broadcast configuration for one screen from a remote API, keeps the latest one in
 * HistoryStore, and drives a cache-backed player that plays the matching sections only inside the
 * configured time window. start hands the module to initAfter together with the screen, cache and
 * play-task managers; init then loads the stored config into didGotInitData, which plays it,
 * queues a network check and registers the IM listener. IM control messages and IM state 5 call
 * recheckConfig, and mNeedCheck with mApiTask keep at most one request in flight. Every changed
 * config goes through updatePlay, which resolves the sections and the start/end millis and hands
 * them to LiveScheduler.
 */
package ashy.earl.demo.kfclive

import android.util.Log
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.UnaryTask
import ashy.earl.player.PlayItem
import ashy.earl.player_normal.items.CachePlayer
import ashy.earl.player_normal.live.LiveConfigData
import app.cache2.CacheManager
import app.cache2.CacheManager2
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.DataParser
import com.dorsazo.net.NetCore
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.player.base.app.ScreenSubsystemRegistry
import com.dorsazo.udplib.PlayerAndLiveClient
import com.dorsazo.udplib.report.ReportStatusManager
import com.dorsazo.player.base.app.AppContext
import app.im.ImClient
import app.im.MessageListener
import app.core.Logger2
import com.dorsazo.net.makeRequest
import org.json.JSONObject
import app.cover2.NormalPlayDataHelper
import app.cover2.Section
import ipc.aidl.PlayTaskManager
import app.screen2.ScreenClient
import app.dorsazo.client.HistoryStore
import java.util.ArrayList
import java.util.Calendar
import schedule.timerange.TimeRangeParser
import schedule.timerange.TimeRangeUtils

/**
 * 直播配置检查与定时播放
 */
class KfcLiveManager2(screenId: Long) : AppBase() {
    companion object {
        const val TAG = "KfcLiveManager2"
        /**
         * Key under which the last fetched config is persisted by didGotConfig and read back by
         * init.
         */
        const val KV_KFC_LIVE_CONFIG = "kfclive_config"
    }

    private val mScreenId = screenId
    private var mApiTask: ApiCheckLive? = null
    /**
     * Set by recheckConfig and consumed only when no request is outstanding, so a recheck asked
     * for during a request runs from didGotConfig once that request ends.
     */
    private var mNeedCheck = false
    private val mScreenClient = ScreenClient.getInstance()
    private val mKv = HistoryStore.getInstance()
    private val mIm = ImClient.getInstance()
    /**
     * DEFAULT stands for "no config"; updatePlay treats it as a stop.
     */
    private var mConfig = LiveConfigData.DEFAULT
    /**
     * On the main screen the id comes from ScreenClient's screen info, and the !! throws if that
     * info is null when this object is built.
     */
    private val mScheduler = LiveScheduler(
        if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            ScreenClient.getInstance().getScreenInfo()!!.id
        } else {
            screenId
        })

    private val mImListener = object : MessageListener {
        override fun onStateChanged(state: Int) {
            if (state == 5) {
                recheckConfig()
            }
        }

        override fun onNewMsg(from: String, msg: String) {
            // Messages that parseControlMsg cannot turn into JSON, and unknown cmd values, are
            // ignored.
            val json = ImClient.parseControlMsg(msg) ?: return
            when (json.optString("cmd")) {
                "livebroadcast_call" -> recheckConfig()
                "check_live" -> {
                    // Replies to the sender with the last status stored through
                    // savePlayerKFCStatus.
                    ImClient.getInstance().sendMsg(from,
                        PlayerAndLiveClient.get().playerKFCStatus)
                }
            }
        }
    }

    /**
     * Completion callback of ApiCheckLive. mApiTask is cleared first so the closing
     * maybeCheckConfig can start a queued check. A null config or an error keeps the current
     * config, and an equal config is neither stored nor replayed, so repeated identical answers do
     * not restart playback.
     */
    private fun didGotConfig(config: LiveConfigData?, e: Throwable?) {
        mApiTask = null
        e?.printStackTrace()

        if (config != null && config != mConfig) {
            mConfig = config
            mKv.put(KV_KFC_LIVE_CONFIG, mKv.keyFor(LiveConfigData.serializer()), config, null)

            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.d(TAG, null, "config changed: $config")
            }

            updatePlay(mConfig)
        }
        maybeCheckConfig()
    }

    /**
     * Callback of the store load. A null result keeps DEFAULT. The stored config is played at
     * once, so playback does not wait for the network, and the IM listener is added only after
     * init is marked done.
     */
    internal fun didGotInitData(config: LiveConfigData?, e: Throwable?) {
        e?.printStackTrace()

        if (config != null) {
            mConfig = config
        }
        markInited()
        recheckConfig()
        updatePlay(mConfig)
        mIm.addListener(mImListener)
    }

    /**
     * Returns null when there is no play task or it has no sections, and an empty list when no
     * section has the given id. For a non-main screen the sub-system is cast to
     * NormalPlayDataHelper, and the cast throws if it is another type.
     */
    private fun getSections(screenId: Long, sectionId: Long): List<Section>? {
        val task =
            if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
                PlayTaskManager.getInstance().currentTask
            } else {
                (ScreenSubsystemRegistry.getInstance().getSubSystem(screenId,
                    ScreenSubsystemRegistry.SubSystem.normalData) as NormalPlayDataHelper).playTask
            } ?: return null
        val sections = task.sections ?: return null
        val result = ArrayList<Section>()
        for (section in sections) {
            if (section.sectionId == sectionId) {
                Logger2.d(TAG, "getSections $section")
                result.add(section)
            }
        }
        return result
    }

    private fun maybeCheckConfig() {
        if (mNeedCheck && mApiTask == null) {
            mNeedCheck = false
            // Uses the same screen-id choice as mScheduler.
            val task = ApiCheckLive(if (ScreenSubsystemRegistry.isMainScreen(mScreenId)) {
                mScreenClient.getScreenInfo()!!.id
            } else {
                mScreenId
            })
            task.makeRequest(this::didGotConfig)
            mApiTask = task
        }
    }

    private fun recheckConfig() {
        mNeedCheck = true
        maybeCheckConfig()
    }

    private fun updatePlay(config: LiveConfigData) {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.d(TAG, null, "updatePlay: $config")
        }
        // Any control value other than "start" stops playback.
        if (config == LiveConfigData.DEFAULT || config.control != "start") {
            mScheduler.stopPlay()
            return
        }
        val sections = getSections(mScreenId, config.sectionId)
        // No matching section stops playback and saves status 134, the same status as an
        // unparsable time below.
        if (sections.isNullOrEmpty()) {
            mScheduler.stopPlay()
            PlayerAndLiveClient.get().savePlayerKFCStatus(134)
            return
        }
        // Start and end are built on one Calendar in turn: the start day and time are applied and
        // read, then the end day and time are applied and read.
        val calendar = Calendar.getInstance()
        TimeRangeParser.applyDay(config.startDay, 0, calendar)
        TimeRangeParser.applyTime(config.startTime, 0, calendar)
        val startTime = calendar.timeInMillis
        TimeRangeParser.applyDay(config.endDay, 0, calendar)
        TimeRangeParser.applyTime(config.endTime, 0, calendar)
        val endTime = calendar.timeInMillis
        if (startTime == -1L || endTime == -1L) {
            mScheduler.stopPlay()
            PlayerAndLiveClient.get().savePlayerKFCStatus(134)
            return
        }
        mScheduler.startPlay(sections, startTime, endTime)
    }

    /**
     * Returns before loading anything unless the env token contains "yum" or "k8s"; missing screen
     * info gives an empty token and so also returns.
     */
    override fun init() {
        val screenId = mScreenClient.getScreenInfo()
        val env = screenId?.envToken ?: ""
        if (!(env.contains("yum") || env.contains("k8s"))) {
            Logger2.d(TAG, "start() envToken -> $screenId")
            return
        }
        mKv.load(KV_KFC_LIVE_CONFIG,
            mKv.keyFor(LiveConfigData.serializer()),
            BinaryTask(this::didGotInitData, null, null))
    }

    override fun start() {
        this.initAfter(ScreenManager.getInstance(),
            CacheManager2.getInstance(),
            PlayTaskManager.getInstance())
    }

    /**
     * isIoError switches the stream to stream_middle_url; the only construction here passes just
     * the screen id, so it stays false.
     */
    private class ApiCheckLive(
        var screenId: Long,
        val isIoError: Boolean = false,
    ) : ApiRequest<LiveConfigData>("liverserver_check_api") {
        override fun requestApi(engine: NetCore): LiveConfigData {
            // The request body is a JSON literal holding only the screen id.
            val para = "{\"screen_id\":${screenId}}"
            return engine.callApi(
                "GC",
                "/geo/api_ex_ds/json",
                "livebroadcast_config_datas",
                para,
                object : DataParser.ArrayDataParser<LiveConfigData>() {
                    override fun parse(json: JSONObject): LiveConfigData {
                        Logger2.d("DataHelper", json.toString())
                        val streamUrl = json.optString("stream_url")
                        val streamMiddleUrl = json.optString("stream_middle_url")
                        json.optString("stream_low_url")
                        val control = json.optString("status")
                        val currentSid = json.optLong("current_sid")
                        val admCsid = json.optLong("adm_csid")
                        val streamUrlReal = if (isIoError) streamMiddleUrl else streamUrl
                        val startDate = json.optString("start_date")
                        val endDate = json.optString("end_date")
                        val startTime = json.optString("start_dttime")
                        val endTime = json.optString("end_dttime")
                        // Maps status to control, current_sid to screenId and adm_csid to
                        // sectionId, and records the requested id as localScreenId. Missing fields
                        // come back from optString and optLong as empty strings and 0.
                        return LiveConfigData(control = control,
                            rtspUrl = streamUrlReal,
                            screenId = currentSid,
                            sectionId = admCsid,
                            localScreenId = screenId,
                            startDay = startDate,
                            endDay = endDate,
                            startTime = startTime,
                            endTime = endTime)
                    }
                }) as LiveConfigData
        }
    }

    /**
     * CachePlayer that holds the play window and sections and re-arms itself with delayed tasks.
     */
    internal class LiveScheduler(private val screenId: Long) :
        CachePlayer("AcmeLiveScheduler") {
        companion object {
            private const val ONE_DAY = 24 * 60 * 60 * 1000L
        }

        /**
         * -1 marks "no window"; stopPlay resets both to it.
         */
        private var mStartTime = -1L
        private var mEndTime = -1L
        private val mSections = ArrayList<Section>()
        /**
         * Holds the single pending delayed call, and every path cancels it before posting a new
         * one.
         */
        private var mDelayTask: Task? = null
        private var mCache: CacheManager? = null

        /**
         * Stops at once when now is outside the absolute start..end range. Otherwise, if the
         * aligned end is before the aligned start, e.g. start 22:00 and end 02:00, a day is added
         * to the end so the window spans midnight. Before the window it waits until the start,
         * e.g. 60 minutes at 21:00; after the window it waits until the next day's start; inside
         * it, it plays.
         */
        internal fun schedulePlay(playId: String) {
            val now = System.currentTimeMillis()
            mDelayTask?.cancel()
            if (now < mStartTime || now > mEndTime) {
                stopPlayNow("out-of-range")
                return
            }
            val startTime = TimeRangeUtils.alignToPeriod(mStartTime, false, 2, now)
            var endTime = TimeRangeUtils.alignToPeriod(mEndTime, false, 2, now)
            if (endTime < startTime) {
                endTime += ONE_DAY
            }
            if (now < startTime) {
                // The delayed task re-enters schedulePlay with "delay-play" as the play id, so the
                // range checks run again when it fires.
                mDelayTask = AppContext.getTaskExecutor()
                    .postTaskDelayed(UnaryTask(this::schedulePlay, "delay-play"),
                        startTime - now)
            } else if (now > endTime) {
                mDelayTask = AppContext.getTaskExecutor().postTaskDelayed(
                    UnaryTask(this::schedulePlay, "delay-play"), startTime + ONE_DAY - now)
            } else {
                playSections(mSections, mCache, playId)
            }
        }

        /**
         * Replaces the sections and window, then picks the "ds_player" cache owner on the main
         * screen or "ds_player_<id>" on others before scheduling.
         */
        fun startPlay(sections: List<Section>, startTime: Long, endTime: Long) {
            mSections.clear()
            mSections.addAll(sections)
            mStartTime = startTime
            mEndTime = endTime
            mCache = if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
                CacheManager2.getInstance().getOwnerCache("ds_player")
            } else {
                CacheManager2.getInstance().getOwnerCache("ds_player_$screenId")
            }
            schedulePlay("start-play")
        }

        /**
         * Also clears the window so a later schedulePlay call stops instead of playing old
         * sections.
         */
        fun stopPlay() {
            stopPlayNow("task-changed")
            mDelayTask?.cancel()
            mSections.clear()
            mStartTime = -1L
            mEndTime = -1L
        }

        override fun onItemStateChanged(item: PlayItem, state: Int, data: Any?) {
            super.onItemStateChanged(item, state, data)
            when (state) {
                // A started item saves status 132 and reports 32 for this screen.
                PlayItem.STARTED -> {
                    PlayerAndLiveClient.get()
                        .savePlayerKFCStatus(132)
                    ReportStatusManager.get()
                        .reportPlayer(32, screenId)
                }
                // On error playback stops and schedulePlay is retried after 1000 ms, which checks
                // the window again before playing.
                PlayItem.ERROR -> {
                    stopPlayNow("error-delay-try")
                    mDelayTask?.cancel()
                    mDelayTask = AppContext.getTaskExecutor().postTaskDelayed(
                        UnaryTask(this::schedulePlay, "delay-play"), 1000L)
                }
            }
        }

        /**
         * Sections with interactEvent 10110010 pass through unchanged. Every other section is
         * copied field by field, except that the eleventh constructor argument is replaced by
         * 999999.0F.
         */
        override fun buildPlayItem(section: Section, mapAttrs: Long): PlayItem {
            if (section.interactEvent == 10110010) {
                return super.buildPlayItem(section, mapAttrs)
            }
            val realSection = Section(section.playType, section.playAttrs,
                section.scheduleId, section.scheduleEtag, section.sectionType, section.sectionId,
                section.etag, section.modifyTime, section.bigTplSnap, section.thumbUrl,
                999999.0F,
                section.cachePolicy, section.adSector, section.playOrder, section.minPlayCount,
                section.tplName,
                section.shouldCacheThumb, section.interactEvent, section.intervalTime,
                section.partnerAttrs, section.proJsonAttrs, section.costdownUrl,
                section.snapOssFlag,
                section.onDisplay, section.dualIndex)
            return super.buildPlayItem(realSection, mapAttrs)
        }
    }
}
