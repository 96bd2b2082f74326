/*
 * Coordinates a call-number board shown across the two highest-indexed screens of a multi-screen
 * layout. onLayout picks the host (firstId) and the peer (secondId) and calls updateConfig.
 * updateConfig reads the demo_call config and starts or stops a ScaleCallItem through
 * ScaleCallScheduler. The host fills three slot lists from the "call" data source or from
 * broadcasts, mirrors them into its item, and sends call-data messages to the peer; the peer
 * requests a refresh once and replays what it receives. The host's item derives a grid span from
 * the list sizes and broadcasts span-change, which receivers apply as a timed MotionLayout
 * transition when it comes from the host.
 */
package ashy.earl.scale_call

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.json.JsonCodec
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.data.DataSource
import app.data.DataSourceManager
import app.rensavel.ChannelManager
import app.recommend.RecommendController
import app.screen2.ConfigObserver
import app.screen2.ScreenClient
import ashy.earl.player.PlayItem
import ashy.earl.player.PlayScheduler
import ashy.earl.player.ScheduleInfo
import app.cache2.CacheManager2
import com.airbnb.lottie.LottieAnimationView
import com.dorsazo.data.ConfigInfo
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import ipc.aidl.PlayTaskManager
import kotlin.random.Random
import kotlinx.serialization.json.Json
import torralix.TorralixChannel
import torralix.TorralixListener
import torralix.PlayUpdateListener
import org.json.JSONObject
import resourceids.DrawableIds
import resourceids.LayoutIds
import resourceids.ViewIds

private const val TAG = "ScaleCall"

class ScaleCall: AppBase() {
    companion object {
        /**
         * Created on the first getInstance call; lazy's default mode synchronizes that first
         * creation.
         */
        private val instanceLazy = lazy { ScaleCall() }

        @JvmStatic
        fun getInstance(): ScaleCall = instanceLazy.value

        /**
         * Reads the default display's metrics on every call instead of caching them, and logs the
         * value at warn level.
         */
        private fun screenHeight(): Int {
            val windowManager =
                AppContext.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            if (Logger2.isLoggable(TAG, Log.WARN)) {
                Logger2.warn(TAG, null, "getScreenHeight() = ${dm.heightPixels}")
            }
            return dm.heightPixels
        }

        /**
         * Same as screenHeight, but returns the width in pixels.
         */
        private fun screenWidth(): Int {
            val windowManager =
                AppContext.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            if (Logger2.isLoggable(TAG, Log.WARN)) {
                Logger2.warn(TAG, null, "getScreenWidth() = ${dm.widthPixels}")
            }
            return dm.widthPixels
        }

        /**
         * Kept in the companion, so the refresh-call-data request is sent at most once for the
         * life of the process, even if the config is toggled later.
         */
        private var needsRefresh = true
    }

    private val channelManager = TorralixChannel.getInstance()
    /**
     * Non-null only while registered with channelManager; setupChannelHandler and
     * releaseChannelHandler keep the two in step so the handler is never added twice.
     */
    private var channelHandler: PlayUpdateListener? = null
    private val configManager = ScreenClient.getInstance()
    private var demoEnabled = false
    /**
     * Last span received from the host through span-change or call-data; the host echoes it in
     * refresh replies.
     */
    private var spanCount: Int = 0
    private var style: String = ""
    /**
     * Three number lists: index 0 and 1 hold ready entries with sourceChild "0" and "1", and index
     * 2 holds waiting entries. The array is never reassigned; setSlotData replaces each list's
     * contents in place.
     */
    private val slotData = arrayOf(ArrayList<String>(), ArrayList<String>(), ArrayList<String>())
    private val scheduler = ScaleCallScheduler()
    /**
     * All three ids stay zero until onLayout finds this screen among the last two layouts, and
     * updateConfig does nothing while firstId or secondId is zero. firstId is the host that owns
     * the data and span; secondId is the peer that mirrors it.
     */
    private var myId: Long = 0L
    private var firstId: Long = 0L
    private var secondId: Long = 0L
    private val dataSource = DataSourceManager.getInstance()
    /**
     * Set only on the host while the demo is enabled; see updateSourceListener.
     */
    private var sourceListener: DataSource.ChangeListener? = null

