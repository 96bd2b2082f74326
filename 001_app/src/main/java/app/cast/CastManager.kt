package app.cast

import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import app.cache2.CacheManager2
import app.cache2.ResourceSetParams
import app.cast.WireData.Item
import app.cast.WireData.MsgControl
import app.cast.WireData.MsgPlay
import app.cast.WireData.MsgPlayState
import app.cast.WireData.MsgPrecache
import app.cast.WireData.MsgRegisterClient
import app.channel3.ChannelAcceptor
import app.channel3.ChannelServer
import app.cast.CastPlayItemController
import app.connection.JsonPayloadCodec
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.download.CacheManager
import app.download.DownloadTask
import app.download.TaskFactory
import app.dorsazo.client.HistoryStore
import app.nsd.RegistrationListenerAdapter
import app.resource.ResourceKey
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player.PlayItem
import ashy.earl.player.PlayList
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand

/**
 * The constructor is private, so the single instance comes from getInstance.
 */
class CastManager private constructor() : AppBase() {

    private val settings: HistoryStore = HistoryStore.getInstance()
    private val castChannel: ChannelServer = ChannelServer("cast")
    /**
     * Keyed by the id in a register message, so re-registering with the same id replaces the
     * stored channel; convertCastUrl looks clients up by URL host in this same map.
     */
    private val clients: HashMap<String, ChannelServer.ChannelState> = HashMap()
    val scheduler: CastScheduler = CastScheduler(this)
    /**
     * One owner cache, "cast", is shared by precachePlaylist, the disable path and every
     * CastPlayItemController the scheduler builds.
     */
    private val cache = CacheManager2.getInstance().getOwnerCache("cast")
    private val registrationListener = object : RegistrationListenerAdapter() {
        override fun onServiceRegistered(info: NsdServiceInfo?) {
            if (Logger2.isLoggable("CastManager", Log.DEBUG)) {
                Logger2.d("CastManager", null, "service registered: $info")
            }
        }
    }
    private val clientListener = object : ChannelServer.ChannelServerListener {
        override fun onChannelUpdated(clientInfo: ChannelServer.ChannelState) {
        }

        override fun onChannelMessage(
            clientInfo: ChannelServer.ChannelState,
            what: Int,
            msg: Any
        ): Boolean {
            // Every message is reported as handled, whatever its id.
            dispatchMessage(clientInfo, what, msg)
            return true
        }

        override fun onAcceptorStateChanged(
            acceptor: ChannelAcceptor,
            alive: Boolean
        ) {
        }
    }
    /**
     * Mirrors the persisted flag; setEnabled compares against it, so asking for the current state
     * does nothing.
     */
    private var enabled = false
    /**
     * At most one delayed re-notify is kept, because notifyPlayState cancels this before posting
     * another.
     */
    private var pendingTask: Task? = null

    init {
        // The same codec instance is later given to the channel builder, so its serializers are
        // registered at construction, before any channel can start.
        WireData.registerSerializers(startupCallback)
    }

    override fun init() {
        settings.read(
            "cast_enable",
            BinaryTask(this::didInit, null, null)
        )
    }

    private fun didInit(result: String?, error: Throwable?) {
        // Only the exact string "true" enables; a null result or an error leaves enabled false,
        // and setEnabled(false) then returns at once, while the shell command is still registered.
        setEnabled("true".equals(result), "init")
        CommandRegistry.getInstance().register(CastCommand())
    }

