/*
 * Maps NFC tag keys to page schedules and drives a demo playback around them. Tag keys come from
 * TriggerManager JSON events or WebSocket messages and go through enterPageByNfc. That method
 * looks the key up in pagesByNfc, writes a history record, and then either has PageScheduler play
 * the matching schedule or exits playback. PageScheduler copies NormalPagePlayer's schedules and
 * contents through playerListener, keeps a filtered subset, and plays one page at a time, which
 * the D-pad steps through while a tag is active. The tag-to-page map and the history are loaded
 * from HistoryStore in init and saved back there, and the fsp shell command edits and lists them.
 */
package app.demo

import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.BinaryTask
import ashy.earl.torralix_page.normal.player.BasePageScheduler
import ashy.earl.torralix_page.normal.player.NormalPagePlayer
import app.cache2.CacheManager
import app.cache2.CacheManager2
import app.rensavel.ChannelManager
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.InputEventDispatcher
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import app.core.Logger2
import app.core.NetworkMonitor
import app.recommend4.DeviceBase
import app.time.TimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import torralix.TorralixPlayList.PlayPage
import torralix.TorralixPlayList.PlayTask
import org.json.JSONObject
import app.page2.PageContents
import app.page2.PageTasks
import app.schedule.ScheduleMode
import app.resource.ResourceKey
import app.socket.WebSocketManager
import app.dorsazo.client.HistoryStore
import app.sysservice.SystemPropertiesService
import schedule.timerange.TimeRangeParser
import schedule.timerange.TimeRangeUtils
import trigger.TriggerManager
import java.util.ArrayList
import java.util.Calendar

/**
 * Singleton: the constructor is private and the only instance is sInstance in the companion,
 * reached through getInstance.
 */
class FspDemoManager private constructor() : AppBase() {

    /**
     * Stays null unless init finds server mode and a non-empty WebSocket IP property, so
     * onConnectionChanged does nothing otherwise.
     */
    private var webSocket: WebSocketManager? = null

    /**
     * One persisted tag-to-page entry; the defaults let kotlinx.serialization decode stored
     * objects that lack a field, and the SerialName fixes the type name used in storage.
     */
    @Serializable
    @SerialName("ashy.earl.demo.FspDemoManager.FspEnter")
    class FspEnter(
        val nfc: String = "",
        val pageId: Long = 0,
    ) {

        /**
         * Two entries are equal only when both nfc and pageId match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is FspEnter) {
                return false
            }
            if (nfc != other.nfc) {
                return false
            }
            if (pageId != other.pageId) {
                return false
            }
            return true
        }

        /**
         * Combines the same two fields equals compares, so equal entries hash alike.
         */
        override fun hashCode(): Int {
            var result = nfc.hashCode()
            result = 31 * result + pageId.hashCode()
            return result
        }

        override fun toString(): String {
            return "FspEnter(nfc=$nfc, pageId=$pageId)"
        }
    }

    /**
     * One history line, with time in epoch milliseconds from System.currentTimeMillis.
     */
    @Serializable
    @SerialName("ashy.earl.demo.FspDemoManager.Record")
    data class Record(
        val time: Long = 0,
        val info: String = "")

