/*
 * Announces prize winners in two flows, free and discount, fed by IM control messages, a test
 * broadcast and a timer alarm. Free orders wait in a FIFO queue and play one at a time, guarded by
 * playingOrder. In server mode they play as a multi-screen lottie page; otherwise they play as a
 * web section. Finishing one reports it, pops the queue and starts the next. Discount orders keep
 * only the newest order and play when the timer fires, through a page scheduler and a section
 * player whose item pushes order JSON into the page and ends itself. Lottie contents from
 * LottieDataHelper are split by type and given to the two page schedulers.
 */
package ashy.earl.lottie

import app.resource.ResourceKey
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.widget.FrameLayout
import com.dorsazo.player.base.app.AppContext
import ashy.earl.torralix_page.core.PageItem
import ashy.earl.player.PlayItem
import ashy.earl.player.PlayScheduler
import ashy.earl.player_normal.items.CachePlayer
import ashy.earl.player_normal.items.SectionItem
import app.cache2.CacheManager
import app.cache2.CacheManager2
import app.rensavel.ChannelManager
import app.json.withJson
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.RealtimeReporter
import app.im.ImClient
import app.im.MessageListener
import app.json.JsonConverter
import app.json.JsonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import torralix.TorralixChannel
import torralix.TorralixPlayList
import torralix.TorralixPlayList.PlayPage
import torralix.TorralixPlayList.SectionInfo
import app.core.Logger2
import ashy.earl.player_normal.data.LottieTask
import ashy.earl.player_normal.data.LottieTask.LottieContent
import app.cover2.Section
import org.json.JSONObject
import ipc.aidl.PlayTaskManager
import app.screen2.ScreenClient
import app.speech.TtsSpeakClient
import java.util.Locale

class LxjManager private constructor() : AppBase() {
    companion object {
        /**
         * Created on first access to instance; the nested schedulers read manager state back
         * through instance, so they rely on this single object.
         */
        private val lazyInstance by lazy { LxjManager() }

        @JvmStatic
        val instance: LxjManager
            get() = lazyInstance
    }

    val pageItem: PageItem
        get() = pageScheduler
    val discountPageItem: PageItem
        get() = discountPageScheduler

    /**
     * Order currently shown by the free flow. While it is non-null, updatePagePlay and
     * updateFreePlay start nothing. Only finishFreePlay clears it, and only when it equals the
     * head of freeOrders.
     */
    private var playingOrder: Order? = null
    /**
     * Set by updateDiscountPagePlay and read when the discount page builds its init data.
     */
    private var discountPlayingOrder: Order? = null
    private val lottieCache: TorralixChannel = TorralixChannel.getInstance()
    private val freeScheduler = FreeScheduler()
    private val discountScheduler = DiscountScheduler()
    val freePlayScheduler: PlayScheduler
        get() = freeScheduler
    val discountPlayScheduler: PlayScheduler
        get() = discountScheduler
    /**
     * One cache, owned under "lottie", is shared by both page schedulers and their lottie items.
     */
    private val cacheClient: CacheManager = CacheManager2.getInstance().getOwnerCache("lottie")
    private val pageScheduler: PageScheduler = PageScheduler(cacheClient)
    private val discountPageScheduler: DiscountPageScheduler = DiscountPageScheduler(cacheClient)

    /**
     * FIFO queue of free orders; the head is the one being played and is removed only by
     * finishFreePlay.
     */
    private val freeOrders = mutableListOf<Order>()

