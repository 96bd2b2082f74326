/*
 * Keeps one socket channel to a wheel device, whose address and on/off flag persist in
 * HistoryStore, and passes its channel states and button messages on to registered listeners.
 * Startup has two steps: init posts a task to the main executor that loads the saved state and
 * history, and that task posts didGotState, which restores them, reconnects if the flag is set,
 * registers the shell command and marks init done. enable always calls disable before it opens a
 * new SocketChannel, and disable clears the saved flag and closes the channel. Button events go
 * into a history of at most ten entries, which is saved on every append and printed by the wheel
 * command.
 */
package app.wheel

import android.util.Log
import app.channel3.ChannelEndpoint
import app.channel3.ChannelState
import app.dorsazo.client.HistoryStore
import app.connection.JsonPayloadCodec
import app.core.Logger2
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.SupplierTask
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import com.dorsazo.player.base.app.AppContext
import schedule.timerange.TimeRangeParser
import socket.SocketChannel

class WheelManager private constructor() : AppBase() {

    companion object {

        private val jsonCodec = JsonPayloadCodec()

        /**
         * Kotlin's default lazy is synchronized, so only one instance is ever built.
         */
        private val sInstance: WheelManager by lazy { WheelManager() }

        @JvmStatic
        fun getInstance(): WheelManager {
            return sInstance
        }
    }

    /**
     * The fixed SerialName sets the type name written to storage, so it does not depend on this
     * class's package.
     */
    @Serializable
    @SerialName("ashy.earl.demo.wheel.WheelManager.WheelRecord")
    private data class WheelRecord(val time: Long = 0, val msg: String = "")

    @Serializable
    @SerialName("ashy.earl.demo.wheel.WheelManager.WheelState")
    internal data class WheelState(
        val enable: Boolean = false,
        val addr: String = "",
    ) {
        companion object {
            /**
             * One shared default, with the flag off and an empty address, is enough because both
             * fields are read-only.
             */
            private val DEFAULT = WheelState()

            fun getDefault(): WheelState  = DEFAULT
        }
    }

    init {
        // The codec is shared by every channel this manager makes, so the WheelData message
        // serializers are registered on it once, before any channel exists.
        WheelData.registerSerializers(jsonCodec)
    }

    private val storage = HistoryStore.getInstance()

    private var client: SocketChannel? = null
    private var state = WheelState.getDefault()
    private val listeners = ArrayList<WheelListener>()

    /**
     * appendHistory caps this list at ten entries, but didGotState adds the loaded records without
     * trimming them.
     */
    private val history = ArrayList<WheelRecord>()

    private fun appendHistory(msg: String) {
        val now = System.currentTimeMillis()
        history.add(WheelRecord(now, msg))
        // Trims from the oldest end, so an eleventh append removes index 0 once.
        while (history.size > 10) {
            history.removeAt(0)
        }
        // Saves a copy of the list after each append.
        storage.save("wheel_history", ListSerializer(WheelRecord.serializer()), ArrayList(history))
    }

    private val channelListener = object : ChannelEndpoint.ChannelEndpointListener {
        override fun onStateChanged(src: ChannelEndpoint, state: Int, data: Any?) {
            val msg = "channel state: ${ChannelState.describe(state)}"
            if (Logger2.isLoggable("WheelManager", Log.DEBUG)) {
                Logger2.debugThrowable("WheelManager", null, msg)
            }

            // The address is parsed again from the current state, and only state 4 uses the
            // result.
            val (ip, port) = parseAddress(this@WheelManager.state.addr)
            when (state) {
                // State 1 only notifies listeners; state 4 first sends a type 1 register message
                // with the server id, then notifies them; any other state is just logged.
                1 -> {
                    for (l in listeners) {
                        l.onConnected()
                    }
                }
                4 -> {
                    val info = ScreenManager.getInstance().screenInfo
                    src.send(1,
                        WheelData.MsgRegister(info.serverInfo.id.toString(), "1"))
                    for (l in listeners) {
                        l.onRegistered(ip, port)
                    }
                }
            }
        }

        override fun onMessageReceived(src: ChannelEndpoint, type: Int, msg: Any) {
            // Only type 10 is handled: the payload is cast to a button event, its text is added to
            // history, and it is fanned out to listeners.
            if (type == 10) {
                val packet = msg as WheelData.MsgButtonEvent
                val logMsg = "button event: ${packet.action}, seq=${packet.seq}"
                if (Logger2.isLoggable("WheelManager", Log.DEBUG)) {
                    Logger2.debugThrowable("WheelManager", null, logMsg)
                }
                appendHistory(packet.toString())
                for (l in listeners) {
                    l.onButtonEvent(packet.pressed, packet.action, packet.seq)
                }
            }
        }
    }

    private fun parseAddress(addr: String?): Pair<String, Int> {
        if (addr.isNullOrBlank()) {
            return "" to 8888
        }
        val parts = addr.split(":")
        val ip = parts[0]
        val port = parts.getOrNull(1)?.toIntOrNull() ?: 8888
        return ip to port
    }

