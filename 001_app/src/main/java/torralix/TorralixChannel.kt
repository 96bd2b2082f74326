/*
 * Synchronizes timed text messages and screen layouts between devices over a shared
 * ChannelManager. A sender stamps each MsgSend with a target time on the server clock and sends it
 * as message 161. ClientChannelHandler relays it to all known screens or only the listed ids.
 * ChannelMessageHandler delays delivery until near that time before notifying PlayUpdateListeners.
 * Layout lists travel as message 162; they are pushed into the "screen" data source, kept in
 * layouts and announced to TorralixListeners. The constructor registers the codecs and both
 * modules, and init adds a "channel" shell command that prints the layouts and the recent sent and
 * received messages.
 */
package torralix

import android.util.Log
import com.dorsazo.player.base.app.AppContext
import ashy.earl.common.task.UnaryTask
import collection.LongSparseMap
import com.dorsazo.player.base.app.AppBase
import app.data.DataSourceManager
import app.data.ScreenDataSource
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import app.core.Logger2
import app.core.ObserverList
import app.json.JsonCodec
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import app.rensavel.ChannelManager
import app.screen.net.MessageHandler
import org.json.JSONArray
import schedule.timerange.TimeRangeParser

class TorralixChannel: AppBase() {

    companion object {
        /**
         * Lazy singleton: the init block runs once, on the first getInstance call, so codecs and
         * modules are registered exactly once per process.
         */
        private val sharedInstance by lazy { TorralixChannel() }

        @JvmStatic
        fun getInstance() = sharedInstance
    }

    private val msgHandler = ChannelMessageHandler()
    private val clientHandler = ClientChannelHandler()

    private val channel = ChannelManager.getInstance()
    /**
     * Notified with each MsgSend only once its target time is close, never on receipt.
     */
    private val msgHandlers = ObserverList<PlayUpdateListener>()
    private val layoutHandlers = ObserverList<TorralixListener>()

    /**
     * Replaced wholesale whenever a 162 message arrives; empty until then.
     */
    private var layouts: List<ScreenLayout> = listOf()

    /**
     * Both histories are capped at 20 entries, dropping the oldest. The shell command iterates
     * over toList copies of them.
     */
    private val sendMsgs = ArrayList<MsgSend>()
    private val receivedMsgs = ArrayList<MsgSend>()

    init {
        // Message 161 carries a MsgSend
        channel.registerMsgHandler(
            161,
            object: MessageHandler<MsgSend> {
                // MsgSend crosses the wire as UTF-8 JSON text.
                override fun encode(obj: MsgSend): ByteArray =
                    JsonCodec.from(Json.Default).encodeToString(MsgSend.serializer(), obj).toByteArray(Charsets.UTF_8)

                // Decodes only the slice bytes[offset, offset + size), not the whole buffer.
                override fun decode(bytes: ByteArray, offset: Int, size: Int): MsgSend? =
                    JsonCodec.from(Json.Default).decodeFromString(MsgSend.serializer(), String(bytes, offset, size, Charsets.UTF_8))
            }
        )

        // Message 162 carries the list of screen layouts
        channel.registerMsgHandler(
            162,
            object: MessageHandler<List<ScreenLayout>> {
                override fun encode(obj: List<ScreenLayout>): ByteArray =
                    JsonCodec.from(Json.Default).encodeToString(ListSerializer(ScreenLayout.serializer()), obj).toByteArray(Charsets.UTF_8)

                override fun decode(bytes: ByteArray, offset: Int, size: Int): List<ScreenLayout>? =
                    JsonCodec.from(Json.Default).decodeFromString(ListSerializer(ScreenLayout.serializer()), String(bytes, offset, size, Charsets.UTF_8))
            }
        )

        channel.addServerModule(msgHandler)
        channel.addClientModule(clientHandler)
    }

