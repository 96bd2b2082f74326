/*
 * Plays themed Lottie pages for one screen. Theme entries arrive from an IM push, a broadcast or a
 * server theme-list request and wait in pendingPlays, and they play one at a time through
 * LottiePageScheduler once a matching page and scene lottie are found. The constructor picks
 * content, task and channel sources by whether screenId is the main screen, and routes IM,
 * broadcast, report and tag events into one main-looper Handler. Scheduler page events drive the
 * chain: a start queues a "play" report and arms a timed clear, and a stop or error clears and
 * posts the next entry. Status reports wait in their own queue and go out one request at a time.
 * Listeners are registered only in init(), so nothing flows before it runs.
 */
package app.lottie.page

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.cache2.CacheManager
import app.cache2.CacheManager2
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.data2.ContentData
import app.data2.ReportData
import app.data2.VideoLottieData
import app.im.ImClient
import app.im.MessageListener
import app.interactive.InteractiveContents
import app.interactive.InteractiveContents.SceneLottieContent
import app.json.create
import app.rensavel.ChannelManager
import app.recommend.RecommendController
import app.recommend2.ContentDataHelper
import app.recommend2.RecommendTasks
import app.recommend2.TaskDataHelper
import ashy.earl.player_normal.data.LottieTask.LottieContent
import app.resource.ResourceKey
import app.ralsavel.RalsaVelDatasApi
import app.ralsavel.RalsaVelStatusUptApi
import app.screen2.ScreenClient
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.torralix_page.core.PageItem
import ashy.earl.player.PlayError
import com.dorsazo.net.NetCoreException
import com.dorsazo.net.makeRequest
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.player.base.app.ScreenSubsystemRegistry
import ipc.aidl.PlayTaskManager
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import torralix.TorralixChannel
import torralix.TorralixGroupInfo
import torralix.TorralixListener
import torralix.TorralixPlayList.PlayPage
import torralix.PlayUpdateListener
import org.json.JSONException
import org.json.JSONObject
import resourceids.DrawableIds

/**
 * The companion builds one shared instance with screenId 0. With that id, requestThemeList takes
 * the screen id from ScreenClient instead.
 */
