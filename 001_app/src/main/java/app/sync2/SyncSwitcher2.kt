/*
 * Keeps a set of sync-switch groups, one SyncSwitcher per master screen, in step with sync
 * information polled for one screen sub-system. The constructor chooses the ChannelManager, builds
 * the server-side SyncSwitchClient and the client-side SwitchChannelHandler, and registers JSON
 * codecs for message ids 31 to 36. init() adds both modules to the channel and starts a poll task
 * whose callback feeds applySwitchInfo, which diffs the new list against the running groups and
 * stops, updates or starts them; the first callback also marks the app inited. stop() tears down
 * every group and detaches the player and schedulers.
 */
package app.sync2

import android.util.Log
import androidx.collection.LongSparseArray
import collection.LongSparseMap
import app.core.Logger2
import app.json.JsonCodec
import torralix.TorralixPlayList
import app.torralix.MsgCacheChange
import app.torralix.MsgOkPlay
import app.torralix.MsgPlayList
import app.torralix.MsgPlayState
import app.torralix.MsgReadyCountChange
import app.torralix.MsgSwitchEnter
import app.torralix.SyncSwitchTask
import app.torralix.SyncSwitchInfos
import app.rensavel.ChannelManager
import app.screen.net.MessageHandler
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlayList
import ashy.earl.player.SyncScheduler
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenSubsystemRegistry
import com.dorsazo.shell.CommandRegistry
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

class SyncSwitcher2(private val subSystemId: Long) : AppBase() {
    /**
     * Shared with the SyncSwitchClient and handed out by both getSyncScheduler and getRegistry.
     */
    private val registry = SyncScheduler()
    /**
     * Running groups in list order; applySwitchInfo rebuilds it, and dump and stop walk it.
     */
    private val handlers = ArrayList<app.sync2.SyncSwitcher>()

    private val channel: ChannelManager
    private val switchManager: app.sync2.SyncSwitchClient
    private val channelHandler: app.sync2.SwitchChannelHandler
    private var pollTask: SyncSwitchTask? = null
    /**
     * Kept so stop can pass the last added player to removePlayer.
     */
    private var player: ItemPlayer? = null