    /**
     * Owns the schedules kept from NormalPagePlayer and a separate playlist of pages from the one
     * selected schedule, and plays exactly one page of it at a time.
     */
    class PageScheduler(
        cache: CacheManager,
        playlist: ChannelManager,
    ) : BasePageScheduler(cache, "demo-scheduler", "FspPageScheduler", playlist) {

        /**
         * Filtered copy of the player's PlayTasks, rebuilt on every setSchedules call.
         */
        private val schedules = ArrayList<PlayTask>()
        /**
         * Pages of the schedule chosen by selectSchedule; emptied by exitPlayback, which makes
         * playNext and playPrevious no-ops.
         */
        private val playlist = ArrayList<PlayPage>()
        /**
         * Index into playlist of the page now playing; it wraps at both ends.
         */
        private var cursor: Int = 0

        private fun playSinglePage(page: PlayPage, logInfo: String) {
            // Play the single page for one day
            playPages(listOf(PlayPage(page.id, 86400000L, page.tiles)), Int.MAX_VALUE, -1, logInfo)
        }

        /**
         * Prints each kept schedule with its date range and daily time ranges, then the next start
         * time computed from all kept schedules.
         */
        override fun dumpPlayList(saveTo: StringBuilder, pre: String) {
            if (schedules.isEmpty()) {
                saveTo.append(pre).append("No pages\n")
                return
            }
            // Captured once so every page row is compared with the same playing and preparing
            // items.
            val curPage = playingInfo
            val nextPage = preparingInfo
            schedules.forEach { schedule ->
                // schedule
                saveTo.append(pre).append("  ")
                    .append(schedule.startMs).append("")
                pages.forEach { page ->
                    // page
                    saveTo.append(pre).append(" id[").append(schedule.startMs).append("]")
                        .append(", exclusive[").append(schedule.exclusive).append("]")
                        .append(" ").append(ScheduleMode.toName(schedule.mode))
                        .append(" - ")
                    val range = schedule.range
                    if (range != null) {
                        saveTo.append("L[").append(TimeRangeParser.formatDate(range.start)).append("~")
                            .append(TimeRangeParser.formatDate(range.end)).append("] - ")
                    }
                    val times = schedule.timeRanges
                    if (!times.isNullOrEmpty()) {
                        saveTo.append('[')
                        times.forEach { pair ->
                            if (pair.fullDay) {
                                saveTo.append("fullday-")
                            }
                            saveTo.append(TimeRangeUtils.formatTime(pair.start, schedule.mode)).append("~")
                                .append(TimeRangeUtils.formatTime(pair.end, schedule.mode))
                                .append(", ")
                        }
                        saveTo.append("]\n")
                    } else {
                        saveTo.append("no range!\n")
                    }
                    // Marks the row: [+] for the page playing now, [-] for the one being prepared,
                    // [ ] otherwise, compared by identity.
                    if (curPage != null && curPage.item === page) {
                        saveTo.append(" [+]")
                    } else if (nextPage != null && nextPage.item === page) {
                        saveTo.append(" [-]")
                    } else {
                        saveTo.append(" [ ]")
                    }
                    dumpPageInfo(page, saveTo, false)
                    saveTo.append('\n')
                }
            }

            val curTime = System.currentTimeMillis()
            // Next moment any kept schedule starts, measured from now.
            val nextSchedule = TimeRangeUtils.nextStartTime(curTime, schedules)
            saveTo.append(pre).append("  Next check time: ").append(TimeRangeParser.formatDateTime(nextSchedule))
                .append("\n")
        }

        /**
         * Returns the live list, so a caller sees later setSchedules changes.
         */
        fun getSchedules(): List<PlayTask> {
            return schedules
        }

        /**
         * The id is matched against startMs. The cursor is set to -1 so that playNext advances it
         * to 0 and the first page of the schedule plays. An unknown id leaves the current playback
         * untouched.
         */
        fun selectSchedule(id: Long) {
            schedules.firstOrNull {
                it.startMs == id
            }?.let {
                cursor = -1
                playlist.clear()
                playlist.addAll(it.tasks)
                playNext()
            }
        }

        /**
         * Empties the page list first so D-pad steps do nothing, then passes null to playPages
         * with the log tag exit.
         */
        fun exitPlayback() {
            playlist.clear()
            playPages(null, Int.MAX_VALUE, -1, "exit")
        }

        /**
         * Steps forward with wrap-around: with 3 pages, cursor 2 becomes 3, which is reset to 0.
         */
        fun playNext() {
            if (playlist.isEmpty()) {
                return
            }
            cursor++
            if (cursor >= playlist.size) {
                cursor = 0
            }
            val next = playlist[cursor]
            playSinglePage(next, "playNext")
        }

        /**
         * Steps back with wrap-around: with 3 pages, cursor 0 becomes -1, which is reset to 2.
         */
        fun playPrevious() {
            if (playlist.isEmpty()) {
                return
            }
            cursor--
            if (cursor < 0) {
                cursor = playlist.size - 1
            }
            val next = playlist[cursor]
            playSinglePage(next, "playPre")
        }

        /**
         * Clears first, so a null PageTasks leaves no schedules at all rather than the previous
         * ones.
         */
        fun setSchedules(tasks: PageTasks?) {
            schedules.clear()
            // PageTasks holds PlayTasks (NormalPagePlayer's schedules).
            @Suppress("UNCHECKED_CAST")
            val srcSchedules = (tasks?.schedules ?: return) as List<PlayTask>
            // One Calendar reused for every year check, in the default time zone.
            val cal = Calendar.getInstance()
            // Keep schedules with a time range starting in 2030, or a range ending in 2023
            schedules.addAll(srcSchedules.filter {
                val times = it.timeRanges
                var keep = false
                if (times != null) {
                    // A schedule is kept if any daily range's start falls in 2030.
                    keep = times.any { schedule ->
                        cal.timeInMillis = schedule.start
                        cal.get(Calendar.YEAR) == 2030
                    }
                }
                val one = it.range
                // Checked only when no time range matched, so each schedule is added at most once.
                if (!keep && one != null) {
                    cal.timeInMillis = one.end
                    if (cal.get(Calendar.YEAR) == 2023) {
                        keep = true
                    }
                }
                keep
            })
        }

        /**
         * Forwards the player's contents unchanged in meaning, with the list cast to ResourceKey;
         * a null PageContents passes null.
         */
        fun applyContents(c: PageContents?) {
            @Suppress("UNCHECKED_CAST")
            setContents(c?.contents as List<ResourceKey>?)
        }
    }