class KfcManager(
    private val screenId: Long
) : AppBase() {
    /**
     * The overlay created by attachCoverContainer. It is null until that call, and
     * updateRecommendTag does nothing while it is null.
     */
    private var coverContainer: FrameLayout? = null

    private val messageHelper: ImClient

    private val interactiveClient: TorralixChannel

    private val screenInfoProvider: ScreenClient

    private val contentHelper: ContentDataHelper

    private val taskDataHelper: TaskDataHelper

    private val pageManager: LottiePageScheduler

    private val imListener: MessageListener
    private val themeReceiver: BroadcastReceiver

    /**
     * A channel message is decoded into ContentData only when its "cmd" field equals this value.
     */
    private val playCommand: String = "cmd_what_page_lottie_play"
    private val channelCallback: PlayUpdateListener
    private val cacheListener: ContentDataHelper.ContentListener
    private val taskListener: TaskDataHelper.TaskListener

    private val recommendCache: CacheManager?
    private val channel: ChannelManager
    /**
     * Message codes for handler. Each one is dispatched on the main looper, so theme requests,
     * report sends and tag updates run on a single thread.
     */
    private val whatChannelPlay: Int = 0x202
    private val whatRequestTheme: Int = 0x201
    private val whatBroadcastTheme: Int = 0x204
    private val whatReport: Int = 0x203
    private val whatShowTag: Int = 0x207
    private val handler: Handler

    private val pageListener: LottiePageScheduler.PageEventListener
    /**
     * The list given to pageManager.setContents: the vsContents entries followed by each scene
     * lottie's resLottie. applySceneData rebuilds it from scratch each time.
     */
    private val contents: MutableList<ResourceKey> = ArrayList<ResourceKey>()
    /**
     * Scene lottie entries from the latest content. channelUpdateLottiePagePlay searches only
     * these for a type and id.
     */
    private val sceneLotties: MutableList<ResourceKey> = ArrayList<ResourceKey>()
    /**
     * Holds at most 10 entries; when the queue is full, offer returns false and the new entry is
     * dropped.
     */
    private val pendingPlays: BlockingQueue<ContentData> = ArrayBlockingQueue<ContentData>(10)
    /**
     * Also capped at 10; a report offered to a full queue is dropped.
     */
    private val pendingReports: BlockingQueue<ReportData> = ArrayBlockingQueue<ReportData>(10)
    /**
     * The in-flight theme-list request. requestThemeList cancels it before starting a new one, and
     * the response clears it.
     */
    private var themeRequest: Task? = null
    /**
     * Non-null while a report is being sent, which limits sendReport to one request at a time.
     */
    private var reportRequest: Task? = null
    /**
     * Set true when a page is prepared and false on stop or error. While it is true,
     * playNextPending leaves the queue alone.
     */
    private var pagePlaying = false
    /**
     * Bumped at each page start. A delayed clear runs only if no newer page has started since it
     * was armed. Example: page A starts (generation 1), then page B starts (generation 2); A's
     * timer sees 1 != 2 and does nothing.
     */
    private var pageGeneration = 0
    /**
     * Result of the last channelUpdateLottiePagePlay call. playNextPending reads it to choose
     * between playing the page and skipping to the next entry.
     */
    private var lottieApplied = false

    init {
        // This listener uses handler, which is assigned further down in the constructor. That
        // works because the listener only fires after init() registers it, by which time
        // construction is complete.
        this.cacheListener = object : ContentDataHelper.ContentListener {
            override fun onContentUpdated(contents: InteractiveContents?) {
                if (contents?.vsContents == null) {
                    return
                }
                handler.sendEmptyMessage(whatShowTag)
                applySceneData(contents)
            }

            override fun onCacheChanged() {
                pageManager.clientCacheChanged()
            }
        }

        // Any task change rebuilds scene data from the current content; the task argument itself
        // is not read.
        this.taskListener = TaskDataHelper.TaskListener { this.onTaskUpdate(it) }

        this.messageHelper = ImClient.getInstance()

        this.interactiveClient = TorralixChannel.getInstance()

        this.screenInfoProvider = ScreenClient.getInstance()
        this.recommendCache = CacheManager2.getInstance().getOwnerCache("recommend_interaction")
        // The main screen uses the shared RecommendController helpers and the
        // "recommend_interaction" owner cache, and the !! throws if that cache is missing. Other
        // screens take per-screen subsystems from the registry and use the content helper's own
        // cache loader.
        if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            this.contentHelper = RecommendController.getInstance().getContentCache()
            this.taskDataHelper = RecommendController.getInstance().getContentFetcher()
            this.channel = ChannelManager.getInstance()
            this.pageManager = LottiePageScheduler(this.recommendCache!!, this.channel)
        } else {
            this.contentHelper = ScreenSubsystemRegistry.getInstance().getSubSystem(this.screenId, ScreenSubsystemRegistry.SubSystem.interactiveContent) as ContentDataHelper
            this.taskDataHelper = ScreenSubsystemRegistry.getInstance().getSubSystem(this.screenId, ScreenSubsystemRegistry.SubSystem.interactiveTask) as TaskDataHelper
            this.channel = ScreenSubsystemRegistry.getInstance().getSubSystem(this.screenId, ScreenSubsystemRegistry.SubSystem.channel) as ChannelManager
            this.pageManager = LottiePageScheduler(this.contentHelper.cacheLoader, this.channel)
        }

        // Only control messages whose cmd is "ralsavel_msg_push" matter. They post
        // whatRequestTheme so the request is issued on the main looper rather than on the IM
        // callback thread.
        this.imListener = object : MessageListener {
            override fun onNewMsg(from: String, msg: String) {
                val payload = ImClient.parseControlMsg(msg) ?: return
                val cmd = payload.optString("cmd")
                if ("ralsavel_msg_push" == cmd) {
                    Logger2.debug("KFCManager", "###### im cmd: " + cmd + " #####")
                    handler.sendEmptyMessage(whatRequestTheme)
                }
            }

            override fun onStateChanged(state: Int) {
            }
        }

        // Copies the four string extras into the message bundle. A missing extra is stored as
        // null, and the handler reads it back with a "" default, so the !! calls there get an
        // empty string instead of null.
        this.themeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.getAction()) {
                    "ralsavel_msg_push" -> {
                        Logger2.debug("KFCManager", "###### broadcast cmd #####")
                        val themeTargetType = intent.getStringExtra("theme_target_type")
                        val ralsavel = intent.getStringExtra("ralsavel")
                        val activityId = intent.getStringExtra("activityid")
                        val wishId = intent.getStringExtra("wishid")
                        val msg = handler.obtainMessage(whatBroadcastTheme)
                        msg.getData().putString("theme_target_type", themeTargetType)
                        msg.getData().putString("ralsavel", ralsavel)
                        msg.getData().putString("activityid", activityId)
                        msg.getData().putString("wishid", wishId)
                        handler.sendMessage(msg)
                    }
                }
            }
        }
        // Channel messages may arrive on any thread. handleChannelMessage only parses them and
        // hands the result to handler.
        this.channelCallback = PlayUpdateListener { senderId: Long, str: String, tm: Long ->
            this.handleChannelMessage(senderId, str, tm)
        }
        // Bound to the main looper, so every branch below runs on the UI thread. That thread is
        // also the one updateRecommendTag needs for touching views.
        this.handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == whatRequestTheme) {
                    requestThemeList()
                } else if (msg.what == whatBroadcastTheme) {
                    val type = msg.getData().getString("theme_target_type", "")
                    val theme = msg.getData().getString("ralsavel", "")
                    val activityId = msg.getData().getString("activityid", "")
                    val wishId = msg.getData().getString("wishid", "")
                    enqueueThemeJson(type!!, theme!!, activityId!!, wishId!!)
                } else if (msg.what == whatReport) {
                    sendReport()
                } else if (msg.what == whatChannelPlay) {
                    // Channel play messages are not handled here.
                } else if (msg.what == whatShowTag) {
                    updateRecommendTag()
                }
            }
        }

        // Page events from the scheduler. They advance the queue of pending theme entries.
        this.pageListener = object : LottiePageScheduler.PageEventListener {
            override fun onPagePrepared(page: PlayPage) {
                pagePlaying = true
            }

            // With no playback info there is nothing to report or time, so the page plays on
            // without an automatic clear.
            override fun onPageStart(page: PlayPage, playing: ContentData?) {
                if (playing == null) {
                    return
                }
                enqueueReport(playing, "play")
                // Clear the page once the content's duration (seconds) has elapsed.
                val generation = ++pageGeneration
                // duration is in seconds; for example, 15 becomes a 15000 ms delay. The captured
                // generation keeps an older timer from clearing a newer page.
                AppContext.taskRunner()
                    .postTaskDelayed(SupplierTask { if (generation == pageGeneration) clearPlayback() }, (playing.duration * 1000L).toLong())
            }

            // Stop and error both reset pagePlaying before posting playNextPending. Otherwise the
            // next entry would see a page still playing and return.
            override fun onPageError(page: PlayPage, stopped: Boolean, reason: PlayError) {
                pagePlaying = false
                clearPlayback()
                AppContext.taskRunner().postTask(SupplierTask { playNextPending() })
            }

            override fun onPageStop(page: PlayPage) {
                pagePlaying = false
                clearPlayback()
                // The call is posted rather than made directly, so the next page starts after this
                // scheduler callback has returned.
                AppContext.taskRunner().postTask(SupplierTask { playNextPending() })
            }
        }
    }

    /**
     * The listeners are registered before refreshSceneData, so the current content is applied at
     * once and later changes are not missed. From API 33 the receiver is registered with the
     * exported flag, so broadcasts of this action from other apps still arrive.
     */
    override fun init() {
        markInited()
        messageHelper.addListener(imListener)
        interactiveClient.addMsgHandler(channelCallback)
        contentHelper.addContentListener(cacheListener)
        taskDataHelper.addTaskListener(taskListener)
        pageManager.setListener(pageListener)

        refreshSceneData()
        ChannelManager.getInstance().addGroupListener(ChannelManager.GroupInfoListener { this.onGroupInfoChanged(it) })

        TorralixChannel.getInstance().addLayoutHandler(object : TorralixListener {
            override fun onLayoutChanged() {
                Logger2.debug("KFCManager", "onLayoutChanged ~ updateShowTag")
                handler.sendEmptyMessage(whatShowTag)
            }

            override fun onClientStateChange(clientInfo2: ChannelManager.ClientInfo2?) {
            }
        })

        val filter = IntentFilter()
        filter.addAction("ralsavel_msg_push")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.context().registerReceiver(themeReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            AppContext.context().registerReceiver(themeReceiver, filter)
        }
    }

    override fun start() {
        initAfter(
            ScreenManager.getInstance(),
            CacheManager2.getInstance(),
            PlayTaskManager.getInstance(),
            RecommendController.getInstance(),
            contentHelper,
            taskDataHelper
        )
    }

    /**
     * Detaches only the content and task listeners. The IM, channel, page, group, layout and
     * broadcast registrations made in init() stay in place.
     */
    fun stop() {
        contentHelper.removeContentListener(cacheListener)
        taskDataHelper.removeTaskListener(taskListener)
    }

    /** The page scheduler the start lists in the normal PageItemPlayer (Java: getPageManager()). */
    val pageItem: PageItem
        @JvmName("getPageManager") get() = this.pageManager

    /**
     * Lays a full-size, transparent FrameLayout over cover and keeps it in coverContainer. Each
     * call adds a new container, and the field tracks the newest one. The tag is then cleared at
     * once, or drawn through the handler.
     */
    fun attachCoverContainer(cover: FrameLayout?) {
        if (cover == null) {
            return
        }
        coverContainer = FrameLayout(cover.context)
        coverContainer!!.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        cover.addView(coverContainer)
        coverContainer!!.setBackgroundColor(Color.TRANSPARENT)
        coverContainer!!.bringToFront()
        val shouldShow = shouldShowTag()
        if (!shouldShow) {
            coverContainer?.removeAllViews()
            return
        } else {
            handler.sendEmptyMessage(whatShowTag)
        }
    }

    /**
     * Expects an outer JSON object whose "text" field is itself a JSON string. Example:
     * {"cmd":"cmd_what_page_lottie_play","text":"{...}"}. The inner string is decoded into
     * ContentData and posted as a whatChannelPlay message. An empty cmd or text is ignored, and
     * parse or decode failures are only logged.
     */
    private fun handleChannelMessage(senderId: Long, str: String, tm: Long) {
        val message = "channelHandler() fromId:" + senderId + ", msg:" + str + ", ntpTime:" + tm
        if (Logger2.isLoggable("KFCManager", Log.DEBUG)) {
            Logger2.debugThrowable("KFCManager", null, message)
        }
        try {
            val `object` = JSONObject(str)
            val cmd = `object`.optString("cmd")
            val text = `object`.optString("text")
            if (cmd.isNullOrEmpty() || text.isNullOrEmpty()) {
                return
            }
            if (playCommand == cmd) {
                val jsonCodec = Json.create()
                val contentData = jsonCodec.decodeFromString<ContentData>(text)
                handler.sendMessage(handler.obtainMessage(whatChannelPlay, contentData))
            }
        } catch (e: JSONException) {
            val text2 = "channelHandler ~ JSONException: " + e.message
            if (Logger2.isLoggable("KFCManager", Log.ERROR)) {
                Logger2.errorThrowable("KFCManager", null, text2)
            }
        } catch (e: SerializationException) {
            val text2 = "channelHandler ~ SerializationException: " + e.message
            if (Logger2.isLoggable("KFCManager", Log.ERROR)) {
                Logger2.errorThrowable("KFCManager", null, text2)
            }
        }
    }

    /**
     * Builds the VideoLottieData for an entry and hands it to pageManager. lottieApplied is reset
     * first, so any early return leaves it false for playNextPending.
     */
    private fun channelUpdateLottiePagePlay(contentData: ContentData) {
        val mainText = contentData.subject
        val chaperoneText = contentData.profilePic
        lottieApplied = false
        val resLotties = ArrayList<SceneLottieContent>()
        for (item in sceneLotties) {
            if (item is SceneLottieContent) {
                resLotties.add(item)
            }
        }
        // With no scene lotties there is nothing to draw the text on. The entry is reported as an
        // error and the scheduler is cleared.
        if (resLotties.isEmpty()) {
            enqueueReport(contentData, "error")
            clearPlayback()
            return
        }

        var type = ""
        var id = 0L
        var targetCopy = ""

        // A birthday theme aimed at "to_others" gets a fixed prefix before extSubject. An activity
        // theme uses extSubject as it is. Every other case leaves the copy empty.
        var isBirthdayTheme = "birthday_theme" == contentData.ralsaVel
        if (isBirthdayTheme) {
            if (contentData.target == "to_others") {
                if (contentData.extSubject == null || contentData.extSubject!!.length == 0) {
                    targetCopy = ""
                } else {
                    targetCopy = "祝" + contentData.extSubject!!
                }
            }
        } else if (contentData.activityId != null && contentData.activityId.length > 0) {
            if (contentData.extSubject == null || contentData.extSubject!!.length == 0) {
                targetCopy = ""
            } else {
                targetCopy = contentData.extSubject!!
            }
        }

        // Birthday entries match on type equal to target, and a later match overwrites an earlier
        // one. Other entries stop at the first activityId match and otherwise keep the last type
        // match. Example: A has type "x" and B has activityId "42"; content with target "x" and
        // activity "42" gets A's values, then B's, then the loop breaks.
        for (resourceKey in resLotties) {
            if (resourceKey.ralsaVel == "birthday_theme") {
                if (resourceKey.resLottie.type == contentData.target) {
                    type = resourceKey.resLottie.type
                    id = resourceKey.resLottie.id
                }
            } else {
                if (contentData.activityId != null && contentData.activityId.length != 0 && resourceKey.activityId == contentData.activityId) {
                    type = resourceKey.resLottie.type
                    id = resourceKey.resLottie.id
                    break
                } else if (resourceKey.resLottie.type == contentData.target) {
                    type = resourceKey.resLottie.type
                    id = resourceKey.resLottie.id
                }
            }
        }

        // An id of 0 counts as no match. The error is reported but playback is not cleared, and
        // lottieApplied stays false so the caller moves on.
        if (type.length == 0 || id == 0L) {
            enqueueReport(contentData, "error")
            if (Logger2.isLoggable("KFCManager", Log.ERROR)) {
                Logger2.errorThrowable(
                    "KFCManager",
                    null,
                    "channelUpdateLottiePagePlay ~ type or id is empty"
                )
            }
            return
        }

        val lottie = VideoLottieData(type, id, mainText, targetCopy, chaperoneText)
        pageManager.setPageData(lottie)
        lottieApplied = true
    }

    /**
     * Walks the play task's tasks in order and returns the first page found. Birthday triggers
     * match on themeTargetType, and one of several pages is picked at random. Activity triggers
     * match sourceId to activityId, then a page key name to themeWishId. Any other trigger matches
     * on themeTargetType. An empty pages list in a visited group ends the whole search with null.
     */
    private fun findPage(contentData: ContentData): PlayPage? {
        val task = taskDataHelper.playTask ?: return null
        val taskData = task.tasks ?: return null
        for (data in taskData) {
            val trigger = data.trigger ?: continue
            if (trigger.sourceUri == "birthday_theme") {
                if (trigger.themeTargetType == contentData.target) {
                    val action = data.newAction ?: continue
                    val content = action.contents ?: continue
                    for (playItem in content) {
                        val resources = playItem.pageResources ?: continue
                        for (group in resources) {
                            val pages = group.pages
                            if (pages != null) {
                                if (pages.isEmpty()) {
                                    return null
                                }
                                if (pages.size > 1) {
                                    return pages.random()
                                }
                                val iterator = pages.iterator()
                                if (iterator.hasNext()) {
                                    return iterator.next()
                                }
                            }
                        }
                    }
                }
            } else if (trigger.sourceUri == "activity_theme") {
                if (trigger.sourceId == contentData.activityId) {
                    val action = data.newAction ?: continue
                    val content = action.contents ?: continue
                    for (playItem in content) {
                        val resources = playItem.pageResources ?: continue
                        for (group in resources) {
                            val pages = group.pages
                            if (pages != null) {
                                if (pages.isEmpty()) {
                                    return null
                                }
                                // Pages with a null key are skipped. If no key name equals
                                // themeWishId, the search continues with the next group and task.
                                for (page in pages) {
                                    val key = page.key ?: continue
                                    if (key.name == contentData.themeWishId) {
                                        return page
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (trigger.themeTargetType == contentData.target) {
                val action = data.newAction ?: continue
                val content = action.contents ?: continue
                for (playItem in content) {
                    val resources = playItem.pageResources ?: continue
                    for (group in resources) {
                        val pages = group.pages
                        if (pages != null) {
                            if (pages.isEmpty()) {
                                return null
                            }
                            if (pages.size > 1) {
                                return pages.random()
                            }
                            val iterator = pages.iterator()
                            if (iterator.hasNext()) {
                                return iterator.next()
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Group changes may alter the screen-layout count that shouldShowTag reads, so the tag is
     * recomputed. The argument is not used.
     */
    private fun onGroupInfoChanged(groupInfo: TorralixGroupInfo?) {
        Logger2.debug("KFCManager", "GroupInfoListener ~ updateShowTag")
        handler.sendEmptyMessage(whatShowTag)
    }

    /**
     * Plays an empty page list, then posts a stop. The second step ends the page that is still
     * showing.
     */
    private fun clearPlayback() {
        pageManager.playPages(null, 0, 0, "kfcLottieEmpty")
        pageManager.postStopPlayNow("kfcLottie")
    }

    private fun onTaskUpdate(task: RecommendTasks?) {
        refreshSceneData()
    }

    private fun refreshSceneData() {
        val contents = contentHelper.currentContent ?: return
        applySceneData(contents)
    }

    /**
     * Plays at most one queued entry per call. Entries that are expired, have no page, or have no
     * lottie are skipped by recursing. Each call polls one entry, so the recursion depth is
     * bounded by the queue size, at most 10.
     */
    private fun playNextPending() {
        if (pagePlaying) {
            return
        }
        if (pendingPlays.isEmpty()) {
            return
        }
        val playing = pendingPlays.poll()
        if (playing == null) {
            return
        }
        // Entries older than 30 seconds are reported as expired and skipped.
        if (System.currentTimeMillis() / 1000 - playing.synctime > 30L) {
            enqueueReport(playing, "expired")
            playNextPending()
            return
        }
        val page = findPage(playing)
        if (page == null) {
            enqueueReport(playing, "error")
            Logger2.error("KFCManager", "Can't find page: " + playing)
            playNextPending()
            return
        }
        // The entry takes the page's duration before being handed to the scheduler. That duration
        // is what sets the clear timer in onPageStart.
        playing.duration = page.duration
        pageManager.setPlaybackInfo(playing)
        channelUpdateLottiePagePlay(playing)
        if (!lottieApplied) {
            playNextPending()
            return
        }
        val pages = ArrayList<PlayPage?>(1)
        pages.add(page)
        pageManager.playPages(pages, 1, 0, 2, 0L, "kfc-main-page")
    }

    /**
     * The timestamp is in seconds. Each call schedules a send 1 s later, and sendReport's guards
     * keep overlapping messages from starting parallel requests.
     */
    private fun enqueueReport(playing: ContentData, status: String) {
        val now = System.currentTimeMillis() / 1000
        val report = ReportData(playing.sceneId, playing.subid, status, now)
        pendingReports.offer(report)
        handler.sendEmptyMessageDelayed(whatReport, 1000)
    }

    /**
     * Sends at most one queued report per call. If there is no screen info, or its id is 0, it
     * returns without rescheduling, and the report stays queued until another whatReport message
     * arrives. Each response schedules the next send, so the queue drains at about one report per
     * second.
     */
    private fun sendReport() {
        if (pendingReports.isEmpty()) {
            return
        }
        if (reportRequest != null) {
            return
        }
        val current = screenInfoProvider.getScreenInfo()
        if (current == null || current.id == 0L) {
            return
        }
        val data = pendingReports.poll()
        if (data == null) {
            return
        }
        val reportPayload = Json.create().encodeToString(ReportData.serializer(), data)
        reportRequest = RalsaVelStatusUptApi(
            current.id,
            reportPayload
        ).makeRequest({ given0, given1 ->
            onReportResponse(
                given0,
                given1
            )
        }, AppContext.requestLoop())
    }

    /**
     * A failed report was already polled and is not re-queued; only the error is logged. The next
     * send is scheduled either way.
     */
    private fun onReportResponse(success: Boolean?, exception: NetCoreException?) {
        reportRequest = null
        if (exception != null) {
            // Prefers the exception's own msg and falls back to message when msg is empty.
            val reason = if (exception.msg.isEmpty()) exception.message else exception.msg
            val text = "sceneReportApi ~ netCoreException error : " + reason
            if (Logger2.isLoggable("KFCManager", Log.ERROR)) {
                Logger2.errorThrowable("KFCManager", null, text)
            }
        }
        handler.sendEmptyMessageDelayed(whatReport, 1000)
    }

    /**
     * Cancels any earlier request so only the latest response fills the queue. With screenId 0 the
     * id comes from ScreenClient, and the request is skipped if that id is also 0.
     */
    private fun requestThemeList() {
        if (themeRequest != null) {
            themeRequest?.cancel()
            themeRequest = null
        }
        var screenId = this.screenId
        if (screenId == 0L) {
            val current = screenInfoProvider.getScreenInfo() ?: return
            screenId = current.id
            if (screenId == 0L) {
                return
            }
        }
        themeRequest = RalsaVelDatasApi(screenId).makeRequest({ datas, exception ->
            onThemeListResponse(
                datas,
                exception
            )
        }, AppContext.requestLoop())
    }

    /**
     * On success each theme is offered to the queue, and any beyond capacity are dropped. On error
     * nothing is queued. playNextPending is posted so it runs after this callback returns.
     */
    private fun onThemeListResponse(themes: List<ContentData>?, exception: NetCoreException?) {
        themeRequest = null
        if (exception != null) {
            val reason = if (exception.msg.isEmpty()) exception.message else exception.msg
            val text = "ralsaVelApi ~ netCoreException error : " + reason
            if (Logger2.isLoggable("KFCManager", Log.ERROR)) {
                Logger2.errorThrowable("KFCManager", null, text)
            }
            return
        }
        for (theme in themes!!) {
            pendingPlays.offer(theme)
        }

        AppContext.taskRunner().postTask(SupplierTask { playNextPending() })
    }

    /**
     * Rebuilds the overlay from scratch on each call. The tag image is anchored bottom-right with
     * 4 px margins, and brought to the front.
     */
    private fun updateRecommendTag() {
        val cover = coverContainer ?: return
        val shouldShow = shouldShowTag()
        if (!shouldShow) {
            if (Logger2.isLoggable("KFCManager", Log.DEBUG)) {
                Logger2.debugThrowable("KFCManager", null, "removeRecommendTag ~ mCoverContainer Remove Top")
            }
            cover.removeAllViews()
            return
        }
        if (Logger2.isLoggable("KFCManager", Log.DEBUG)) {
            Logger2.debugThrowable("KFCManager", null, "showRecommendTag ~ mCoverContainer show Top")
        }
        cover.removeAllViews()
        val imageView = ImageView(cover.context)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.RIGHT
        params.rightMargin = 4
        params.bottomMargin = 4
        imageView.setLayoutParams(params)
        imageView.setImageResource(DrawableIds.ic_recommend_tag)
        cover.addView(imageView)
        imageView.bringToFront()
    }

    /**
     * The tag shows only when all of these hold: there are vsContents, a play task list exists,
     * some task counts as a recommend task, the group has more than one screen layout, and the
     * channel is in server mode. A task counts unless its trigger is non-null with both
     * themeTargetType and sourceId empty. Example: two layouts, one task with sourceId "a", server
     * mode gives true.
     */
    private fun shouldShowTag(): Boolean {
        val content = contentHelper.currentContent ?: return false
        val vsContents = content.vsContents
        if (vsContents == null || vsContents.isEmpty()) {
            return false
        }
        val task = taskDataHelper.playTask ?: return false
        val tasks = task.tasks
        if (tasks == null) {
            return false
        }
        var hasRecommendTaskVal = false
        for (taskInfo in tasks) {
            val t = taskInfo.trigger
            if (t != null && t.themeTargetType.length <= 0 && t.sourceId.length <= 0) {
                continue
            }
            hasRecommendTaskVal = true
        }
        val groupInfo = channel.groupInfo
        val screenCount = if (groupInfo?.screenLayouts == null) 0 else groupInfo.screenLayouts.size
        if (screenCount <= 1) {
            return false
        }
        if (!hasRecommendTaskVal) {
            return false
        }
        if (!channel.isServerMode) {
            return false
        }
        return true
    }

    /**
     * Entries without vsContents are ignored. Otherwise each vsContents entry is cast to
     * ResourceKey, and each scene lottie's resLottie is appended. Example: 3 vs contents and 2
     * scene lotties give a list of 5 for setContents.
     */
    private fun applySceneData(contents: InteractiveContents) {
        if (contents.vsContents == null) {
            return
        }
        this.contents.clear()
        for (content in contents.vsContents) {
            // The scene contents are page resources (ResourceKeys).
            this.contents.add(content as ResourceKey)
        }
        sceneLotties.clear()
        val list: MutableList<LottieContent> = ArrayList()
        val sceneLottieContents = contents.sceneLottieContents
        if (sceneLottieContents != null) {
            for (sceneLottie in sceneLottieContents) {
                sceneLotties.add(sceneLottie)
                val resLottie = sceneLottie.resLottie
                list.add(resLottie)
            }
        }
        for (lottie in list) {
            this.contents.add(lottie)
        }
        val message = "lottieTaskList mscreenID:$screenId , lottieTaskList:" + this.contents
        if (Logger2.isLoggable("KFCManager", Log.DEBUG)) {
            Logger2.debugThrowable("KFCManager", null, message)
        }
        pageManager.setContents(this.contents)
    }

    // Builds a sample theme entry from the broadcast values and queues it for playback.
    private fun enqueueThemeJson(
        themeTargetType: String,
        ralsaVel: String,
        activityId: String,
        wishId: String
    ) {
        // Only target, ralsavel, activityid and theme_wishid come from the broadcast, and
        // JSONObject.quote escapes them into valid JSON strings. synctime is set to now, so the
        // entry passes the 30-second expiry check in playNextPending.
        val jsonStr = "[{\n" +
                "                        \"profile_pic\": \"http://203.0.113.10/dl/avatar.jpg\",\n" +
                "                        \"act_status\": 3,\n" +
                "                        \"target\": " + JSONObject.quote(themeTargetType) + ",\n" +
                "                        \"synctime\": " + System.currentTimeMillis() / 1000 + ",\n" +
                "                        \"ext_subject\": \"最爱的朋友们\",\n" +
                "                        \"subid\": \"10000000000\",\n" +
                "                        \"ext\": {\"wishid\": \"e304eff14f44478a\", \"activityid\": \"STR322383013873463299\"},\n" +
                "                        \"scene_id\": 10,\n" +
                "                        \"subject\": \"用户1号\",\n" +
                "                        \"ralsavel\": " + JSONObject.quote(ralsaVel) + ",\n" +
                "                        \"activityid\": " + JSONObject.quote(activityId) + ",\n" +
                "                        \"theme_wishid\": " + JSONObject.quote(wishId) + "\n" +
                "                    }]"
        val jsonCodec = Json.create()
        // The JSON is an array, so it decodes to a list. Each element is offered to pendingPlays,
        // where a full queue drops it.
        val lists = jsonCodec.decodeFromString<List<ContentData>>(jsonStr)
        for (data in lists) {
            pendingPlays.offer(data)
        }
        AppContext.taskRunner().postTask(SupplierTask { this.playNextPending() })
    }

    companion object {
        /**
         * Created eagerly when the companion is first used, which runs the constructor's registry
         * and singleton lookups at that point.
         */
        private val instance: KfcManager = KfcManager(0L)

        @JvmStatic
        fun obtain(): KfcManager {
            return instance
        }
    }
}