    init {
        val screenSubsystemRegistry: ScreenSubsystemRegistry = ScreenSubsystemRegistry.getInstance()
        // Only the main screen registers the debug command and uses the process-wide
        // ChannelManager; other sub-systems look theirs up in the registry, and the cast throws if
        // that entry is not a ChannelManager.
        if (ScreenSubsystemRegistry.isMainScreen(this.subSystemId)) {
            CommandRegistry.getInstance().register(SwitchDebugCommand())
            this.channel = ChannelManager.getInstance()
        } else {
            this.channel = screenSubsystemRegistry.getSubSystem(this.subSystemId, ScreenSubsystemRegistry.SubSystem.channel) as ChannelManager
        }

        switchManager = app.sync2.SyncSwitchClient(
            registry,
            channel
        )

        channelHandler = app.sync2.SwitchChannelHandler(channel)

        // Each registration maps a message id to one type: 31 switch-enter, 32 ok-play, 33 play
        // list, 34 cache change, 35 play state, 36 ready count. Decode reads the byte slice as
        // UTF-8 JSON; encode writes JSON back as UTF-8 bytes.
        channel.registerMsgHandler(31, object : MessageHandler<Any> {
            override fun decode(data: ByteArray, offset: Int, length: Int): Any? {
                return JsonCodec.create(Json.Default)
                    .decodeFromString(
                        MsgSwitchEnter.serializer(), String(
                            data,
                            offset,
                            length,
                            Charsets.UTF_8
                        )
                    )
            }

            // The serializer is cast to accept Any, so encode only works when the object passed is
            // a MsgSwitchEnter; the same holds for each id below with its own type.
            @Suppress("UNCHECKED_CAST")
            override fun encode(obj: Any): ByteArray {
                return JsonCodec.create(Json.Default)
                    .encodeToString(MsgSwitchEnter.serializer() as SerializationStrategy<Any>, obj).toByteArray(Charsets.UTF_8)
            }
        })

        channel.registerMsgHandler(32, object : MessageHandler<Any> {
            override fun decode(data: ByteArray, offset: Int, length: Int): Any? {
                return JsonCodec.create(Json.Default)
                    .decodeFromString(
                        MsgOkPlay.serializer(), String(
                            data,
                            offset,
                            length,
                            Charsets.UTF_8
                        )
                    )
            }

            @Suppress("UNCHECKED_CAST")
            override fun encode(obj: Any): ByteArray {
                return JsonCodec.create(Json.Default)
                    .encodeToString(MsgOkPlay.serializer() as SerializationStrategy<Any>, obj).toByteArray(Charsets.UTF_8)
            }
        })

        channel.registerMsgHandler(33, object : MessageHandler<Any> {
            override fun decode(data: ByteArray, offset: Int, length: Int): Any? {
                return JsonCodec.create(Json.Default)
                    .decodeFromString(
                        MsgPlayList.serializer(), String(
                            data,
                            offset,
                            length,
                            Charsets.UTF_8
                        )
                    )
            }

            @Suppress("UNCHECKED_CAST")
            override fun encode(obj: Any): ByteArray {
                return JsonCodec.create(Json.Default)
                    .encodeToString(MsgPlayList.serializer() as SerializationStrategy<Any>, obj).toByteArray(Charsets.UTF_8)
            }
        })

        channel.registerMsgHandler(34, object : MessageHandler<Any> {
            override fun decode(data: ByteArray, offset: Int, length: Int): Any? {
                return JsonCodec.create(Json.Default)
                    .decodeFromString(
                        MsgCacheChange.serializer(), String(
                            data,
                            offset,
                            length,
                            Charsets.UTF_8
                        )
                    )
            }

            @Suppress("UNCHECKED_CAST")
            override fun encode(obj: Any): ByteArray {
                return JsonCodec.create(Json.Default)
                    .encodeToString(MsgCacheChange.serializer() as SerializationStrategy<Any>, obj).toByteArray(Charsets.UTF_8)
            }
        })

        channel.registerMsgHandler(35, object : MessageHandler<Any> {
            override fun decode(data: ByteArray, offset: Int, length: Int): Any? {
                return JsonCodec.create(Json.Default)
                    .decodeFromString(
                        MsgPlayState.serializer(), String(
                            data,
                            offset,
                            length,
                            Charsets.UTF_8
                        )
                    )
            }

            @Suppress("UNCHECKED_CAST")
            override fun encode(obj: Any): ByteArray {
                return JsonCodec.create(Json.Default)
                    .encodeToString(MsgPlayState.serializer() as SerializationStrategy<Any>, obj).toByteArray(Charsets.UTF_8)
            }
        })

        channel.registerMsgHandler(36, object : MessageHandler<Any> {
            override fun decode(data: ByteArray, offset: Int, length: Int): Any? {
                return JsonCodec.create(Json.Default)
                    .decodeFromString(
                        MsgReadyCountChange.serializer(), String(
                            data,
                            offset,
                            length,
                            Charsets.UTF_8
                        )
                    )
            }

            @Suppress("UNCHECKED_CAST")
            override fun encode(obj: Any): ByteArray {
                return JsonCodec.create(Json.Default)
                    .encodeToString(MsgReadyCountChange.serializer() as SerializationStrategy<Any>, obj).toByteArray(Charsets.UTF_8)
            }
        })
    }

    companion object {
        /**
         * The shared instance is created lazily on the first getInstance call, with sub-system id
         * 0.
         */
        private val sInstance: SyncSwitcher2 by lazy { SyncSwitcher2(0L) }

        @JvmStatic
        fun getInstance(): SyncSwitcher2 {
            return sInstance
        }
    }