    companion object {
        private const val TAG = "FspDemoManager"
        /**
         * Storage key for the tag-to-page list; it is read in init and written after shell edits.
         */
        private const val STORE_ENTERS = "fsp_enters"
        /**
         * Storage key for the history records, rewritten on every addHistory.
         */
        private const val STORE_HISTORY = "fsp_history"

        private val sInstance = FspDemoManager()

        @JvmStatic
        fun getInstance(): FspDemoManager {
            return sInstance
        }
    }

    private var currentNfc = ""
    private val nfcManager = NetworkMonitor.getInstance()
    /**
     * Tag key to schedule id, where the id is matched against PlayTask.startMs in selectSchedule.
     */
    private val pagesByNfc = HashMap<String, Long>()

    private val scheduler = PageScheduler(
        NormalPagePlayer.getInstance().playlist,
        ChannelManager.getInstance()
    )

    private val history = ArrayList<Record>()

    /**
     * Keeps the scheduler in step with NormalPagePlayer after init has copied the player's current
     * state once.
     */
    private val playerListener = object : NormalPagePlayer.PageChangeListener {
        override fun onContentsChanged(contents: PageContents?) {
            scheduler.applyContents(contents)
        }

        override fun onSchedulesChanged(tasks: PageTasks?) {
            scheduler.setSchedules(tasks)
        }

        override fun onCacheChanged() {
            scheduler.clientCacheChanged()
        }
    }

    /**
     * Trims only after the list passes 60 entries, then cuts it to 50: the 61st record removes the
     * 11 oldest.
     */
    private fun addHistory(info: String) {
        history.add(Record(System.currentTimeMillis(), info))
        if (history.size > 60) {
            while (history.size > 50) {
                history.removeAt(0)
            }
        }
        try {
            // Saves a copy of the list rather than the live history that later calls keep
            // changing.
            val working = ArrayList<Record>()
            working.addAll(history)
            val store = HistoryStore.getDefault()
            store.save(STORE_HISTORY, store.wrap(ListSerializer(Record.serializer())), working, null)
        } catch (e: Exception) {
            if (Logger2.isLoggable(TAG, Log.ERROR)) {
                Logger2.errorThrowable(TAG, e, "addHistory ~ error")
            }
        }
    }

    private val stateListener = DeviceBase.EventListener { name, value ->
        onTrigger(name, value)
    }

    /**
     * Only a JSONObject value is handled; a type of nfc sends the label as the tag key, and
     * optString yields an empty string for missing fields.
     */
    private fun onTrigger(name: String, value: Any?) {
        Log.d(TAG, "onTrigger() name=$name , value = $value")
        val json = value as? JSONObject ?: return
        val type = json.optString("type")
        val id = json.optString("label")
        when (type) {
            "nfc" -> {
                enterPageByNfc(id)
            }
        }
    }