    /**
     * Holds at most one order, because handleImMessage clears it before adding; pushDiscountOrders
     * and the timeout therefore see a single entry.
     */
    private val discountOrders = mutableListOf<Order>()
    /**
     * Stays empty until a control message names a template; an empty name blocks section playback
     * for that flow.
     */
    private var freeTplName = ""
    private var discountTplName = ""
    /**
     * A cache change is forwarded to both page schedulers; a task change re-splits the task's
     * contents into the free and discount lists.
     */
    private val taskManager = LottieDataHelper(object : LottieDataHelper.LottieDataListener {
        override fun onCacheChanged() {
            pageScheduler.clientCacheChanged()
            discountPageScheduler.clientCacheChanged()
        }

        override fun onLottieTaskChanged(task: LottieTask?) {
            taskChanged(task?.contents)
        }
    })
    private val actionName = "com.dorsazo.player.broadcast.imTest"
    private val imReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (actionName == intent.action) {
                // A missing extra is passed on as an empty string, so the broadcast feeds the same
                // parser as IM messages.
                val order = intent.getStringExtra("test") ?: ""
                Logger2.debug("LxjManager", "onReceive $actionName action: $order")
                handleImMessage(order)
            }
        }
    }

    override fun start() {
        // The helper is started first and then handed to initAfter, which governs when init runs.
        taskManager.start()
        initAfter(taskManager)
    }

    protected override fun init() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(actionName)
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // android 13需要申明导出行为
            AppContext.getContext().registerReceiver(imReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            AppContext.getContext().registerReceiver(imReceiver, intentFilter)

        }

        ImClient.getInstance().addListener(object : MessageListener {
            override fun onNewMsg(from: String, msg: String) {
                // Shortcut that queues a free order from a bare number. For example, "add:7"
                // splits to ["add","7"] and becomes "0007". "add:7:8" has three parts and is
                // dropped, and "add:x" fails toIntOrNull and is dropped.
                if (msg.startsWith("add:")) {
                    val split = msg.split(":")
                    if (split.size != 2) {
                        return
                    }
                    val pageNum = split[1].toIntOrNull() ?: return
                    // Locale.CHINA fixes the digit format regardless of the device's default
                    // locale.
                    val s = String.format(Locale.CHINA, "%04d", pageNum)
                    addFreeOrder(s)
                } else {
                    handleImMessage(msg)
                }
            }

            override fun onStateChanged(state: Int) {}
        })
        // Alarms drive the discount flow; handleImMessage only stores discount orders and starts
        // the timer.
        TimerUtils.addListener { onTimerAlarm() }
    }

    /**
     * Lottie item whose visible strings are replaced through the params map. A string not in the
     * map is shown unchanged. The screen index offset comes from ChannelManager.
     */
    class LxjLottieItem(cache: CacheManager, lottie: LottieContent, private val text: Map<String, String>) : LottieItem(cache, lottie, ChannelManager.getInstance().getScreenIndexOffset()) {
        override fun doStart() {
            // Intentionally does not call super.
        }
        override fun translateText(input: String): String = text[input] ?: input
    }

    /**
     * Free-flow page scheduler. Its init data comes from instance.playingOrder, and its stop
     * completes the free order.
     */
    private class PageScheduler(cacheClient: CacheManager) : LottieCacheItem("LxjLottiePageScheduler", cacheClient) {
        private var prizeCode = ""
        /**
         * Returns null when no order is playing. Otherwise it stores the order code for the speech
         * in onPageStart and returns the map that becomes each item's text map.
         */
        override fun onCreateInitData(page: PlayPage): HashMap<String, String>? {
            val order = instance.playingOrder ?: return null
            prizeCode = order.order
            return hashMapOf("5589" to prizeCode)
        }

        override fun onCreateItem(key: String, delay: Long, params: HashMap<String, String>?): PlayItem? {
            // Content is looked up by key and delay joined with an underscore, e.g. key "a" and
            // delay 0 give "a_0". Missing content yields no item.
            val lottie = getContent("${key}_$delay") as LottieContent? ?: return null
            return LxjLottieItem(mCacheClient, lottie, params ?: mapOf())
        }

        override fun onPageStart(page: PlayPage) {
            super.onPageStart(page)
            // Uses prizeCode captured in onCreateInitData, so init data must be created before the
            // page starts.
            TtsSpeakClient.getInstance().speak("恭喜取餐码${prizeCode}号，获得免单大奖", "0")
        }

        override fun onPageStop(page: PlayPage) {
            super.onPageStop(page)
            // finishFreePlay ignores the call when no order is playing or the queue head differs.
            instance.finishFreePlay()
        }
    }

    /**
     * Discount counterpart of PageScheduler. Its text map also carries the order price, and its
     * stop reports the discount order.
     */
    private class DiscountPageScheduler(cacheClient: CacheManager) : LottieCacheItem("LxjLottieDiscountPageScheduler", cacheClient) {
        private var prizeCode = ""
        override fun onCreateInitData(page: PlayPage): HashMap<String, String>? {
            val order = instance.discountPlayingOrder ?: return null
            prizeCode = order.order
            // Price is written with Kotlin's float formatting, e.g. 12.5f gives "12.5".
            return hashMapOf("5589" to prizeCode, "2.15" to "${order.price}")
        }

        override fun onCreateItem(key: String, delay: Long, params: HashMap<String, String>?): PlayItem? {
            val lottie = getContent("${key}_$delay") as LottieContent? ?: return null
            return LxjLottieItem(mCacheClient, lottie, params ?: mapOf())
        }

        override fun onPageStart(page: PlayPage) {
            super.onPageStart(page)
        }

        override fun onPageStop(page: PlayPage) {
            super.onPageStop(page)
            instance.onDiscountPageFinish()
        }
    }

    private val freeList = mutableListOf<LottieContent>()
    private val discountList = mutableListOf<LottieContent>()
    /**
     * Rebuilds both lists from scratch. Contents typed "discount" go to discountList; every other
     * type, including null, goes to freeList. A null task clears both lists.
     */
    private fun taskChanged(list: List<LottieContent>?) {
        freeList.clear()
        discountList.clear()

        (list ?: emptyList()).forEach {
            if (TextUtils.equals(it.type, "discount")) {
                discountList.add(it)
            } else {
                freeList.add(it)
            }
        }

        Logger2.w("LxjManager", null) { "freeList = $freeList + $discountList" }
        // New ArrayLists are passed so that later clear() calls on the two lists do not change
        // what the schedulers hold.
        discountPageScheduler.setContents(ArrayList<ResourceKey>(discountList))
        pageScheduler.setContents(ArrayList<ResourceKey>(freeList))
    }

    /**
     * Completes the playing free order. The order must still equal the queue head; data-class
     * equality means two identical orders count as a match. After reporting and popping, the next
     * order is started only if the queue is not empty.
     */
    private fun finishFreePlay() {
        val order = playingOrder ?: return
        val first = freeOrders.firstOrNull() ?: return
        if (first != order) {
            Logger2.e("LxjManager", null) { "Wrong play num: $first vs $order" }
            return
        }
        RealtimeReporter.reportLxj(order.priceId)
        freeOrders.removeFirst()
        playingOrder = null
        if (freeOrders.isEmpty()) {
            return
        }
        updatePagePlay()
        updateFreePlay()
    }

    /**
     * Accepts only cmd "lxj_gift" with a non-empty tpl_name and type and a non-empty orders array.
     * A free message queues only the array's first order. A discount message keeps only its last
     * order and waits for the timer to play it.
     */
    private fun handleImMessage(content: String) {
        val jsonObject = ImClient.parseControlMsg(content) ?: return
        Logger2.d("LxjManager", null) { "processImMag = $jsonObject" }
        if (jsonObject.optString("cmd") != "lxj_gift") {
            return
        }

        val tplName = jsonObject.optString("tpl_name")
        if (tplName.isEmpty()) {
            return
        }
        val type = jsonObject.optString("type")
        if (type.isEmpty()) {
            return
        }
        @Suppress("UNCHECKED_CAST")
        val orders = JsonUtils.fromJsonArray(jsonObject.optJSONArray("orders"), Order.jsonConverter) as List<Order>? ?: return
        if (orders.isEmpty()) {
            return
        }
        if (type == "free") {
            freeOrders.add(orders.first())
            freeTplName = tplName
            // Order matters. If updatePagePlay starts a page, it sets playingOrder, and
            // updateFreePlay then returns without playing a section.
            updatePagePlay()
            updateFreePlay()
        } else if (type == "discount") {
            TimerUtils.startIfInWindow()
            discountTplName = tplName
            discountOrders.clear()
            discountOrders.add(orders.last())
        }
    }

    private fun updateFreePlay() {
        // The `!= false` check also returns when screen info is null. A section plays only when
        // screen info exists and joinGroup is false.
        if (ScreenClient.getInstance().getScreenInfo()?.joinGroup != false || playingOrder != null || freeTplName.isEmpty() || freeOrders.isEmpty()) {
            return
        }
        val item = findSectionByTpl(freeTplName) ?: return
        playingOrder = freeOrders.first()
        Logger2.d("LxjManager", null) { "playing[$playingOrder]: $item" }
        freeScheduler.playSections(listOf(item), 1, 0, 2, 0L, PlayTaskManager.getInstance().dataStore, "start-play")
    }

    /**
     * Runs only in server mode with no order playing. It builds one page holding a tile for each
     * client screen, every tile showing the first free content for 15 s.
     */
    private fun updatePagePlay() {
        if (!ChannelManager.getInstance().isServerMode || playingOrder != null) {
            return
        }
        Logger2.d("LxjManager", null) { "updatePagePlay, isMaster: ${ChannelManager.getInstance().isServerMode}" }
        if (instance.freeList.isEmpty()) {
            playingOrder = null
            // With no free content, the page scheduler is given a null page list and nothing is
            // marked as playing.
            pageScheduler.playPages(null, 0, 0, "empty")
            return
        }
        if (instance.freeOrders.isEmpty()) {
            return
        }
        val list = lottieCache.getClientMap()
        if (list.isEmpty()) {
            return
        }
        val screens = mutableListOf<TorralixPlayList.PlayTile>()
        val content = instance.freeList.first()
        // One tile per client, e.g. three clients produce three tiles.
        for (index in 0 until list.size()) {
            val client = list.valueAt(index)
            screens.add(TorralixPlayList.PlayTile(client.screenId, 3, listOf(SectionInfo(content.id, content.type, 15 * 1000L))))
        }
        val page = PlayPage(0L, 15 * 1000L, screens)
        playingOrder = instance.freeOrders.first()
        Logger2.d("LxjManager", null) { "playing[$playingOrder]: $page" }
        pageScheduler.playPages(listOf(page), 1, 0, "play")
    }

    /**
     * Same page building as updatePagePlay but without a playing guard, so each timer alarm can
     * start the page again with the newest order.
     */
    private fun updateDiscountPagePlay() {
        if (!ChannelManager.getInstance().isServerMode) {
            return
        }
        Logger2.d("LxjManager", null) { "updateDiscountPagePlay, isMaster: ${ChannelManager.getInstance().isServerMode}" }
        if (instance.discountList.isEmpty()) {
            discountPageScheduler.playPages(null, 0, 0, "empty")
            return
        }
        if (instance.discountOrders.isEmpty()) {
            return
        }
        val list = lottieCache.getClientMap()
        if (list.isEmpty()) {
            return
        }
        val screens = mutableListOf<TorralixPlayList.PlayTile>()
        val content = instance.discountList.first()
        for (index in 0 until list.size()) {
            val client = list.valueAt(index)
            screens.add(TorralixPlayList.PlayTile(client.screenId, 3, listOf(SectionInfo(content.id, content.type, 15 * 1000L))))
        }
        val page = PlayPage(0L, 15 * 1000L, screens)
        discountPlayingOrder = instance.discountOrders.last()
        Logger2.d("LxjManager", null) { "updateDiscountPagePlay[$discountPlayingOrder]: $page" }
        discountPageScheduler.playPages(listOf(page), 1, 0, "play")
    }

    /**
     * If a discount item is already active, only fresh order data is pushed into it; a new section
     * is started only when none is active.
     */
    private fun playDiscountSection() {
        if (discountTplName.isEmpty() || discountOrders.isEmpty()) {
            return
        }
        val item = findSectionByTpl(discountTplName) ?: return

        if (discountScheduler.hasActiveItem()) {
            discountScheduler.refreshActiveItem()
        } else {
            discountScheduler.playSections(listOf(item), 1, 0, 2, 0L, PlayTaskManager.getInstance().dataStore, "start-play")
        }
    }

    private fun addFreeOrder(content: String) {
        Logger2.e("LxjManager", null) { "add: $content" }
        freeOrders.add(Order(0f, content))
        updatePagePlay()
        updateFreePlay()
    }

    /**
     * kotlinx serialization, used by pushDiscountOrders, emits the property name priceId. The
     * JsonConverter reads and writes the key "prize_id" instead. When "price" is missing,
     * org.json's optDouble gives NaN.
     */
    @Serializable
    private data class Order(val price: Float = 0f, val order: String = "", val priceId: String = "") {
        companion object {
            val jsonConverter: JsonConverter<Order> = object : JsonConverter<Order> {
                override fun toJson(obj: Order): JSONObject = JSONObject()
                    .put("price", obj.price)
                    .put("order", obj.order)
                    .put("prize_id", obj.priceId)

                override fun fromJson(json: JSONObject): Order = Order(
                    json.optDouble("price").toFloat(),
                    json.optString("order"),
                    json.optString("prize_id")
                )
            }
        }
    }

    /**
     * Section player for free orders. At PREPARED it captures the order code and pushes it into
     * the web page; at STARTED it speaks it; at PLAY_END it completes the order.
     */
    private class FreeScheduler : CachePlayer("LxjFreeScheduler") {
        private var lastPrizeCode = ""
        override fun onItemStateChanged(item: PlayItem, state: Int, value: Any?) {
            super.onItemStateChanged(item, state, value)
            if (item !is SectionItem) {
                return
            }
            when (state) {
                PlayItem.PREPARED -> {
                    lastPrizeCode = instance.playingOrder?.order ?: ""
                    // For order "0007" this builds {"type":"free", "orders":[{"price":"",
                    // "order":"0007"}]}. JSONObject.quote turns it into a JS string literal.
                    val jsonData = "{\"type\":\"free\", \"orders\":[{\"price\":\"\", \"order\":\"${lastPrizeCode}\"}]}"
                    item.runJsOnWeb("window.pushProdData(${JSONObject.quote(jsonData)})")
                }

                PlayItem.PLAY_END -> {
                    instance.finishFreePlay()
                }
                PlayItem.STARTED -> {
                    TtsSpeakClient.getInstance().speak("恭喜取餐码${lastPrizeCode}号，获得免单大奖", "0")
                }
            }
        }
    }

    /**
     * Tracks the single active discount item. The item is set at PREPARED and cleared at PLAY_END
     * or RELEASED, but only when it is the same instance.
     */
    private class DiscountScheduler : CachePlayer("LxjDiscountScheduler") {
        private var item: DiscountPlayItem? = null
        override fun onItemStateChanged(item: PlayItem, state: Int, value: Any?) {
            super.onItemStateChanged(item, state, value)
            if (item !is DiscountPlayItem) {
                return
            }
            when (state) {
                PlayItem.PREPARED -> {
                    item.pushDiscountOrders()
                    this.item = item
                }

                PlayItem.PLAY_END -> {
                    // Called before the item is cleared, so hasActiveItem is still true inside
                    // onAlphaPlayFinish and the report is made.
                    instance.onAlphaPlayFinish()
                    if (this.item === item) {
                        this.item = null
                    }
                }

                PlayItem.RELEASED -> {
                    if (this.item === item) {
                        this.item = null
                    }
                }
            }
        }

        fun hasActiveItem(): Boolean = item != null
        fun refreshActiveItem() {
            item?.pushDiscountOrders()
        }

        /**
         * Builds DiscountPlayItem so the type check in onItemStateChanged matches this player's
         * items.
         */
        protected override fun buildPlayItem(item: Section, delay: Long): PlayItem {
            return DiscountPlayItem(item, PlayTaskManager.getInstance().dataStore)
        }
    }

    /**
     * Transparent web section that stays invisible (alpha 0) from prepare until start, then ends
     * itself after 15 s per stored discount order.
     */
    private class DiscountPlayItem(item: Section, cache: CacheManager) : SectionItem(item, cache, false, 0L) {
        private var startTime2 = 0L
        init {
            setTransparentBackground()
        }
        override fun doPrepare(container: FrameLayout) {
            super.doPrepare(container)
            view2.alpha = 0f
        }
        override fun doStart() {
            super.doStart()
            view2.alpha = 1f
            startTime2 = SystemClock.uptimeMillis()
            scheduleDiscountTimeout()
        }

        fun pushDiscountOrders() {
            // Encodes the current discountOrders with kotlinx serialization and hands them to the
            // page's pushProdData as a quoted string.
            val jsonData = "{\"type\":\"discount\", \"orders\":${withJson(Json.Default).encode(ListSerializer(Order.serializer()), instance.discountOrders)}}"
            runJsOnWeb("window.pushProdData(${JSONObject.quote(jsonData)})")
        }

        /**
         * With one order the delay is 15000 ms. Started at uptime 1000, reportPlayEnd gets 1000 +
         * 15000 - now, about 15000 ms when called right from doStart.
         */
        fun scheduleDiscountTimeout() {
            val timeoutDelay = instance.discountOrders.size * 15000L
            reportPlayEnd(startTime2 + timeoutDelay - SystemClock.uptimeMillis())
        }
    }

    /**
     * Reports the newest discount order only while a discount item is active.
     */
    private fun onAlphaPlayFinish() {
        if (!discountScheduler.hasActiveItem()) {
            return
        }
        Logger2.d("LxjManager", null) { "alphaPlayFinish: $discountOrders" }

        RealtimeReporter.reportLxj(discountOrders.last().priceId)
    }

    /**
     * Reports the newest discount order when the discount page stops.
     */
    private fun onDiscountPageFinish() {
        val order = discountOrders.last()
        Logger2.d("LxjManager", null) { "updateDiscountPageFinish: $discountOrders" }
        RealtimeReporter.reportLxj(order.priceId)
    }
    /**
     * Returns the first section of the current play task whose template name matches, or null when
     * there is no task or no sections.
     */
    private fun findSectionByTpl(tplName: String): Section? {
        val playSection = PlayTaskManager.getInstance().currentTask ?: return null
        return playSection.sections?.firstOrNull {
            it.tplName == tplName
        }
    }

    private fun onTimerAlarm() {
        Logger2.debug("LxjManager", "TimerUtils.AlarmTimerListener() ")
        // The discount page is refreshed only when discount content exists; a discount section is
        // attempted on every alarm.
        if (!discountList.isEmpty()) {
            updateDiscountPagePlay()
        }
        playDiscountSection()
    }
}