    private fun applySwitchInfo(m: SyncSwitchInfos) {
        val tag = "SyncSwitcher"
        val logTag = "switcher"
        val message = "$tag~ switchInfoChanged: $m"
        if (Logger2.isLoggable(logTag, Log.DEBUG)) {
            Logger2.debugThrowable(logTag, null, message)
        }

        // A list with a repeated screen id is ignored as a whole; returning before
        // handlers.clear() keeps the current groups running unchanged.
        if (m.hasDuplicateScreenId()) {
            return
        }
        val ls: List<TorralixPlayList.SyncSwitchInfo> = m.list

        // Handlers keyed by master screen id; whatever stays here afterwards is stopped.
        val oldHandlers = LongSparseArray<app.sync2.SyncSwitcher>()
        // Kept groups whose info differs, mapped to their new info; applied in three passes below.
        val needUpdate = HashMap<app.sync2.SyncSwitcher, TorralixPlayList.SyncSwitchInfo>()
        for (h in handlers) {
            oldHandlers.put(h.getSyncInfo().syncMasterScreenId, h)
        }
        handlers.clear()

        val needStart = ArrayList<app.sync2.SyncSwitcher>()
        // Example: with masters 1 and 2 running and a new list with masters 2 and 3, group 2 is
        // kept and queued for update if its info changed. Group 3 is created and started at the
        // end, and group 1 is left in oldHandlers and stopped.
        for (info in ls) {
            val lst: LongArray = info.syncScreenIds

            // An entry whose screen list does not include its own master is logged and skipped, so
            // no group exists for it.
            if (!lst.contains(info.syncMasterScreenId)) {
                val error = "$tag~ Wrong sync info: $info"
                if (Logger2.isLoggable(logTag, Log.ERROR)) {
                    Logger2.errorThrowable(logTag, null, error)
                }
                continue
            }
            val h = oldHandlers.get(info.syncMasterScreenId)
            if (h != null) {
                oldHandlers.remove(info.syncMasterScreenId)
                handlers.add(h)
                // Uses the info type's equals; an equal info leaves the kept group untouched.
                if (h.getSyncInfo() != info) {
                    needUpdate.put(h, info)
                }
            } else {
                val n = app.sync2.SyncSwitcher(
                    info,
                    channelHandler
                )
                handlers.add(n)
                needStart.add(n)
            }
        }
        // Leftover groups are stopped before any kept group is changed or any new group started.
        val numItems = oldHandlers.size()
        for (i in 0 until numItems) {
            val del = oldHandlers.valueAt(i)
            del.stop()
        }
        // Each pass runs over every changed group before the next begins, so all client removals
        // finish before any additions, and all additions before the info swap; HashMap iteration
        // order is unspecified, so no pass relies on an order between groups.
        run {
            for (it in needUpdate) {
                it.key.removeStopClients(it.value)
            }
        }
        run {
            for (it in needUpdate) {
                it.key.addStartClients(it.value)
            }
        }
        run {
            for (it in needUpdate) {
                it.key.updateSyncInfo(it.value)
            }
        }

        // New groups start last, after all stops and updates.
        for (h in needStart) {
            h.start()
        }
    }

    fun getSyncScheduler(): SyncScheduler {
        return registry
    }

    fun getRegistry(): SyncScheduler = registry

    /**
     * Stores the player for stop and hands it to the switch client.
     */
    fun addPlayer(player: ItemPlayer) {
        this.player = player
        switchManager.setPlayer(player)
    }

    fun removePlayer(player: ItemPlayer) {
        switchManager.clearPlayer(player)
    }

    /**
     * Replaces the switch client's schedulers with exactly the lists given; calling with none
     * empties them, as stop does.
     */
    fun addScheduler(vararg scheduler: PlayList) {
        switchManager.setSchedulers(scheduler.toList())
    }

    override fun init() {
        val logTag = "switcher"
        val tag = "SyncSwitcher"

        val format = "%s~ init..."
        Logger2.debugFormat(logTag, format, tag)

        channel.addServerModule(switchManager)
        channel.addClientModule(channelHandler)

        // The task is bound to this sub-system's id; a null info from it is treated as an empty
        // list, which makes applySwitchInfo stop every running group.
        run {
            val it = this.subSystemId
            pollTask = object : SyncSwitchTask(it) {
                override fun onSyncInfoChanged(m: SyncSwitchInfos?) {
                    var infos: SyncSwitchInfos? =
                        m
                    if (infos == null) {
                        infos = SyncSwitchInfos(
                            emptyList()
                        )
                    }
                    this@SyncSwitcher2.applySwitchInfo(infos)
                    // Only the first callback marks the app inited, whatever the content of the
                    // info.
                    if (!this@SyncSwitcher2.isInited()) {
                        this@SyncSwitcher2.markInited()
                    }
                    return
                }
            }
        }

        // Modules are added before the poll starts, so channelHandler is already in the channel
        // when the first applySwitchInfo creates groups around it.
        pollTask!!.start()
    }

    /**
     * Writes one block per running group, passing screen links keyed by layout screen id so each
     * group can look up its screens; a null list gives an empty map.
     */
    fun dump(to: StringBuilder, list: List<TorralixPlayList.ScreenLink>?) {
        if (handlers.isEmpty()) {
            to.append("\nNo sync switch found!\n")
            return
        }
        val screenMaps = LongSparseMap<TorralixPlayList.ScreenLink>()
        if (list != null) {
            for (i in list) {
                screenMaps.put(i.layout.screenId, i)
            }
        }
        for (h in handlers) {
            h.dumpState(to, screenMaps)
        }
    }

    override fun start() {
        initAfter(channel)
    }

    /**
     * Stops every sync group and takes the switch client off the player and the list schedulers.
     */
    fun stop() {
        for (h in handlers) {
            h.stop()
        }
        // Emptying the list means the next applySwitchInfo finds no groups to reuse and creates
        // every group afresh.
        handlers.clear()
        player?.let { removePlayer(it) }
        switchManager.setSchedulers(emptyList())
    }

}