    private fun setEnabled(enable: Boolean, reason: String) {
        if (enable == enabled) return
        if (Logger2.isLoggable(
                "CastManager", 3
            )
        ) Logger2.d("CastManager", null, "enable[" + enable + "], reason: " + reason)
        enabled = enable
        settings.write("cast_enable", enable.toString())
        val nm = AppContext.getContext()
            .getSystemService(Context.NSD_SERVICE) as NsdManager
        if (enable) {
            // The port comes from the "cast.port" system property, 2335 by default, and the same
            // lookup sets the advertised NSD port so the two match.
            castChannel.newBuilder()
                .setPort(Integer.getInteger("cast.port", 2335))
                .setCodec(startupCallback)
                .start()
            castChannel.addListener(clientListener)
            val screenInfo = ScreenManager.getInstance().screenInfo
            val serviceInfo = NsdServiceInfo()
            serviceInfo.serviceName = "ExampleCast"
            serviceInfo.serviceType = "_cast._tcp"
            serviceInfo.port = Integer.getInteger("cast.port", 2335)
            // TXT attributes publish the screen's token, server id and server name.
            serviceInfo.setAttribute("env", screenInfo.token)
            serviceInfo.setAttribute("id", screenInfo.serverInfo.id.toString())
            serviceInfo.setAttribute("name", screenInfo.serverInfo.name)

            nm.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener)
            CacheManager.getInstance().addLoaderFactory(castUrlFactory)
        } else {
            castChannel.removeListener(clientListener)
            castChannel.stop()
            nm.unregisterService(registrationListener)
            CacheManager.getInstance().removeLoaderFactory(castUrlFactory)
            // Commits an edit that keeps and adds nothing, so deleteUnused is the only operation
            // it carries.
            cache.edit().deleteUnused().commit()
        }
    }

    // Message ids: 1 register, 2 play, 4 control, 5 precache
    private fun dispatchMessage(
        channel: ChannelServer.ChannelState,
        what: Int,
        message: Any?
    ) {
        // Each branch casts the payload with "as", so a payload of the wrong type throws; unknown
        // ids, including 3, which this side sends, are ignored.
        when (what) {
            1 -> registerClient((message as MsgRegisterClient).id, channel)

            2 -> {
                val msgPlay = message as MsgPlay
                val source = channel.socketPath + ":" + channel.port
                scheduler.playCastList(msgPlay.list.map { CastData(it) }, source)
            }

            4 -> {
                val msgControl = message as MsgControl
                // Control applies only while something plays, the URI matches the current item and
                // that item is a CastPlayItemController; any negative seekTo means no seek.
                val playingInfo = scheduler.playingInfo ?: return
                val data = playingInfo.item.data as CastData
                if (data.uri != msgControl.uri) return
                val castItem = playingInfo.item as? CastPlayItemController ?: return
                castItem.setPaused(msgControl.pause)
                if (msgControl.seekTo >= 0) {
                    castItem.seekVideo(msgControl.seekTo)
                }
                notifyPlayState()
            }

            5 -> {
                val msgPrecache = message as MsgPrecache
                precachePlaylist(msgPrecache.list)
            }
        }
    }

    private fun registerClient(id: String, channel: ChannelServer.ChannelState) {
        clients[id] = channel
        // A newly registered client gets the current state at once; nothing is sent when nothing
        // plays.
        sendPlayInfo(channel)
    }

    private fun notifyPlayState() {
        val playingInfo = scheduler.playingInfo ?: return
        // Only clients with status 4 get the play state
        clients.values.filter { it.status == 4 }
            .forEach { sendPlayInfo(it) }
        val item = playingInfo.item
        pendingTask?.cancel()
        // While the item is a controller that is not playing, the state is re-sent every 2000 ms;
        // once it plays, or the item is not a controller, polling stops.
        if (item is CastPlayItemController && !item.isVideoPlaying()) {
            pendingTask = AppContext.getMainLoop().postTaskDelayed(SupplierTask(this::notifyPlayState), 2000)
        } else {
            pendingTask = null
        }
    }

    private fun sendPlayInfo(channel: ChannelServer.ChannelState) {
        val playingInfo = scheduler.playingInfo ?: return
        val castData = playingInfo.item.data as CastData
        val item = playingInfo.item
        val playing: Boolean
        val position: Long
        // Items that are not controllers are reported as not playing at position 0.
        if (item is CastPlayItemController) {
            playing = item.isVideoPlaying()
            position = item.getVideoPosition()
        } else {
            playing = false
            position = 0
        }
        val msgPos = MsgPlayState(castData.uri, playing, position)
        // Message id 3 carries play state to clients.
        castChannel.sendMessage(channel, 3, msgPos)
    }

    private fun clearPlayState() {
        // A MsgPlayState built with no arguments is sent after the last item ends.
        val msgPos = MsgPlayState()
        clients.values.filter { it.status == 4 }
            .forEach { castChannel.sendMessage(it, 3, msgPos) }
    }

    fun convertCastUrl(url: String): String? {
        val uri = Uri.parse(url)
        val client: ChannelServer.ChannelState? = clients[uri.host]
        if (client != null) {
            val converted = "http://" + client.socketPath + ":2336" + uri.path
            if (Logger2.isLoggable("CastManager", Log.DEBUG)) {
                Logger2.d("CastManager", null, "convertCastUrl: " + converted)
            }
            return converted
        }
        return null
    }

    override fun start() {
        // setEnabled reads ScreenManager's screen info, and this ties this service's init to
        // ScreenManager.
        initAfter(ScreenManager.getInstance())
    }

    private fun precachePlaylist(list: List<Item>) {
        val editor = cache.edit()
        list.forEach {
            // The version is lastModify as text, so the same URI with a new lastModify counts as a
            // different entry.
            val version = it.lastModify.toString()
            // Complete entries are only marked to keep; others get a resource set holding the
            // thumb, if non-empty, and the media url, added with the argument 2.
            if (editor.isCacheComplete(it.uri, version)) {
                editor.markKeep(it.uri, version)
            } else {


                val builder = ResourceSetParams.Builder(
                    it.uri, version
                )

                if (it.thumb.length > 0) builder.addResource(it.thumb)
                builder.addResource(it.url)
                editor.addParam(builder.build(), 2)
            }
        }
        // Entries neither kept nor added in this edit fall to deleteUnused, so the cache follows
        // the latest precache list.
        editor.deleteUnused().commit()
    }

    class CastScheduler(private val mHost: CastManager) : PlayList("CastScheduler") {


        /**
         * Holds items that reached ERROR; checkPlayable rejects anything in it.
         */
        private val pendingList = mutableListOf<CastData>()

        override fun onStop() {

        }


        fun playCastList(list: List<CastData?>, reason: String) {
            // Clearing first gives items that failed in an earlier list a fresh chance.
            pendingList.clear()
            playList(list, reason)
        }

        override fun onItemStateChanged(item: PlayItem, state: Int, message: Any?) {
            super.onItemStateChanged(item, state, message)
            if (state == PlayItem.ERROR) {
                // Items that reached ERROR are not played again
                pendingList.add(item.data as CastData)
            } else if (state == PlayItem.STARTED) {
                mHost.notifyPlayState()
            } else if (state == PlayItem.RELEASED) {
                // A release with an empty play list means the last item ended, so clients are told
                // to clear their state.
                val list = data
                if (list.isEmpty()) {
                    if (Logger2.isLoggable("CastManager", Log.DEBUG)) {
                        Logger2.d("CastManager", null, "last end...")
                    }
                    mHost.clearPlayState()
                }
            }
        }

        override fun checkPlayable(data: ResourceKey): Boolean {
            return canPlay(data as CastData)
        }

        protected fun canPlay(data: CastData?): Boolean {
            // Membership uses CastData equality, so an equal item from a later message is still
            // rejected until the next playCastList.
            return pendingList.contains(data).not()
        }

        override fun buildPlayItem(
            data: ResourceKey,
            errorTimeout: Long
        ): PlayItem {
            return createPlayItem(data as CastData, errorTimeout)
        }

        protected fun createPlayItem(data: CastData, errorTimeout: Long): PlayItem {
            // Every item shares the manager's cast cache.
            return CastPlayItemController(data, mHost.cache)
        }
    }

    class CastCommand : ShellCommand(
        cmdInfo,
        AppContext.getMainLoop()
    ) {
        /**
         * With no arguments it posts help; a first argument of "enable" enables, and any other
         * word disables, with the console id logged as the reason.
         */
        override fun handleCmd(context: CmdReporter, params: CmdArgs) {
            if (params.positionals.isEmpty()) {
                postHelp(context)
                return
            }

            val enable = "enable" == params.positionals[0]
            getInstance().setEnabled(enable, context.consoleId)
            return
        }

        companion object {
            private val cmdInfo: CmdInfo = CmdInfo(
                "cast",
                "cast enable/disable",
                arrayOf("enable/disable")
            )
        }
    }

    companion object {
        private val startupCallback = JsonPayloadCodec()

        /**
         * Kotlin's default lazy is synchronized, so one instance is created even with concurrent
         * first calls.
         */
        private val sInstance by lazy { CastManager() }

        @JvmStatic
        fun getInstance(): CastManager = sInstance

        private val castUrlFactory: TaskFactory = object : TaskFactory {
            override fun createTask(path: String?, listener: DownloadTask.Listener?): DownloadTask? {
                if (path != null && path.startsWith("cast://") && listener != null) {
                    return CastDownloadTask(listener)
                }
                return null
            }
        }
    }
}