    private fun didGotState(newState: WheelState, his: List<WheelRecord>) {
        // The state must be set before enable runs, because enable's call to disable reads the
        // flag.
        state = newState
        history.addAll(his)
        if (state.enable) {
            enable(state.addr, "init")
        }

        CommandRegistry.getInstance().register(WheelCommand())
        markInited()
    }

    /**
     * Both loads run here on the thread that runs this task; didGotState is posted to the main
     * executor, where the channel is made.
     */
    private fun createLoadTask(): BinaryTask<*, *, *> {
        val state = storage.load("wheel_state", WheelState.serializer()) ?: WheelState.getDefault()
        val his = storage.load("wheel_history", ListSerializer(WheelRecord.serializer())) ?: emptyList()
        return AppContext.mainExecutor().postTask(
            BinaryTask(this::didGotState, state, his)
        )
    }

    override fun init() {
        // Only posts the load, so init returns before anything is read from storage.
        AppContext.mainExecutor().postTask(SupplierTask(this::createLoadTask))
    }

    override fun start() {
        initAfter(ScreenManager.getInstance())
    }

    fun addListener(listener: WheelListener) {
        listeners.add(listener)
    }

    fun enable(addr: String, reason: String) {
        val msg = "enable[${addr}], reason: ${reason}"
        if (Logger2.isLoggable("WheelManager", Log.DEBUG)) {
            Logger2.debugThrowable("WheelManager", null, msg)
        }

        // After disable the flag is false in every case, so the block below always runs and saves
        // the new address. A blank ip returns early, which leaves the manager disabled and saved
        // that way.
        disable("re-enable")
        val (ip, port) = parseAddress(addr)
        if (ip.isNullOrBlank()) {
            return
        }
        if (!state.enable) {
            // sync state
            state = WheelState(true, addr)
            storage.save("wheel_state", WheelState.serializer(), state)
        }

        // Each enable makes a fresh channel. The listener is attached right after the channel is
        // built.
        val c = SocketChannel("WheelManager", ip, port, jsonCodec)
        client = c
        c.setListener(channelListener)
    }

    fun disable(reason: String) {
        // Does nothing when already disabled, so the client is not touched then.
        if (!this.state.enable) {
            return
        }
        val msg = "disable, reason: ${reason}"
        if (Logger2.isLoggable("WheelManager", Log.DEBUG)) {
            Logger2.debugThrowable("WheelManager", null, msg)
        }

        // WheelState(false) also resets addr to empty, so the saved address is lost.
        this.state = WheelState(false)
        storage.save("wheel_state", WheelState.serializer(), state)

        client?.close()
        client = null
    }

    fun isEnabled(): Boolean {
        return this.state.enable
    }

    /**
     * The command is given the main executor, the same one that posts the load work.
     */
    class WheelCommand : ShellCommand(INFO, AppContext.mainExecutor()) {

        companion object {
            private val INFO = CmdInfo(
                "wheel",
                "wheel status/enable/disable",
                arrayOf(
                    "wheel (no args): show status",
                    "enable <ip:port>",
                    "disable",
                ),
            )
        }

        private fun printStatus(reporter: CmdReporter) {
            val mgr = WheelManager.getInstance()
            val c = mgr.client
            val sb = StringBuilder()
            sb.append("Wheel status: ")
            // Shows the live channel state, or "disabled" when there is no client.
            sb.append(if (c != null) ChannelState.describe(c.state) else "disabled")
            sb.append("\n")
            sb.append("  enabled: ")
            sb.append(mgr.state.enable)
            sb.append("\n")
            sb.append("  addr: ")
            sb.append(mgr.state.addr.ifEmpty { "(none)" })
            sb.append("\n")
            sb.append("  listeners: ")
            sb.append(mgr.listeners.size)
            sb.append("\n")
            sb.append("History:\n")

            // Iterates over a copy of the history list.
            for (r in mgr.history.toList()) {
                sb.append(TimeRangeParser.format(r.time))
                sb.append(": ")
                sb.append(r.msg)
                sb.append("\n")
            }
            reporter.sendLine(sb.toString())
        }

        override fun handleCmd(reporter: CmdReporter, args: CmdArgs) {
            // With no arguments it prints status; "enable" needs an address; any other word shows
            // help.
            if (args.positionals.isEmpty()) {
                this.printStatus(reporter)
                return
            }
            when (args.positionals[0]) {
                "enable" -> {
                    if (args.positionals.size < 2) {
                        reporter.sendLine("Usage: wheel enable <ip:port>")
                        return
                    }
                    val addr = args.positionals[1]
                    val mgr = WheelManager.getInstance()
                    // The console id is passed as the reason, so it only shows up in the log line.
                    mgr.enable(addr!!, reporter.consoleId)
                    // This reply is sent even when enable returned early on a blank address.
                    reporter.sendLine("Wheel connecting to $addr")
                }
                "disable" -> {
                    val mgr = WheelManager.getInstance()
                    mgr.disable(reporter.consoleId)
                    reporter.sendLine("Wheel disabled")
                }
                else -> {
                    this.postHelp(reporter)
                }
            }
        }
    }
}
