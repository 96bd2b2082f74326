/*
 * Coordinates synchronized item switching between one master screen and a set of slave screens,
 * talking to them through a SwitchChannelHandler. Each screen has a ClientState holding its online
 * and okPlay flags, the states it last reported for its current and next item, a readyCount and a
 * per-start token. Callbacks with a wrong token, or that arrive while not running, are dropped.
 * The master's reports drive the flow: notifySlaves forwards its states, and when its next item
 * reaches state 8, switchWhenAllReady waits up to 10 seconds for the slaves before telling every
 * screen to switch. Calling stop and then start rebuilds every ClientState with a fresh token, and
 * that restart is how a change of master takes effect.
 */
package app.sync2

import android.os.SystemClock
import android.util.Log
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.torralix.MsgPlayState
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import java.util.LinkedList
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import collection.LongSparseMap
import torralix.TorralixPlayList.ScreenLink
import torralix.TorralixPlayList.SyncSwitchInfo

class SyncSwitcher(
    info: SyncSwitchInfo,
    private val server: SwitchChannelHandler
) {
    /**
     * Per-screen record whose states start at 1 and whose readyCount starts at 0. The token never
     * changes for the object's life, so a new token always means a new ClientState.
     */
    private class ClientState(private val screenId: Long, private val token: String) {
        private var online = false
        private var okPlay = false
        private var currentState = 1
        private var nextState = 1
        private var currentDetail = ""
        private var nextDetail = ""
        private var readyCount = 0
        fun getScreenId(): Long {
            return screenId
        }

        fun isOnline(): Boolean {
            return online
        }

        fun setOnline(online: Boolean) {
            this.online = online
        }

        fun isOkPlay(): Boolean {
            return okPlay
        }

        fun setOkPlay(okPlay: Boolean) {
            this.okPlay = okPlay
        }

        fun getCurrentState(): Int {
            return currentState
        }

        fun setCurrentState(state: Int) {
            currentState = state
        }

        fun getNextState(): Int {
            return nextState
        }

        fun setNextState(state: Int) {
            nextState = state
        }

        fun getToken(): String {
            return token
        }

        fun getCurrentDetail(): String {
            return currentDetail
        }

        fun setCurrentDetail(currentDetail: String) {
            this.currentDetail = currentDetail
        }

        fun getNextDetail(): String {
            return nextDetail
        }

        fun setNextDetail(nextDetail: String) {
            this.nextDetail = nextDetail
        }

        fun getReadyCount(): Int {
            return readyCount
        }

        fun setReadyCount(readyCount: Int) {
            this.readyCount = readyCount
        }
    }

    /**
     * Replaced only by updateSyncInfo; addStartClients and removeStopClients compare their
     * argument against it.
     */
    private var syncInfo: SyncSwitchInfo = info
    private var running = false
    /**
     * The master's entry in clientStates, assigned in start, so it is only read once start has
     * run.
     */
    private lateinit var mMasterState: ClientState
    /**
     * The elapsedRealtime when the master's next item reached state 8; it is reset to 0 once the
     * switch is sent.
     */
    private var switchRequestTime: Long = 0
    /**
     * Fallback timer posted by the master's state 8 report; it is cancelled when
     * switchWhenAllReady switches earlier.
     */
    private var pendingSwitchTask: Task? = null
    private val random = Random()
    /**
     * Keyed by screen id; entries outlive stop, so readyCounts carry over a restart.
     */
    private val clientStates = LongSparseMap<ClientState>()
    /**
     * Starts as the configured master in init; start and checkMasterChanged may replace it through
     * pickMasterId.
     */
    private var masterId: Long
    /**
     * masterScheduler/masterIndex track the master's current item and slaveScheduler/slaveIndex
     * its next item; -1 and empty mean not yet known.
     */
    private var masterIndex = -1
    private var slaveIndex = -1
    private var masterScheduler = ""
    private var slaveScheduler = ""
    /**
     * Holds at most five SwitchRecords; the oldest is dropped first.
     */
    private val switchHistory = LinkedList<SwitchRecord>()

    /**
     * Without syncWithLongerList the configured master is used. Otherwise the screen with the
     * highest readyCount above zero wins, and because the comparison is strict, a tie keeps the
     * earlier id in syncScreenIds. Example: counts 3, 5, 5 pick the second screen, while all-zero
     * or unknown counts fall back to syncMasterScreenId.
     */
    private fun pickMasterId(): Long {
        return if (!syncInfo.syncWithLongerList) {
            syncInfo.syncMasterScreenId
        } else {
            var longestState: ClientState? = null
            for (screenId in syncInfo.syncScreenIds) {
                val state = clientStates[screenId]
                if (state != null && state.getReadyCount() > 0) {
                    if (longestState == null || longestState.getReadyCount() < state.getReadyCount()) {
                        longestState = state
                    }
                }
            }
            longestState?.getScreenId() ?: syncInfo.syncMasterScreenId
        }
    }

    /**
     * A fresh random token per ClientState lets callbacks from an earlier session be told apart
     * and dropped.
     */
    private fun generateToken(): String =
        (syncInfo.syncMasterScreenId.toString() + "_" + random.nextInt())

    private fun describeClient(
        linkmarks: LongSparseMap<ScreenLink>,
        screenId: Long
    ): String {
        return clientName(linkmarks, screenId) + "(" + screenId + ")"
    }

    private fun clientName(
        linkmarks: LongSparseMap<ScreenLink>,
        screenId: Long
    ): String {
        // The name is empty when the screen has no entry in linkmarks.
        val mark = linkmarks[screenId]
        return mark?.key ?: ""
    }

    /**
     * Only matters when the master is chosen by readyCount. A different pick restarts the
     * switcher, so every client gets a new token and the new master's ClientState becomes
     * mMasterState.
     */
    private fun checkMasterChanged() {
        if (!syncInfo.syncWithLongerList) {
            return
        }
        val newMasterId = pickMasterId()
        val oldMasterId = masterId
        if (newMasterId == oldMasterId) return
        val message = "maybeMasterChanged: $oldMasterId -> $newMasterId"
        if (Logger2.isLoggable("Switcher", Log.DEBUG)) {
            Logger2.debugThrowable("Switcher", null, message)
        }
        masterId = newMasterId
        // Stop must come first: start returns early while running is still set.
        stop()
        start()
    }

    /**
     * Forwards a master state to each online, okPlay slave, comparing against its current or next
     * slot according to currentPlay. A slave whose recorded state already equals stateCode gets no
     * message, so repeated master reports are not resent.
     */
    private fun notifySlaves(stateCode: Int, currentPlay: Boolean, sid: String, idx: Int) {
        val max = clientStates.size()
        for (i in 0 until max) {
            val state = clientStates.valueAt(i)
            if (state.isOnline() && state.isOkPlay() && state.getScreenId() != masterId) {
                val curState = if (currentPlay) state.getCurrentState() else state.getNextState()
                if (curState != stateCode) {
                    server.sendSwitchRequest(
                        state.getToken(), state.getScreenId(), currentPlay, sid, idx, stateCode
                    )
                }
            }
        }
    }

    /**
     * Called from many events and from the timer. It does nothing unless the master's next item is
     * in state 8. After a switch, the master's next state becomes 4 when it is online and okPlay,
     * so later calls return early.
     */
    private fun switchWhenAllReady() {
        if (mMasterState.getNextState() != 8) {
            return
        }
        val curTime = SystemClock.elapsedRealtime()
        val elapsedMessage = "switchWhenReady, time: " + (curTime - switchRequestTime)
        if (Logger2.isLoggable("ddd", Log.ERROR)) {
            Logger2.errorThrowable("ddd", null, elapsedMessage)
        }
        // Example: the master reaches 8 at 1000 ms and a slave is still at 7 at 3000 ms; 2000 <
        // 10000, so switchNow becomes false and the call waits. The timer firing at 11000 ms skips
        // the check and switches. Offline or not-okPlay slaves never block, and state 9 counts as
        // ready.
        var switchNow = true
        // Wait at most 10s for every online slave to get ready before switching anyway
        if (curTime - switchRequestTime < 10000) {
            val max = clientStates.size()
            for (i in 0 until max) {
                val state = clientStates.valueAt(i)
                if (!state.isOnline() || !state.isOkPlay()) {
                    continue
                }
                if (state.getNextState() != 8 && state.getNextState() != 9) {
                    val notReadyMessage = "error:" + state.getScreenId() + " " + state.getNextState()
                    if (Logger2.isLoggable("ddd", Log.ERROR)) {
                        Logger2.errorThrowable("ddd", null, notReadyMessage)
                    }
                    switchNow = false
                }
            }
        }
        if (!switchNow) {
            return
        }
        // Switching before the timer fires cancels it, so the switch is not attempted twice.
        if (pendingSwitchTask != null) {
            pendingSwitchTask!!.cancel()
            pendingSwitchTask = null
        }
        switchRequestTime = 0
        val message = "Switcher[" + masterId + "]~ switch now: " + slaveScheduler + "-" + slaveIndex
        if (Logger2.isLoggable("switcher", Log.DEBUG)) {
            Logger2.debugThrowable("switcher", null, message)
        }
        // Builds one entry per client in clientStates order: not-online, not-okPlay, the state
        // name when not 8, or the recorded next detail when ready. dumpState prints these entries.
        val switchInfo = ArrayList<String>(clientStates.size())
        val N = clientStates.size()
        for (i in 0 until N) {
            val clientState = clientStates.valueAt(i)
            if (!clientState.isOnline()) {
                switchInfo.add("not-online")
            } else if (!clientState.isOkPlay()) {
                switchInfo.add("not-okPlay")
            } else if (clientState.getNextState() != 8) {
                switchInfo.add(MsgPlayState.stateName(clientState.getNextState()))
            } else {
                switchInfo.add(clientState.getNextDetail())
            }
        }
        val switchRecord = SwitchRecord(SystemClock.uptimeMillis(), switchInfo)
        switchHistory.add(switchRecord)
        if (switchHistory.size > 5) {
            switchHistory.removeFirst()
        }
        // Sets the next slot of every online okPlay client to 4. It then sends state 4 for the
        // promoted next item to every client, online or not, with the extra argument 100.
        setAllClientsState(4, false)
        val msum = clientStates.size()
        for (i in 0 until msum) {
            val clientState = clientStates.valueAt(i)
            server.sendSwitchRequest(
                clientState.getToken(), clientState.getScreenId(), false, slaveScheduler,
                slaveIndex, 4, 100
            )
        }
        // The next item becomes the current one, and the slave fields stay cleared until the
        // master reports a new next item.
        masterScheduler = slaveScheduler
        slaveScheduler = ""
        masterIndex = slaveIndex
        slaveIndex = -1
    }

    /**
     * Offline or not-okPlay clients keep their recorded states.
     */
    private fun setAllClientsState(stateCode: Int, currentState: Boolean) {
        val max = clientStates.size()
        for (i in 0 until max) {
            val state = clientStates.valueAt(i)
            if (!state.isOnline() || !state.isOkPlay()) {
                continue
            }
            if (currentState) {
                state.setCurrentState(stateCode)
            } else {
                state.setNextState(stateCode)
            }
        }
    }

    /**
     * Records a client's report, ignoring unknown screens, stale tokens and calls while stopped.
     * The detail is stored as scheduler/idx/uri so it can be resent and dumped later.
     */
    fun onClientPlayStateChanged(
        screenId: Long,
        token: String,
        scheduler: String,
        isCurrent: Boolean,
        state: Int,
        idx: Int,
        uri: String
    ) {
        val client = clientStates[screenId] ?: return
        if (!running || token != client.getToken()) {
            return
        }
        val curStr = if (isCurrent) "current" else "next"
        val message = ("Switcher[" + masterId + "]~ clientPlayStateChanged[" + screenId + "], "
                + curStr + "-" + scheduler + "[" + idx + "]: " + MsgPlayState.stateName(state))
        if (Logger2.isLoggable("switcher", Log.DEBUG)) {
            Logger2.debugThrowable("switcher", null, message)
        }
        // State 10 from the master is dropped before anything is recorded.
        if (screenId == masterId && state == 10) {
            return
        }
        if (isCurrent) {
            client.setCurrentState(state)
            client.setCurrentDetail("$scheduler/$idx/$uri")
        } else {
            client.setNextState(state)
            client.setNextDetail("$scheduler/$idx/$uri")
        }
        // For the master, current reports set masterScheduler/masterIndex and next reports set
        // slaveScheduler/slaveIndex. States 2, 3 and 7 are forwarded. State 8 opens the 10-second
        // window and timer, forwards 8, then tries to switch at once in case every slave is
        // already ready.
        if (screenId == masterId) {
            if (isCurrent) {
                masterIndex = idx
                masterScheduler = scheduler
            } else {
                slaveIndex = idx
                slaveScheduler = scheduler
            }
            if (state == 2 || state == 3 || state == 7) {
                notifySlaves(state, isCurrent, scheduler, idx)
            } else if (state == 8) {
                switchRequestTime = SystemClock.elapsedRealtime()
                pendingSwitchTask = AppContext.taskExecutor().postTaskDelayed(
                    SupplierTask(::switchWhenAllReady), 10000L
                )
                notifySlaves(8, isCurrent, scheduler, idx)
                switchWhenAllReady()
            }
        } else if (state == 8 || state == 9) {
            switchWhenAllReady()
        } else if (state == 10) {
            var items = mMasterState.getCurrentDetail().split('/')
            if (items.size == 3) {
                val index = items[1].toIntOrNull() ?: 0
                server.sendSwitchRequest(
                    client.getToken(),
                    client.getScreenId(),
                    true,
                    items[0],
                    index,
                    mMasterState.getCurrentState()
                )
            }
            items = mMasterState.getNextDetail().split('/')
            if (items.size == 3) {
                val index = items[1].toIntOrNull() ?: 0
                server.sendSwitchRequest(
                    client.getToken(),
                    client.getScreenId(),
                    false,
                    items[0],
                    index,
                    mMasterState.getNextState()
                )
            }
        }
    }

    /**
     * Writes the master, the configured screen list and every client's flags and states, then each
     * history record relative to now. A record's entries are paired by position with syncScreenIds
     * and printed only when the two counts match.
     */
    fun dumpState(to: StringBuilder, marks: LongSparseMap<ScreenLink>) {
        to.append("")
        to.append(" master:").append(describeClient(marks, masterId))
        if (syncInfo.syncWithLongerList) {
            to.append("[syncLong]")
        }
        to.append(", slaves: ")
        for (screenId in syncInfo.syncScreenIds) {
            to.append(describeClient(marks, screenId)).append(", ")
        }
        to.append("\nCurrent states:\n")
        val max = clientStates.size()
        for (i in 0 until max) {
            val state = clientStates.valueAt(i)
            to.append(" client[").append(clientName(marks, state.getScreenId())).append("]: ")
                .append("online: ").append(state.isOnline())
                .append(", okPlay: ").append(state.isOkPlay())
                .append(", readyCount: ").append(state.getReadyCount())
                .append("\n   currentState: ").append(MsgPlayState.stateName(state.getCurrentState()))
                .append("(").append(state.getCurrentDetail())
                .append(")\n   nextState: ").append(MsgPlayState.stateName(state.getNextState()))
                .append('(').append(state.getNextDetail()).append(")\n")
        }
        to.append("Switch history:\n")

        // History times and now both come from uptimeMillis, so their difference is measured on
        // one clock.
        val curTime = SystemClock.uptimeMillis()
        for (item in switchHistory.toList()) {
            to.append(" " + formatDuration(item.time, curTime) + ":\n")
            if (syncInfo.syncScreenIds.size == item.switchInfo.size) {
                var n = syncInfo.syncScreenIds.size
                var i = 0
                while (i < n) {
                    to.append("  ").append(clientName(marks, syncInfo.syncScreenIds[i])).append(":")
                        .append(item.switchInfo[i]).append("\n")
                    i++
                }
            }
        }
    }

    /**
     * Only stores the new info. addStartClients and removeStopClients return early when given the
     * stored info, so they must run before this call.
     */
    fun updateSyncInfo(info: SyncSwitchInfo) {
        if (syncInfo == info) {
            return
        }
        syncInfo = info
    }

    fun getSyncInfo(): SyncSwitchInfo {
        return syncInfo
    }

    /**
     * Acts only on a real change, from a client with the current token, while running.
     */
    fun onOkPlayChanged(screenId: Long, token: String, okPlay: Boolean) {
        val client = clientStates[screenId] ?: return
        if (!running || token != client.getToken()) {
            return
        }
        if (client.isOkPlay() == okPlay) {
            return
        }
        val message = "Switcher[" + masterId + "]~ okPlayChanged[" + screenId + "]: " + client.isOkPlay() + " -> " + okPlay
        if (Logger2.isLoggable("switcher", Log.DEBUG)) {
            Logger2.debugThrowable("switcher", null, message)
        }
        client.setOkPlay(okPlay)
        // Losing okPlay resets the client to state 1. If it is the master, the tracked items are
        // cleared and every client is sent state 9 with index -1 for both current and next.
        if (!okPlay) {
            client.setCurrentState(1)
            client.setNextState(1)
            if (screenId == masterId) {
                masterIndex = -1
                slaveIndex = -1
                masterScheduler = ""
                slaveScheduler = ""
                val num = clientStates.size()
                for (i in 0 until num) {
                    val otherClient = clientStates.valueAt(i)
                    server.sendSwitchRequest(
                        otherClient.getToken(),
                        otherClient.getScreenId(),
                        true,
                        "",
                        -1,
                        9
                    )
                    server.sendSwitchRequest(
                        otherClient.getToken(),
                        otherClient.getScreenId(),
                        false,
                        "",
                        -1,
                        9
                    )
                }
            }
        } else {
            // A slave regaining okPlay is brought to the master's current and next states when
            // those items are known and its own recorded state differs.
            if (screenId != masterId) {
                if (masterScheduler.isNotEmpty() && masterIndex != -1) {
                    if (mMasterState.getCurrentState() != client.getCurrentState()) {
                        server.sendSwitchRequest(
                            token, client.getScreenId(), true, masterScheduler,
                            masterIndex, mMasterState.getCurrentState()
                        )
                    }
                }
                if (slaveScheduler.isNotEmpty() && slaveIndex != -1) {
                    if (mMasterState.getNextState() != client.getNextState()) {
                        server.sendSwitchRequest(
                            token, client.getScreenId(), false, slaveScheduler,
                            slaveIndex, mMasterState.getNextState()
                        )
                    }
                }
            }
        }
        // Runs after either kind of change, because a slave dropping out can remove the last
        // blocker of a pending switch.
        switchWhenAllReady()
    }

    /**
     * No token check is made here. Going online sends a start command flagged as master or not.
     * Going offline clears the client to state 1, okPlay false and readyCount 0, then rechecks the
     * pending switch and, since that readyCount is now 0, the master choice.
     */
    fun onOnlineChanged(screenId: Long, online: Boolean) {
        if (!running) {
            return
        }
        val client = clientStates[screenId] ?: return
        if (client.isOnline() == online) {
            return
        }
        val message = "Switcher[" + masterId + "]~ onlineStateChanged[" + screenId + "]: " + client.isOnline() + " -> " + online
        if (Logger2.isLoggable("switcher", Log.DEBUG)) Logger2.debugThrowable("switcher", null, message)
        client.setOnline(online)
        if (online) {
            server.sendSwitchCommand(client.getToken(), screenId, true, screenId == masterId)
        } else {
            client.setCurrentState(1)
            client.setNextState(1)
            client.setOkPlay(false)
            client.setReadyCount(0)
            switchWhenAllReady()
            checkMasterChanged()
        }
    }

    /**
     * Only used when the master is chosen by readyCount. Negative counts are stored as 0, and any
     * change may move the master.
     */
    fun onReadyCountChanged(screenId: Long, token: String, count: Int) {
        val client = clientStates[screenId] ?: return
        if (!running || token != client.getToken()) {
            return
        }
        if (!syncInfo.syncWithLongerList) {
            return
        }
        client.setReadyCount(if (count < 0) 0 else count)
        checkMasterChanged()
    }

    init {
        masterId = syncInfo.syncMasterScreenId
    }

    /**
     * Returns early while already running. It picks the master, then replaces each configured
     * screen's ClientState with one holding a new token and the old readyCount, and registers this
     * switcher for it. masterId must be among syncScreenIds, or the !! throws. No start command is
     * sent here; it goes out when a client is reported online.
     */
    fun start() {
        if (running) return
        running = true
        val message = "Switcher[" + masterId + "]~ start..."
        if (Logger2.isLoggable("switcher", Log.DEBUG)) {
            Logger2.debugThrowable("switcher", null, message)
        }
        masterId = pickMasterId()

        for (screenId in syncInfo.syncScreenIds) {
            val oldState = clientStates[screenId]
            val newState = ClientState(screenId, generateToken())
            oldState?.let { newState.setReadyCount(it.getReadyCount()) }
            clientStates.put(screenId, newState)
            server.registerHandler(screenId, this)
        }
        mMasterState = clientStates.get(masterId)!!
    }

    /**
     * Unregisters every client and sends each a stop command, but keeps clientStates, which lets
     * the next start carry readyCounts over.
     */
    fun stop() {
        if (!running) return
        running = false
        val message = "Switcher[" + masterId + "]~ stop..."
        if (Logger2.isLoggable("switcher", Log.DEBUG)) {
            Logger2.debugThrowable("switcher", null, message)
        }
        val count = clientStates.size()
        for (i in 0 until count) {
            val client = clientStates.valueAt(i)
            server.unregisterHandler(client.getScreenId(), this)
            server.sendSwitchCommand(client.getToken(), client.getScreenId(), false, false)
        }
    }

    /**
     * Adds, registers and starts (as non-master) each screen in info that is not yet tracked;
     * existing clients are left untouched.
     */
    fun addStartClients(info: SyncSwitchInfo) {
        if (syncInfo == info) {
            return
        }
        for (mark in info.syncScreenIds) {
            if (clientStates.containsKey(mark)) continue
            val message = "Switcher[" + masterId + "]~ updateStartClients start " + mark
            if (Logger2.isLoggable("switcher", Log.DEBUG)) {
                Logger2.debugThrowable("switcher", null, message)
            }
            val state = ClientState(mark, generateToken())
            clientStates.put(mark, state)
            server.registerHandler(mark, this)
            server.sendSwitchCommand(state.getToken(), mark, true, false)
        }
    }

    /**
     * Stops and unregisters each tracked screen absent from info, collecting its index and
     * removing entries only after the scan.
     */
    fun removeStopClients(info: SyncSwitchInfo) {
        if (syncInfo == info) {
            return
        }
        val removedIndexes = ArrayList<Int>()
        val count = clientStates.size()
        for (i in 0 until count) {
            val screenId = clientStates.keyAt(i)
            if (info.syncScreenIds.contains(screenId)) {
                continue
            }
            val message = "Switcher[" + masterId + "]~ updateStopClients stop " + screenId
            if (Logger2.isLoggable("switcher", Log.DEBUG)) {
                Logger2.debugThrowable("switcher", null, message)
            }
            val client = clientStates[screenId]
            client?.let {
                server.sendSwitchCommand(it.getToken(), screenId, false, false)
            }
            server.unregisterHandler(screenId, this)
            removedIndexes.add(i)
        }
        for (it in removedIndexes) {
            clientStates.removeAt(it)
        }
    }

    /**
     * One switch snapshot: an uptimeMillis time plus per-client entries in clientStates order.
     */
    private data class SwitchRecord(val time: Long, val switchInfo: List<String>)

    companion object {
        /**
         * t is positive only when the record is later than basems, and only then is the suffix
         * "later" added. Below 86400000 ms the value is split into hours, minutes, seconds and
         * milliseconds; for example, 3723456 gives 1, 2, 3 and 456. Longer spans use the raw
         * count.
         */
        private fun formatDuration(ms: Long, basems: Long): String {
            val t = ms - basems
            val suffix = if (t > 0L) {
                "later"
            } else {
                ""
            }
            val absT = abs(t)
            return if (absT < 86400000L) {
                String.format(
                    Locale.CHINA,
                    "",
                    absT / 3600000,
                    absT % 3600000 / 60000,
                    absT % 60000 / 1000,
                    absT % 1000,
                    suffix
                )
            } else {
                absT.toString() + "" + suffix
            }
        }
    }
}