    private val configListener = object : ConfigObserver {
        override fun onConfigChanged(config: ConfigInfo) {
            // Any config change re-reads demo_call; updateConfig itself ignores changes that leave
            // the enable flag and style unchanged.
            updateConfig()
        }

        override fun onConfigExtraInfo(key: String, info: String) {
        }

    }

    fun getScheduler(): PlayScheduler = scheduler

    override fun start() {
        initAfter(
            ScreenManager.getInstance(),
            CacheManager2.getInstance(),
            PlayTaskManager.getInstance(),
            RecommendController.getInstance(),
            ChannelManager.getInstance()
        )
    }

    private fun releaseChannelHandler() {
        val handler = channelHandler ?: return
        channelManager.removeMsgHandler(handler)
        channelHandler = null
    }

    private fun setupChannelHandler() {
        if (channelHandler != null) return
        // Logs every channel message at error level, then dispatches it to handleMessage.
        val newHandler = PlayUpdateListener { fromId: Long, msg: String, serverTS: Long ->
            Log.e(TAG, "setupChannelHandler() fromId=$fromId, msg=$msg , ntp=${serverTS}");
            handleMessage(fromId, msg, serverTS)
        }
        channelManager.addMsgHandler(newHandler)
        channelHandler = newHandler
    }

    /**
     * Holds at most one ScaleCallItem and hands it to the PlayScheduler base as an immediate play
     * request.
     */
    private class ScaleCallScheduler : PlayScheduler("ScaleCallScheduler") {
        private var currentItem: ScaleCallItem? = null
        /**
         * Writes one line: "[+]" if the held item is playing, "[-]" if it is preparing, "[ ]"
         * otherwise, then the item; "no-item" when nothing is held.
         */
        override fun dumpPlayList(saveTo: StringBuilder, pre: String) {
            val item = currentItem ?: run {
                saveTo.append(pre).append("no-item")
                return
            }
            val playingInfo = playingInfo
            val preparingInfo = preparingInfo
            saveTo.append(pre)
            if (playingInfo == null || playingInfo.item !== item) {
                if (preparingInfo == null || preparingInfo.item !== item) {
                    saveTo.append("[ ]")
                } else {
                    saveTo.append("[-]")
                }
            } else {
                saveTo.append("[+]")
            }
            saveTo.append(item)
        }

        override fun onStart() {
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debug(TAG, null, "onStart: $currentItem");
            }
            // Re-submits the held item with the same state and stop type as playItem when the
            // scheduler starts again.
            val item = currentItem ?: return
            newSchedule(item)
                .setState(2)
                .setStopType(3)
                .notifyPreparing("playNow")
        }

        override fun onStop() {
        }

        override fun onOkPlayChanged(notify: Boolean, info: ScheduleInfo?) {
        }

        override fun onItemStateChanged(item: PlayItem, state: Int, extra: Any?) {
            // Drops the reference once the held item is released, so getCurrentItem returns null
            // and updatePlayback can create a fresh item.
            if (state == PlayItem.RELEASED && currentItem === item) {
                currentItem = null
            }
        }

        fun getCurrentItem(): ScaleCallItem? {
            return currentItem
        }

        /**
         * host decides the slide direction and whether the item reports span changes; initDatas
         * seeds each slot's adapter. No existing item is checked here, so updatePlayback checks
         * getCurrentItem first.
         */
        fun playItem(host: Boolean, style: String, initDatas: Array<ArrayList<String>>) {
            val item = ScaleCallItem(style, host, AppContext.get(), initDatas)
            newSchedule(item)
                .setState(2)
                .setStopType(3)
                .notifyPreparing("playNow")

            currentItem = item
        }