    override fun init() {
        markInited()
        if (Logger2.isLoggable("TorralixChannel", Log.ERROR)) Logger2.e("TorralixChannel", null, "init...")

        CommandRegistry.instance().register(object: ShellCommand("channel", "Show torralix channel info", "channel (no args)") {
            override fun handleCmd(context: ShellCommand.CmdReporter, params: ShellCommand.CmdArgs) {
                val sb = StringBuffer()
                sb.append("\n----layouts----\n")
                layouts.forEach {
                    sb.append("  ").append(it.index).append("|").append(it.x).append(",").append(it.y).append("|").append(it.screenId).append("\n")
                }


                sb.append("----Send msgs----\n")
                // The at values are server-clock times, so each is converted to local wall time
                // before formatting.
                val clock = channel.getSyncStats()
                sendMsgs.toList().forEach {
                    sb.append("  ").append(TimeRangeParser.formatTime(clock.toLocalWallTime(it.at))).append("|")
                        .append(it.toIds.contentToString()).append("|").append(it.msg).append("\n")
                }

                sb.append("----Receive msgs----\n")
                receivedMsgs.toList().forEach {
                    sb.append("  ").append(TimeRangeParser.formatTime(clock.toLocalWallTime(it.at))).append("|").append(it.from).append("|")
                        .append(it.msg).append("\n")
                }

                context.sendLine(sb.toString())
            }
        })
    }

    fun addMsgHandler(handler: PlayUpdateListener): Boolean =
        msgHandlers.add(handler)

    fun removeMsgHandler(handler: PlayUpdateListener): Boolean =
        msgHandlers.remove(handler)

    fun addLayoutHandler(handler: TorralixListener): Boolean =
        layoutHandlers.add(handler)

    fun getClientMap(): LongSparseMap<ChannelManager.ClientInfo2> =
        clientHandler.getClients()

    fun getLayoutList(): List<ScreenLayout> = layouts

    override fun start() {
        super.initAfter(channel)
    }

    /**
     * delay must be within 0..2000 inclusive, otherwise the message is logged and dropped. For
     * example, server time 10000 with delay 500 gives at = 10500. An empty toIds means every
     * client.
     */
    fun sendMsg(msg: String, delay: Int, vararg toIds: Long) {
        if (delay < 0 || delay > 2000) {
            val index = toIds.contentToString()
            val error = "sendMsg error delay[${delay}], msg: $msg, toIds:$index"
            if (Logger2.isLoggable("TorralixChannel", Log.ERROR)) Logger2.e("TorralixChannel", null, error)
            return
        }
        val at = channel.getSyncStats().getServerTime() + delay
        val msgSend = MsgSend(msg, at, toIds)
        // Goes to the server with id 161 and is relayed by a ClientChannelHandler, which sets from
        // to the sender's screenId.
        channel.sendMsgToServer(161, msgSend)

        sendMsgs.add(msgSend)
        // Keeps only the latest 20 sent messages.
        if (sendMsgs.size > 20) sendMsgs.removeFirst()
    }

    /**
     * send msg from master to client
     */
    fun sendMsgFromServer(msg: String, delay: Int, vararg toIds: Long) {
        if (delay < 0 || delay > 2000) {
            val index = toIds.contentToString()
            val error = "sendMsg error delay[${delay}], msg: $msg, toIds:$index"
            if (Logger2.isLoggable("TorralixChannel", Log.ERROR)) Logger2.e("TorralixChannel", null, error)
            return
        }

        // Only a device in server mode may send; on any other device the call is logged and
        // ignored.
        if (!channel.isServerMode()) {
            val error = "sendMsgFromServer ignored by not master device: $msg"
            if (Logger2.isLoggable("TorralixChannel", Log.ERROR)) Logger2.e("TorralixChannel", null, error)
            return
        }
        val at = channel.getSyncStats().getServerTime() + delay
        val msgSend = MsgSend(msg, at, toIds)
        // Skips the 161 relay hop, so from stays 0, and the message is not recorded in sendMsgs.
        clientHandler.sendToClients(msgSend)
    }

    /**
     * Delivers a message at its target time. If at is under 10 ahead of server time, or already
     * past, listeners fire now. Otherwise the task is reposted for delta - 10 and checked again.
     * Example: at 10500 and server time 10000 give delta 500, so it is reposted after 490.
     */
    private fun handleMsg(msg: MsgSend) {
        val delta = msg.at - channel.getSyncStats().getServerTime()
        if (delta < 10) {
            msgHandlers.forEach {
                it.onPlayUpdate(msg.from, msg.msg, msg.at)
            }
        } else {
            AppContext.executor().postTaskDelayed(UnaryTask(this::handleMsg, msg), delta - 10)
        }
    }