    /**
     * Active only after a known tag is entered; it steps pages on key-down and always returns
     * false, so the key event is not consumed.
     */
    private val keyListener = object : InputEventDispatcher.InputListener {

        override fun onKeyEvent(event: KeyEvent?): Boolean {
            // No active tag means no stepping, for example after clear sets the key to an empty
            // string.
            if (currentNfc.isEmpty()) {
                return false
            }
            if (event == null || event.action != KeyEvent.ACTION_DOWN) {
                return false
            }
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    scheduler.playPrevious()
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    scheduler.playNext()
                }
            }
            return false
        }

        override fun onMotionEvent(event: MotionEvent?): Boolean {
            return false
        }
    }

    /**
     * Connection changes open or close the WebSocket, if one was set up.
     */
    private val connectionListener = NetworkMonitor.NetworkChangeListener {
        enable, _, _ -> onConnectionChanged(enable)
    }

    private var wsAddress = ""
    private val wsListener = object : WebSocketManager.Listener {
        // Both messages are used as tag keys as they stand, so each one plays a page only if it is
        // mapped in pagesByNfc; otherwise playback exits.
        override fun onMessage(message: String) {
            when (message) {
                "GESTURE_NFC_START_01" -> {
                    if(Logger2.isLoggable(TAG, Log.DEBUG)) {
                        Logger2.debug(TAG, null, "webSocketListener ~ onMessage : $message")
                    }
                    enterPageByNfc(message)
                }

                "GESTURE_NFC_STOP" -> {
                    if(Logger2.isLoggable(TAG, Log.DEBUG)) {
                        Logger2.debug(TAG, null, "webSocketListener ~ onMessage : $message")
                    }
                    enterPageByNfc(message)
                }
            }
        }

        override fun onStateChanged(state: WebSocketManager.ConnectionState, description: String) {
            if(Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.debug(TAG, null,
                    "webSocketListener ~ onStatusChanged -> state:$state , description:$description")
            }
        }
    }

    /**
     * The key is stored even when unmapped, but in that case the key listener is removed, so it
     * has no effect on stepping.
     */
    private fun enterPageByNfc(nfc: String) {
        currentNfc = nfc
        val pageId = pagesByNfc[nfc]
        if (pageId == null) {
            addHistory("No page for $nfc, exit...")
            InputEventDispatcher.getInstance().removeListener(keyListener)
            scheduler.exitPlayback()
            return
        }
        addHistory("Enter page $pageId by nfc: $nfc")
        scheduler.selectSchedule(pageId)
        // The key listener is added after the schedule starts, so D-pad steps act on the new
        // playlist.
        InputEventDispatcher.getInstance().addListener(keyListener)
    }

    /**
     * Merges the stored entries into the map, where a later entry with the same nfc overwrites an
     * earlier one; a null list or an error adds nothing.
     */
    private fun didReadFspEnters(enters: List<FspEnter>?, e: Throwable?) {
        enters?.forEach {
            pagesByNfc[it.nfc] = it.pageId
        }
    }

    /**
     * Appends stored records to whatever history already holds; a null list or an error is
     * ignored.
     */
    private fun didReadHistory(record: List<Record>?, e: Throwable?) {
        record?.let {
            history.addAll(it)
        }
    }

    private fun onConnectionChanged(enable: Boolean) {
        webSocket?.apply {
            if(enable) {
                connect()
            } else {
                disconnect()
            }
        }
    }

    /**
     * Starts loading the stored map and history, copies the player's current schedules and
     * contents, and registers the listeners and the shell command before marking init as done.
     */
    override fun init() {
        val store = HistoryStore.getDefault()
        store.load(STORE_ENTERS, store.wrap(ListSerializer(FspEnter.serializer())),
            BinaryTask(::didReadFspEnters, null, null))
        store.load(STORE_HISTORY, store.wrap(ListSerializer(Record.serializer())),
            BinaryTask(::didReadHistory, null, null))

        NormalPagePlayer.getInstance().apply {
            addListener(playerListener)
            // This copies what the player already holds, since playerListener only reports later
            // changes.
            this@FspDemoManager.scheduler.setSchedules(currentPlayList)
            this@FspDemoManager.scheduler.applyContents(currentContents)
        }
        scheduler.clientCacheChanged()

        nfcManager.addListener(connectionListener)
        TriggerManager.getInstance().addListener(stateListener)
        CommandRegistry.getInstance().register(FspCommand())

        if (ChannelManager.getInstance().isServerMode) {
            var ip: String? = SystemPropertiesService.get("persist.sys.fsp_websocket_ws_ip", "")
            if (ip!!.isNotEmpty()) {
                ip = "ws://$ip:8765"
                webSocket = WebSocketManager.getInstance(ip)
                webSocket?.addListener(wsListener)
                webSocket?.connect()
            }
        }
        markInited()
    }

    /**
     * Passes the screen, cache, player and channel managers to initAfter; init reads the player's
     * playlist and ChannelManager's server mode.
     */
    override fun start() {
        initAfter(
            ScreenManager.getInstance(),
            CacheManager2.getInstance(),
            NormalPagePlayer.getInstance(),
            ChannelManager.getInstance()
        )
    }

    fun getScheduler(): PageScheduler {
        return scheduler
    }

    /**
     * Shell command fsp that edits or shows the outer manager's map and history. It runs on the
     * default executor and reaches private members of the outer class.
     */
    private class FspCommand : ShellCommand(sCmdInfo, AppContext.defaultExecutor()) {

        companion object {
            private val sCmdInfo = CmdInfo("fsp", "fsp demo config", arrayOf(
                "fsp add/remove/clear/list/history",
                "add <nfc> <pageId>: add new nfc enter page, you can find pageId from list",
                "remove <nfc>: remove nfc enter page",
                "list: list all nfc-page & page list",
                "clear: clear all nfc-page",
                "history: show trigger history"))
        }

        private val manager = FspDemoManager.getInstance()

        /**
         * Prints the whole map after a change, with the prefix naming the action.
         */
        private fun dumpNfcPages(ctx: ShellCommand.CmdReporter, prefix: String) {
            val sb = StringBuilder()
            sb.append("Nfc-page after ").append(prefix).append(":\n")
            manager.pagesByNfc.asSequence().forEach {
                sb.append(" ").append(it.key).append(" -> ").append(it.value).append("\n")
            }
            ctx.sendLine(sb.toString())
        }

        /**
         * Every subcommand except history saves the map to STORE_ENTERS afterwards, and list does
         * so too. History, missing arguments and unknown words return early without saving.
         */
        override fun handleCmd(ctx: ShellCommand.CmdReporter, params: ShellCommand.CmdArgs) {
            if (params.positionals.isEmpty()) {
                postHelp(ctx)
                return
            }
            when (params.positionals[0]) {
                "add" -> {
                    if (params.positionals.size < 3) {
                        postHelp(ctx)
                        return
                    }
                    val nfc = params.positionals[1]
                    // A page id that is not a number ends the command silently, with no help text
                    // and no save.
                    val id = params.positionals[2].toLongOrNull()
                    if (id == null) {
                        return
                    }
                    manager.pagesByNfc[nfc] = id
                    dumpNfcPages(ctx, "add nfc key")
                }
                "remove" -> {
                    if (params.positionals.size < 2) {
                        postHelp(ctx)
                        return
                    }
                    val nfc = params.positionals[1]
                    manager.pagesByNfc.remove(nfc)
                    dumpNfcPages(ctx, "remove nfc key")
                }
                "clear" -> {
                    manager.pagesByNfc.clear()
                    ctx.sendLine("All nfc-pages clear")
                    // Entering the empty key exits playback and removes the key listener, because
                    // the cleared map has no entry for it.
                    manager.enterPageByNfc("")
                }
                "list" -> {
                    val sb = StringBuilder()
                    sb.append("Total ${manager.pagesByNfc.size} nfc-pages:\n")
                    manager.pagesByNfc.asSequence().forEach {
                        sb.append(" ").append(it.key).append(" -> ").append(it.value).append("\n")
                    }

                    val list = manager.scheduler.getSchedules()
                    if (list.isNotEmpty()) {
                        sb.append("Total ${list.size} page schedules:\n")
                        list.forEach {
                            sb.append("  ").append(it.startMs).append(": ").append(it.tasks.size).append(" pages").append("\n")
                        }
                    } else {
                        sb.append("Empty page schedules!")
                    }
                    ctx.sendLine(sb.toString())
                }
                "history" -> {
                    val sb = StringBuilder()
                    sb.append("Total ${manager.history.size} history\n")
                    // Newest first, since addHistory appends at the end.
                    manager.history.asReversed().forEach {
                        sb.append("  ").append(TimeFormatter.format(it.time)).append(" - ").append(it.info)
                            .append("\n")
                    }
                    ctx.sendLine(sb.toString())
                    return
                }
                else -> {
                    postHelp(ctx)
                    return
                }
            }
            // Rebuilds the stored list from the map, so map order decides the saved order.
            val enters = ArrayList<FspEnter>(manager.pagesByNfc.size)
            manager.pagesByNfc.asSequence().forEach {
                enters.add(FspEnter(it.key, it.value))
            }
            val store = HistoryStore.getDefault()
            store.save(STORE_ENTERS,
                store.wrap(ListSerializer(FspEnter.serializer())), enters, null)
        }
    }
}