        fun stopPlay() {
            // Clearing before notifying makes a second call a no-op.
            if (currentItem == null) return
            currentItem = null
            notifyStopPlayNow("stopPlay")
        }
    }

    /**
     * Starts an item when enabled with none held, and stops it when disabled with one held; other
     * combinations leave playback as is. Only the host then attaches or detaches its data-source
     * listener.
     */
    private fun updatePlayback() {
        val currentItem = scheduler.getCurrentItem()
        if (demoEnabled && currentItem == null) {
            scheduler.playItem(firstId == myId, style, slotData)
        } else if (!demoEnabled && currentItem != null) {
            scheduler.stopPlay()
        }
        if (myId == firstId) {
            updateSourceListener();
        }
    }

    private fun updateConfig() {
        if (firstId == 0L || secondId == 0L) return
        val configInfo = configManager.getConfigInfo() ?: return
        // Example: {"enable":1,"style":"kfc"} gives (true, "kfc"). A missing object, or any other
        // enable value, gives (false, "").
        val call = configInfo.get("demo_call")
            ?.let {
                if (it.optInt("enable") == 1) {
                    Pair(true, it.optString("style"))
                } else {
                    null
                }
            } ?: Pair(false, "")

        // At start demoEnabled is false and style is empty, so a disabled config returns here and
        // registers no handler.
        if (call.first == demoEnabled && call.second == style) return

        demoEnabled = call.first
        style = call.second

        // The peer always listens, because it depends on call-data from the host, and asks the
        // host once for the current lists. Its playback follows those messages, not the config.
        if (myId == secondId) {
            setupChannelHandler()
            if (needsRefresh) {
                sendCommand("refresh-call-data")
                needsRefresh = false
            }
        } else {
            // The host listens only while enabled, so it can answer refresh requests.
            if (demoEnabled) {
                setupChannelHandler()
            } else {
                releaseChannelHandler()
            }
            updatePlayback()
        }
    }

    protected override fun init() {
        channelManager.addLayoutHandler(object : TorralixListener {
            override fun onClientStateChange(client: ChannelManager.ClientInfo2?) {
            }

            override fun onLayoutChanged() {
                onLayout()
            }
        })
        configManager.addConfigListener(configListener)
        // Runs the layout check once now, because the layout listener only reports later changes.
        onLayout()


        val ctx = AppContext.get()
        // Broadcasts with this action carry cmd "add" or "del" and the number in "num"; both edit
        // slot 1, and only on the host.
        val intentFilter = IntentFilter("ashy.earl.call")

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val cmd = intent!!.getStringExtra("cmd")
                val content = intent.getStringExtra("num")!!
                if (Logger2.isLoggable(TAG, Log.ERROR)) {
                    Logger2.error(TAG, null, "broadcast -> ashy.earl.call cmd=${cmd} , num=${content}")
                }
                if (cmd == "add") {
                    addSlotNumber(1, content)
                } else if (cmd == "del") {
                    removeSlotNumber(1, content)
                }
            }
        }


        // From Android 13 a dynamic receiver registration states whether it is exported; this one
        // is marked exported so broadcasts from other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else{
            ctx.registerReceiver(receiver,intentFilter)
        }
    }

    /**
     * Only the host edits slots. A copy with the number appended goes to setSlotData, so
     * duplicates are appended again; the peer then receives the full lists.
     */
    fun addSlotNumber(slot: Int, num: String) {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debug(TAG, null, "addData() slot=${slot} , num=${num}")
        }
        if (firstId != myId) return
        val newScheduleList = ArrayList(slotData[slot]).apply { add(num) }
        setSlotData(slot, newScheduleList)
        notifyCallDataChange()
    }

    /**
     * remove drops only the first matching entry; an absent number still triggers a resend to the
     * peer.
     */
    fun removeSlotNumber(slot: Int, num: String) {
        if (firstId != myId) return
        val newScheduleList = ArrayList(slotData[slot]).apply { remove(num) }
        setSlotData(slot, newScheduleList)
        notifyCallDataChange()
    }

    /**
     * data must not be the stored list itself, because oldData is cleared before data is copied
     * into it. Afterwards the playing item, if any, diffs its adapter toward the new contents.
     */
    private fun setSlotData(slot: Int, data: List<String>) {
        val oldData = slotData[slot]
        oldData.clear()
        oldData.addAll(data)
        scheduler.getCurrentItem()?.updateSlotData(slot, data)
    }

    /**
     * Addressed to the host. The token is fixed at 0 and comes back in the call-data reply.
     */
    private fun sendCommand(cmd: String) {
        channelManager.sendMsg("""{"cmd":"${cmd}", "token":0}""", 0, firstId)
    }

    /**
     * On enabling, subscribes to the data source, loads the slots at once and pushes them to the
     * peer. On disabling, first sends call-data with enable false so the peer stops its item, then
     * unsubscribes.
     */
    private fun updateSourceListener() {
        val sourceListener = sourceListener
        if (demoEnabled && sourceListener == null) {
            val myListener = object : DataSource.ChangeListener {
                override fun onChanged(source: DataSource, obj: JSONObject?) {
                    // Only the "call" source matters; a change and a removal both re-query and
                    // resend.
                    if (source.sourceName != "call") return
                    querySlots()
                    notifyCallDataChange()
                }

                override fun onRemoved(source: DataSource, state: JSONObject) {
                    if (source.sourceName != "call") return
                    querySlots()
                    notifyCallDataChange()
                }
            }
            dataSource.addListener(myListener)
            this.sourceListener = myListener
            querySlots()
            notifyCallDataChange()
        } else if (!demoEnabled && sourceListener != null) {
            notifyCallDataChange()
            dataSource.removeListener(sourceListener)
            this.sourceListener = null
        }
    }

    /**
     * Returns with the slots unchanged when the request yields null or the response holds no data
     * lists.
     */
    private fun querySlots() {
        val query = dataSource.handleRequest("ds://call/query?caller=keruyun", "scale-call")
            ?: return
        val callData = JsonCodec.from(Json.Default).decodeFromString(CallData.serializer(), query)
        if (callData.data.isEmpty()) return
        val slot0 = ArrayList<String>()
        val slot1 = ArrayList<String>()
        val slot2 = ArrayList<String>()
        val lists = callData.data
        for (list in lists) {
            for (item in list.list) {
                // Example: a ready item with sourceChild "1" and values [12, 15] adds both numbers
                // to slot 1. A wait item goes to slot 2 whatever its sourceChild, and ready items
                // with any other sourceChild are dropped.
                if (item.state == "wait") {
                    slot2.addAll(item.values)
                } else if (item.state == "ready") {
                    if (item.sourceChild == "0") {
                        slot0.addAll(item.values)
                    } else if (item.sourceChild == "1") {
                        slot1.addAll(item.values)
                    }
                }
            }
        }
        if (Logger2.isLoggable(TAG, Log.ERROR)) {
            Logger2.error(TAG, null, "slot0:${slot0}, slot1:${slot1}, slot2:${slot2}")
        }
        setSlotData(0, slot0)
        setSlotData(1, slot1)
        setSlotData(2, slot2)
    }

    /**
     * Pushes the full state to the peer with token 0 and span 0; the peer does not apply a span of
     * 0 to its item.
     */
    private fun notifyCallDataChange() {
        val data = MsgCallData(
            "call-data",
            0,
            0,
            demoEnabled,
            ArrayList(slotData[0]),
            ArrayList(slotData[1]),
            ArrayList(slotData[2])
        )
        val r = JsonCodec.from(Json.Default).encodeToString(MsgCallData.serializer(), data)
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debug(TAG, null, "notifyCallDataChange() msg=${r}")
        }
        channelManager.sendMsg(r, 0, secondId);
    }

    /**
     * Each message is first decoded as RenderData only to read cmd, then decoded again as its
     * specific type. Decode errors and other exceptions are logged and the message is dropped.
     * Unknown commands are ignored.
     */
    private fun handleMessage(fromId: Long, msg: String, serverTS: Long) {
        try {
            val jf = Json.Default
            val data = JsonCodec.from(jf).decodeFromString(RenderData.serializer(), msg)
            val currentItem = scheduler.getCurrentItem()
            when (data.cmd) {
                "refresh-call-data" -> {
                    // Only the host answers, only the peer may ask, and only while the demo is
                    // enabled. The reply echoes the request token and carries the current
                    // spanCount, so a fresh peer can jump straight to it.
                    if (fromId != secondId || !demoEnabled) return
                    val reply = MsgCallData(
                        "call-data",
                        data.token,
                        spanCount,
                        demoEnabled,
                        ArrayList(slotData[0]),
                        ArrayList(slotData[1]),
                        ArrayList(slotData[2])
                    )
                    val r = JsonCodec.from(jf).encodeToString(MsgCallData.serializer(), reply)
                    channelManager.sendMsg(r, 0, fromId)
                }

                "span-change" -> {
                    // Accepted only from the host. With no item playing, only spanCount is kept.
                    if (fromId != firstId) return
                    val r = JsonCodec.from(jf).decodeFromString(MsgSpanChange.serializer(), msg)
                    currentItem?.setSpanCount(r.span, serverTS)
                    spanCount = r.span
                }

                "call-data" -> {
                    if (fromId != firstId) return
                    Log.e(TAG, "call-data: $msg")
                    val r = JsonCodec.from(jf).decodeFromString(MsgCallData.serializer(), msg)
                    // A disabled message stops the peer's item and leaves the slot lists as they
                    // were. Otherwise playback starts first, so setSlotData and setSpanCount reach
                    // the new item.
                    if (!r.enable) {
                        demoEnabled = false
                        updatePlayback()
                        return
                    }
                    demoEnabled = true
                    updatePlayback()
                    setSlotData(0, r.list1)
                    setSlotData(1, r.list2)
                    setSlotData(2, r.list3)
                    spanCount = r.span
                    // A span of 0, as sent by notifyCallDataChange, is not applied, so the item
                    // keeps its current layout. Offset 0 is passed here instead of a server time.
                    if (spanCount != 0) {
                        scheduler.getCurrentItem()?.setSpanCount(spanCount, 0)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "handleMessage() failed, fromId=$fromId, msg=$msg", e)
        }
    }

    /**
     * Example: with five layouts total is 4, so the screen at index 4 becomes the host and index 3
     * the peer; with two layouts these are indexes 2 and 1. Fewer than two layouts, a missing
     * index, or this screen being neither leaves the ids unchanged, though myId is still
     * refreshed.
     */
    private fun onLayout() {
        val layoutList = channelManager.getLayoutList()
        val total = 4.coerceAtMost(layoutList.size)
        if (total < 2) return
        var last: TorralixChannel.ScreenLayout? = null
        var previous: TorralixChannel.ScreenLayout? = null
        myId = ScreenManager.getInstance().screenId
        for (layout in layoutList) {
            if (layout.index == total) {
                last = layout
            } else if (layout.index == total - 1) {
                previous = layout
            }
        }
        if (Logger2.isLoggable(TAG, Log.ERROR)) {
            Logger2.error(TAG, null, "last:${last}, second:${previous} ,mMyId:${myId}")
        }
        if (last == null || previous == null || myId != last.screenId && myId != previous.screenId) return
        firstId = last.screenId
        secondId = previous.screenId

        updateConfig()
    }

    /**
     * One playable view for the call board. Its layout is picked by style, its three RecyclerViews
     * show the slot lists, and the root must be a SyncedMotionLayout, because setSpanCount
     * animates its span states.
     */
    private class ScaleCallItem(
        private val style: String,
        private val host: Boolean,
        context: Context,
        initDatas: Array<ArrayList<String>>
    ) : PlayItem("ScaleCallItem", "") {
        private val rootView: View =
            LayoutInflater.from(context).inflate(styleToLayoutId(style), null)
        private val motionLayout = rootView as SyncedMotionLayout
        private var container: FrameLayout? = null
        private val slotManagers: Array<GridLayoutManager>
        private val slotRecyclers: Array<RecyclerView?>
        private val slotAdapters: Array<SlotAdapter>
        /**
         * Sent as this item's session value in span-change messages.
         */
        private val sessionId = Random(SystemClock.uptimeMillis()).nextInt()
        private val channelManager = TorralixChannel.getInstance()
        /**
         * currentSpan is the span the layout has moved to. reportedSpan is the last span sent or
         * applied, so the host broadcasts only when the computed value differs.
         */
        private var currentSpan: Int = 0
        private var reportedSpan: Int = 0

        init {
            // Both branches look up the same three ids. A list missing from the layout stays null,
            // and its slot is skipped below.
            slotRecyclers = if (style == "starbucks") {
                arrayOf(
                    rootView.findViewById(ViewIds.slotList0),
                    rootView.findViewById(ViewIds.slotList1),
                    rootView.findViewById(ViewIds.slotList2)
                )
            } else {
                arrayOf(
                    rootView.findViewById(ViewIds.slotList0),
                    rootView.findViewById(ViewIds.slotList1),
                    rootView.findViewById(ViewIds.slotList2)
                )
            }
            slotManagers = arrayOf(
                GridLayoutManager(context, 1),
                GridLayoutManager(context, 1),
                GridLayoutManager(context, 1)
            )
            // The starbucks style uses its own row layouts for ready slots 0 and 1; everything
            // else uses the default row.
            slotAdapters = if (style == "starbucks") {
                arrayOf(
                    SlotAdapter(LayoutIds.itemStarbucksReady0),
                    SlotAdapter(LayoutIds.itemStarbucksReady1),
                    SlotAdapter()
                )
            } else {
                arrayOf(
                    SlotAdapter(),
                    SlotAdapter(),
                    SlotAdapter()
                )
            }

            // Each grid starts with one column, and the adapter at the recycler's index is seeded
            // from initDatas.
            var index = 0
            for (recycler in slotRecyclers) {
                if (recycler != null) {
                    recycler.layoutManager = slotManagers[index]
                    recycler.adapter = slotAdapters[index]
                    slotManagers[index].spanCount = 1
                    slotAdapters[index].setItems(initDatas[index])
                }
                index++
            }
        }

        override fun getView2(): View = rootView

        /**
         * Values outside 0..3 fall back to state 0.
         */
        private fun spanToLayoutId(spanCount: Int): Int {
            return when (spanCount) {
                0 -> ViewIds.spanState0
                1 -> ViewIds.spanState1
                2 -> ViewIds.spanState2
                3 -> ViewIds.spanState3
                else -> ViewIds.spanState0
            }
        }

        /**
         * Only the host computes the span, as the largest getSpanCount over all three adapters.
         * Example: slots with 3, 9 and 0 entries give 1, 2 and 0, so the span is 2. The starbucks
         * branch differs only in logging. A new value is broadcast with no target id.
         */
        private fun updateSpanCount() {
            if (!host) return
            var currentSpanCount = 0
            if (style == "starbucks") {
                var index = 0
                for (adapter in slotAdapters) {
                    val index1 = index + 1
                    val spanCount = adapter.getSpanCount()
                    if (Logger2.isLoggable(TAG, Log.ERROR)) {
                        Logger2.error(
                            TAG,
                            null,
                            "index = $index , dataSize = ${adapter.getItemCount()} ,spanCount = $spanCount "
                        )
                    }
                    if (spanCount > currentSpanCount) currentSpanCount = spanCount
                    index = index1
                }
            } else {
                for (adapter in slotAdapters) {
                    val spanCount = adapter.getSpanCount()
                    if (spanCount > currentSpanCount) currentSpanCount = spanCount
                }
            }

            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debug(TAG, null, "updateSpan, spanCount:$currentSpanCount vs ${this.currentSpan}");
            }
            if (currentSpanCount != this.reportedSpan) {
                this.reportedSpan = currentSpanCount
                val msg = MsgSpanChange(
                    "span-change",
                    sessionId,
                    currentSpanCount
                )
                val msgStr2 = JsonCodec.from(Json.Default).encodeToString(MsgSpanChange.serializer(), msg)
                channelManager.sendMsg(msgStr2, 100)
            }
        }

        /**
         * Sizes the root to the screen height and a fixed width: 3840 when the height is 1440,
         * otherwise 2880. Example: a 1080-high screen gets 2880x1080. The host shifts it left by
         * half the screen width and the peer right. The host reports its span once attached, and
         * preparation is reported done immediately.
         */
        override fun doPrepare(_container: FrameLayout) {
            container = _container
            val width = if (screenHeight() == 1440) 3840 else 2880
            val realWidth = if (screenHeight() == 1080) 2880 else width
            val rootLayoutParam = ViewGroup.LayoutParams(realWidth, screenHeight())
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debug(TAG, null, "onPrepare()  container.addView() $rootView")
            }
            _container.addView(rootView, 0, rootLayoutParam)
            val upperScaleView = rootView.findViewById<ImageView>(ViewIds.scaleImage)
            upperScaleView?.let {
                // Swings the scale image between 30 and 50 degrees and back each second, with no
                // end; the animator is not kept.
                val c = ObjectAnimator.ofFloat(it, View.ROTATION, 30f, 50f).apply {
                    repeatMode = ObjectAnimator.REVERSE
                    repeatCount = ObjectAnimator.INFINITE
                    duration = 1000
                }
                c.start()
            }
            if (host) {
                rootView.translationX = -screenWidth() / 2f
                updateSpanCount()
            } else {
                rootView.translationX = screenWidth() / 2f
            }
            Log.e(TAG, "onPrepare host:${host}, translationX: ${rootView.translationX}")
            reportPrepared(0)
        }

        override fun doRelease() {
            // Removes the view only if doPrepare attached it.
            container?.let {
                it.removeView(rootView)
                container = null
            }
        }

        override fun doStart() {
        }

        override fun doStop() {
        }

        /**
         * starbucks picks its 25k variant on a 2560-wide screen; unknown styles fall back to the
         * kfc layout.
         */
        private fun styleToLayoutId(name: String): Int {
            when (name) {
                "starbucks" -> {
                    return if (screenWidth() == 2560) {
                        if (Logger2.isLoggable(TAG, Log.WARN)) {
                            Logger2.warn(TAG, null, "styleToLayoutId() -> R.layout.layout_starbucks_25k")
                        }
                        LayoutIds.layoutStarbucks25k
                    } else {
                        if (Logger2.isLoggable(TAG, Log.WARN)) {
                            Logger2.warn(TAG, null, "styleToLayoutId() -> R.layout.layout_starbucks")
                        }
                        LayoutIds.layoutStarbucks
                    }
                }

                "mdl" -> return LayoutIds.layoutMdl
                "kfc" -> return LayoutIds.layoutKfc
                "huaxing" -> return LayoutIds.layoutHuaxing
            }
            return LayoutIds.layoutKfc
        }

        /**
         * In the starbucks style the first grid gets one column fewer than span, but never fewer
         * than 1; other grids and styles use span. Example: span 3 gives 2, 3, 3.
         */
        private fun applySpanToManagers(span: Int) {
            if (style == "starbucks") {
                var index = 0
                for (manager in slotManagers) {
                    val i = index + 1
                    if (index == 0) {
                        manager.spanCount = 1.coerceAtLeast(span - 1)
                    } else {
                        manager.spanCount = span
                    }
                    index = i
                }
            } else {
                for (manager in slotManagers) {
                    manager.spanCount = span
                }
            }
        }

        /**
         * Repeated values are ignored. A growing span animates first and widens the grids in the
         * end callback; a shrinking span narrows the grids first, then animates. Span 0 animates
         * to state 0 but keeps one-column grids. Setting reportedSpan stops the host
         * rebroadcasting a span it has just applied.
         */
        fun setSpanCount(spanCount: Int, offset: Long) {
            if (this.currentSpan == spanCount) return
            val increase = (spanCount > this.currentSpan)
            motionLayout.setTransition(
                spanToLayoutId(this.currentSpan),
                spanToLayoutId(spanCount)
            )
            motionLayout.setTransitionDuration(2000)
            val spanCount1 = spanCount.coerceAtLeast(1)
            if (increase) {
                motionLayout.transitionToEnd(offset) {
                    applySpanToManagers(spanCount1)
                }
            } else {
                if (style == "starbucks") {
                    var index = 0
                    for (manager in slotManagers) {
                        val i = index + 1
                        if (index == 0) {
                            manager.spanCount = 1.coerceAtLeast(spanCount1 - 1)
                        } else {
                            manager.spanCount = spanCount1
                        }
                        index = i
                    }
                } else {
                    for (manager in slotManagers) {
                        manager.spanCount = spanCount1
                    }
                }
                motionLayout.transitionToEnd(offset, null)
            }
            this.currentSpan = spanCount
            this.reportedSpan = spanCount
        }

        /**
         * Each incoming entry cancels one matching existing entry. Unmatched incoming entries are
         * added and unmatched existing ones removed. If the result still differs from data, for
         * instance in order, the whole list is replaced. Example: [A,B] toward [B,C] adds C and
         * removes A. The host then recomputes the span.
         */
        fun updateSlotData(slot: Int, data: List<String>) {
            val adapter = slotAdapters[slot]
            val currentData = ArrayList(adapter.getItems())
            val newData = ArrayList<String>()
            for (item in data) {
                if (!currentData.remove(item)) {
                    newData.add(item)
                }
            }
            for (item in newData) {
                adapter.addItem(item)
            }
            for (item in currentData) {
                adapter.removeItem(item)
            }
            if (adapter.getItems() != data) {
                adapter.setItems(data)
            }

            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debug(TAG, null, "updateData, slot: $slot, data:${adapter.getItems()}");
            }
            updateSpanCount()
        }
    }

    /**
     * layoutResId selects both the row layout and the binding branch.
     */
    private class SlotAdapter(private val layoutResId: Int = LayoutIds.itemCall) :
        BaseItemAdapter<String, SlotViewHolder>() {
        companion object {
            /**
             * Adapter positions that use the top and bottom background variants; all other
             * positions use the plain background.
             */
            private val topSlotTypes = arrayOf(
                1, 8,
            )
            private val bottomSlotTypes = arrayOf(
                3, 7,
            )
        }

        override fun createItemHolder(
            parent: ViewGroup,
            viewType: Int,
            inflater: LayoutInflater
        ): SlotViewHolder {
            val view = inflater.inflate(layoutResId, parent, false)
            return SlotViewHolder(view)
        }

        override fun bindItem(holder: SlotViewHolder, position: Int, item: String) {
            // Ready-0 entries hold two parts joined by "|": the first goes to the subtitle and the
            // second to the title. Any other shape returns before the highlight is set.
            if (layoutResId == LayoutIds.itemStarbucksReady0) {
                val parts = item.split("|")
                if (parts.size != 2) return
                holder.getSubtitleView().text = parts[0]
                holder.getTitleView().text = parts[1]
                val slotDrawableId =
                    if (topSlotTypes.contains(position)) {
                        DrawableIds.slotBackgroundTop
                    } else if (bottomSlotTypes.contains(position)) {
                        DrawableIds.slotBackgroundBottom
                    } else {
                        DrawableIds.slotBackground
                    }
                holder.getTitleView().setBackgroundResource(slotDrawableId)
                // Rows on the bottom background get white text; all others get the fixed darker
                // color.
                holder.getTitleView().setTextColor(if (slotDrawableId == DrawableIds.slotBackgroundBottom) 0xFFFFFFFF.toInt() else 0xFF266341.toInt())
            } else if (layoutResId == LayoutIds.itemStarbucksReady1) {
                holder.getTitleView().text = item
                val slotDrawableId =
                    if (topSlotTypes.contains(position)) {
                        DrawableIds.slotBackgroundTop
                    } else if (bottomSlotTypes.contains(position)) {
                        DrawableIds.slotBackgroundBottom
                    } else {
                        DrawableIds.slotBackground
                    }
                holder.getTitleView().setBackgroundResource(slotDrawableId)
                holder.getTitleView().setTextColor(if (slotDrawableId == DrawableIds.slotBackgroundBottom) 0xFFFFFFFF.toInt() else 0xFF266341.toInt())
            } else {
                holder.getTitleView().setText(item)
            }
            // Non-numeric items count as 0 and are highlighted as well
            holder.setHighlighted((item.toIntOrNull() ?: 0) % 6 == 0)
        }

        override fun getItemCount(): Int {
            return getItems().size
        }

        /**
         * Columns wanted for this slot: 0 when empty, 1 for 1 to 6 entries, 2 for 7 to 12, and 3
         * from 13 up.
         */
        fun getSpanCount(): Int {
            val dataSize = getItems().size
            if (dataSize == 0) return 0
            return if (dataSize >= 1 && dataSize < 7) {
                1
            } else if (dataSize in 7..12) {
                2
            } else {
                3
            }
        }
    }

    private class SlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * requireViewById throws if the row layout lacks a title or subtitle view; the badge is
         * optional.
         */
        private val titleView: TextView = itemView.requireViewById(ViewIds.title)
        private val subtitleView: TextView = itemView.requireViewById(ViewIds.subtitle)
        private val badgeView: LottieAnimationView? =
            itemView.findViewById(ViewIds.badge)
        private var highlighted: Boolean = false

        fun getTitleView(): TextView = titleView

        fun getSubtitleView(): TextView = subtitleView

        /**
         * The cached state keeps repeated binds from touching the layout. Without a badge, only
         * the flag changes. Highlighting shows the badge, offsets the title by 8 top and 28 right,
         * and turns it white. Clearing hides the badge and restores black text with no margins.
         */
        fun setHighlighted(h: Boolean) {
            if (highlighted == h) return
            highlighted = h
            val bv = badgeView ?: return
            val layoutParam = titleView.layoutParams as FrameLayout.LayoutParams
            if (h) {
                bv.visibility = View.VISIBLE
                layoutParam.topMargin = 8
                layoutParam.rightMargin = 28
                titleView.setTextColor(-1)
            } else {
                bv.visibility = View.INVISIBLE
                layoutParam.topMargin = 0
                layoutParam.rightMargin = 0
                titleView.setTextColor(0xff000000.toInt())
            }
            titleView.layoutParams = layoutParam
        }
    }
}