    private inner class ChannelMessageHandler: ChannelManager.ServerModule() {
        override fun handleServerMsg(msgId: Int, msg: Any): Boolean =
            when(msgId) {
                161 -> {
                    // Recorded on arrival, before any delayed delivery takes place.
                    val msgT = msg as MsgSend
                    handleMsg(msgT)
                    receivedMsgs.add(msgT)
                    if (receivedMsgs.size > 20) receivedMsgs.removeFirst()
                    true
                }

                162 -> {
                    val screenList = msg as List<ScreenLayout>
                    // The layouts are re-encoded to a JSONArray for the "screen" data source,
                    // which must be a ScreenDataSource or the cast throws.
                    val dataSource = DataSourceManager.getInstance().getSource("screen") as ScreenDataSource
                    dataSource.updateTorralixInfo(
                        JSONArray(
                            JsonCodec.from(Json.Default).encodeToString(ListSerializer(ScreenLayout.serializer()), screenList)))

                    // Assigned only after the data source update, so listeners reading
                    // getLayoutList see the new list.
                    layouts = screenList
                    layoutHandlers.forEach { it.onLayoutChanged() }
                    true
                }

                else -> super.handleServerMsg(msgId, msg)
            }


        override fun onActiveChanged(active: Boolean) {}
    }

    private inner class ClientChannelHandler: ChannelManager.ClientModule() {

        /**
         * Keyed by screenId. It is rebuilt in onActivated and emptied on deactivation or server
         * stop, so targeted sends outside an active session reach nobody.
         */
        private val clientsById = LongSparseMap<ChannelManager.ClientInfo2>()

        override fun handleClientMsg(clientInfo: ChannelManager.ClientInfo2, msgId: Int, msg: Any): Boolean =
            when(msgId) {
                161 -> {
                    val msgT = msg as MsgSend

                    // Copy of the message with from set to the sending client's screenId, so
                    // receivers know where it came from.
                    val newMsg = MsgSend(msgT.msg, msgT.at, msgT.toIds, clientInfo.screenId)
                    val toIds = msgT.toIds
                    if (toIds.isEmpty()) {
                        // To all
                        sendToAllClients(msgId, newMsg)
                    } else {
                        // To client ids
                        toIds.forEach {
                            // Ids with no known client are skipped silently.
                            clientsById.get(it)?.let { client ->
                                sendToClient(client, msgId, newMsg)
                            }
                        }
                    }
                    true
                }
                else -> super.handleClientMsg(clientInfo, msgId, msg)
            }

        override fun onClientError(clientInfo: ChannelManager.ClientInfo2, message: String?) {
            super.onClientError(clientInfo, message)
            // A client whose state equals 4 is sent the current layouts list as message 162.
            if (clientInfo.state == 4) {
                sendToClient(clientInfo, 162, layouts)
            }
            layoutHandlers.forEach { it.onClientStateChange(clientInfo) }
        }

        override fun onServerStarted() {}

        override fun onActivated(stateList: List<ChannelManager.ClientInfo2>?) {
            clientsById.clear()
            // This local layouts hides the field, so the field is not updated here. Without group
            // info the list is empty.
            val layouts = channel.getGroupInfo()?.screenLayouts?.map { ScreenLayout(it.screenId, it.x, it.y, it.index) } ?: listOf()
            // With no state list, the map stays empty and no layouts are sent.
            if (stateList == null) return
            stateList.forEach { clientsById.put(it.screenId, it) }
            sendToAllClients(162, layouts)
        }

        override fun onDeactivated() {
            clientsById.clear()
        }

        override fun onServerStopped() {
            clientsById.clear()
        }

        /**
         * Returns the live map, not a copy, so callers see later changes.
         */
        fun getClients(): LongSparseMap<ChannelManager.ClientInfo2> = clientsById

        /**
         * Uses the same routing as the 161 relay but sends msgSend unchanged.
         */
        fun sendToClients(msgSend: MsgSend) {
            val toIds = msgSend.toIds
            if (toIds.isEmpty()) {
                // To all
                sendToAllClients(161, msgSend)
            } else {
                // To client ids
                toIds.forEach {
                    clientsById.get(it)?.let { client ->
                        sendToClient(client, 161, msgSend)
                    }
                }
            }
        }
    }

    @Serializable
    @SerialName("com.dorsazo.player.torralix.data.TorralixChannel.ScreenLayout")
    data class ScreenLayout(
        val screenId: Long = 0,
        val x: Int = 0,
        val y: Int = 0,
        val index: Int = 0
    )

    @Serializable
    @SerialName("com.dorsazo.player.torralix.data.TorralixChannel.MsgSend")
    private data class MsgSend(
        val msg: String = "",
        val at: Long = 0L,
        val toIds: LongArray = longArrayOf(),
        val from: Long = 0L
    )

}
