/*
 * Drives one networked speaker through a setup sequence and forwards audio bytes to it. start
 * picks a sender from the channel address and opens it, then getInfo reads the speaker's current
 * channel. switchChannel asks the speaker to move when its channel differs and then re-reads the
 * info, and startTimeSync runs an NTP exchange and pushes the offset, but only for unicast
 * channels. Each stage replaces pendingTask or syncTask, so stop cancels both, and failed steps
 * retry after fixed delays. Multicast senders are shared across instances through a static map
 * with use counts, and every state change is reported to the listener.
 */
package app.audio

import android.util.Log
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.core.StringUtils
import app.net.MulticastLock
import app.net.NtpClient
import app.util2.NetworkUtils
import ashy.earl.basic.utils.NetworkUtilsEarl
import ashy.earl.common.task.KotlinClosure0
import ashy.earl.common.task.QuinaryTask
import ashy.earl.common.task.Task
import com.dorsazo.net.NetCore
import com.dorsazo.net.RequestPolicy
import kotlinx.serialization.Serializable
import transport.LocalSocketSender
import transport.MulticastSender
import transport.Sender
import transport.UnicastSender
import okhttp3.OkHttpClient
import java.io.IOException
import java.util.concurrent.TimeUnit

class SpeakerConnection(val ip: String) {
    companion object {
        /**
         * Used only by GetInfoRequest; the other requests take their client from the engine.
         * Connect, read and write timeouts are all 5 s.
         */
        private val okHttp by lazy {
            val unit = TimeUnit.MILLISECONDS
            OkHttpClient.Builder().connectTimeout(5000L, unit).readTimeout(5000L, unit).writeTimeout(5000L, unit)
                .retryOnConnectionFailure(true).build()
        }
        /**
         * Keyed by "ip:port" so that connections on the same multicast group reuse one sender;
         * sendCount on each entry counts its users.
         */
        private val multicastSenders = HashMap<String, MulticastSender>()
        private val multicastLock = MulticastLock.getInstance()
    }

    private var muted = false
    @Throws(IOException::class)
    fun send(data: ByteArray, size: Int) {
        if (muted) return
        // With no sender (before start, after stop, or when the channel ip was not numeric) the
        // data is dropped without error.
        sender?.send(data, size)
    }

    private var sender: Sender? = null
    private var label = ""
    private var channelIp = ""
    private var channelPort = 0
    private var state = "stop"
    private val ntpClient = NtpClient()
    private var ntpOffset = -1L
    private val taskExecutor = AppContext.defaultExecutor()
    private var speakInfo = GetInfoRequest.SpeakInfo.EMPTY
    private var syncTask: Task? = null
    private var pendingTask: Task? = null
    private var listener: EventSink? = null

    /**
     * Does nothing when a sender already exists, so a second start without stop keeps the first
     * channel and listener.
     */
    fun start(ip: String, port: Int, listener: EventSink) {
        StringUtils.checkMainThread()
        if (sender != null) return
        channelIp = ip
        channelPort = port
        this.listener = listener
        try {
            val address = NetworkUtilsEarl.numericToInetAddress(ip)
            sender = when {
                address.isLoopbackAddress -> {
                    LocalSocketSender("speaker")
                }
                address.isMulticastAddress -> {
                    val key = "$ip:$port"
                    // Read before getOrPut so the lock is acquired only when no multicast sender
                    // was registered, i.e. by the first multicast connection on any group.
                    val isFirst = multicastSenders.isEmpty()
                    multicastSenders.getOrPut(key) {
                        MulticastSender(ip, port)
                    }.also {
                        it.sendCount++
                    }.also {
                        if (isFirst) multicastLock.acquire(null)
                    }
                }
                else -> {
                    UnicastSender(ip, port)
                }
            }
            // Also called on a reused multicast sender, not only on a newly created one.
            sender?.open()
        } catch (ex: IllegalArgumentException) {
            // not a numeric address: go on without opening a sender
        }
        // Runs even when the address failed to parse, so the speaker is still queried.
        getInfo()
    }
    fun stop() {
        sender?.let {
            if (it is MulticastSender) {
                // With two users of one group, the first stop leaves the count at 1 and the sender
                // open; the second removes and closes it.
                it.sendCount--
                if (it.sendCount <= 0) {
                    val key = "$channelIp:$channelPort"
                    multicastSenders.remove(key)
                    it.close()
                }
                // Reached only once this connection's group entry is gone; the lock is released
                // when no other group remains.
                if (multicastSenders.isEmpty()) multicastLock.release()
            } else {
                it.close()
            }
        }
        sender = null
        // Cancelling both tasks ends any pending retry loops of the request and NTP stages.
        pendingTask?.cancel()
        pendingTask = null
        syncTask?.cancel()
        syncTask = null
    }

    private fun getInfo() {
        pendingTask?.cancel()
        setState("get-info")

        // On error the whole info read is retried after 5 s; on success the info is stored and the
        // channel is checked.
        pendingTask = GetInfoRequest(this).makeRequest({ rst, e ->
            Log.e("ddd", "End of ApiSpeakerGetInfo, rst: ${rst}, e:$e")
            if (e != null) {
                pendingTask = AppContext.delayExecutor().postTaskDelayed(KotlinClosure0(::getInfo), 5000L)
            } else {
                speakInfo = rst
                switchChannel()
            }
        }, taskExecutor, RequestPolicy.defaultPolicy())
    }
    private fun ntpSyncNow() {
        syncTask?.cancel()

        // Runs the NTP exchange against this speaker's ip on the work executor; the offset or
        // error is delivered to ntpSynced.
        syncTask = AppContext.workExecutor().postTask(
                QuinaryTask(ntpClient::syncTime, ip, 5679, 5, 2000, null).setCallback(::ntpSynced))
    }
    private fun ntpSynced(offset: Long?, e: Throwable?) {
        syncTask?.cancel()

        val syncMsg = "ntpSynced: $offset, e: $e"
        if (Logger2.isLoggable("speaker", Log.DEBUG)) {
            Logger2.debug("speaker", null, syncMsg)
        }
        if (e != null) {
            e.printStackTrace()
            // A failed exchange is retried after 10 s.
            syncTask = AppContext.delayExecutor().postTaskDelayed(KotlinClosure0(::ntpSyncNow), 10000L)
        } else {
            // The non-null assertion relies on syncTime giving an offset whenever it gives no
            // error.
            ntpOffset = offset!!
            val offsetMsg = "time synced with $ip, offset: $offset"
            if (Logger2.isLoggable("speaker", Log.DEBUG)) {
                Logger2.debug("speaker", null, offsetMsg)
            }
            // The next sync is scheduled for 180 s later, whether or not the offset push below
            // succeeds.
            syncTask = AppContext.delayExecutor().postTaskDelayed(KotlinClosure0(::ntpSyncNow), 180000L)
            // The speaker gets the negated offset, e.g. a measured offset of 120 is sent as -120.
            // If the push fails, the whole sync is rerun after 5 s.
            pendingTask = SetNtpOffsetRequest(this, -ntpOffset).makeRequest({ _, e ->
                if (e != null) {
                    pendingTask = AppContext.delayExecutor().postTaskDelayed(KotlinClosure0(::ntpSyncNow), 5000L)
                } else {
                    pendingTask = null
                    setState("ready")
                }
            }, taskExecutor, RequestPolicy.defaultPolicy())
        }
    }
    private fun setState(s: String) {
        // Repeated states are dropped so the listener hears each transition once.
        if (s == state) return
        val oldState = state
        state = s
        val msg = "state changed[$ip]: $oldState -> $state"
        if (Logger2.isLoggable("speaker", Log.DEBUG)) {
            Logger2.debug("speaker", null, msg)
        }
        listener?.report(this, state)
    }
    private fun switchChannel() {
        // The channel already matches, so setup moves on to time sync.
        if (channelIp == speakInfo.channelIp && channelPort == speakInfo.channelPort) {
            startTimeSync()
        } else {
            pendingTask?.cancel()
            setState("change-channel")

            // Passes the device's current link ip as host together with the wanted channel.
            pendingTask = SwitchChannelRequest(this, channelIp, channelPort,
                    NetworkUtils.currentLinkInfo(AppContext.context()).ip).makeRequest({ rst, e ->
                if (e != null) {
                    pendingTask = AppContext.delayExecutor().postTaskDelayed(KotlinClosure0(::switchChannel), 5000L)
                } else {
                    // False means the speaker echoed a different channel; the request is retried
                    // after 5 s. On success getInfo runs again, which leads back here and then to
                    // startTimeSync once the channel matches.
                    if (!rst) {
                        pendingTask = AppContext.delayExecutor().postTaskDelayed(KotlinClosure0(::switchChannel), 5000L)
                    } else {
                        getInfo()
                    }
                }
            }, taskExecutor, RequestPolicy.defaultPolicy())
        }
    }
    private fun startTimeSync() {
        // Only unicast channels are time-synced; loopback, multicast or missing senders go
        // straight to ready.
        if (sender !is UnicastSender) {
            setState("ready")
        } else {
            pendingTask?.cancel()
            setState("sync-time")
            ntpSyncNow()
        }
    }

    /**
     * Target type for the setNtpOffset response, which is decoded only to check that the call
     * succeeded.
     */
    @Serializable
    private data class Empty(val empty: String = "")

    class GetInfoRequest(speaker: SpeakerConnection): ApiRequest<GetInfoRequest.SpeakInfo>(speaker, "getInfo", GetInfoRequest.SpeakInfo.EMPTY) {
        override fun requestApi(engine: NetCore): SpeakInfo {
            return call(okHttp, mapOf(), SpeakInfo.serializer())
        }

        @Serializable
        data class SpeakInfo(val device: String = "", val uptime: Long = 0,
                             val compileDate: String = "", val compileTime: String = "",
                             val idfVersion: String = "", val appVersion: Int = 0,
                             val heapLeft: Long = 0,
                             val volume: Int = 0, val skipBlocks: Int = 0, val dropBlocks: Int = 0, val mac: String = "",
                             val channelIp: String = "", val channelPort: Int = 0, val name: String = "",
                             val model: String = "", val romVersion: String = "", val streaming: Boolean = false,
                             val streamDuration: Long = 0, val streamFix: Long = 0, val appVersionName: String = "") {
            companion object {
                val EMPTY = SpeakInfo()
            }
        }
    }

    private class SetNtpOffsetRequest(speaker: SpeakerConnection, private val offset: Long) : ApiRequest<String>(speaker, "setNtpOffset", "") {
        override fun requestApi(engine: NetCore): String {
            val rst = call(engine.getOkHttpForTimeout(), mapOf("offset" to offset), Empty.serializer())
            // The returned value is ignored by the caller in ntpSynced.
            return rst.empty
        }
    }

    class SwitchChannelRequest(speaker: SpeakerConnection, private val ip: String, private val port: Int, private val host: String) : ApiRequest<Boolean>(speaker, "switchChannel", false) {
        init {
            Log.e("ddd", "change channel: $ip", RuntimeException())
        }
        @Serializable
        data class ChangeRst(val channelIp: String = "", val channelPort: Int = 0)
        override fun requestApi(engine: NetCore): Boolean {
            val rst = call(engine.getOkHttpForTimeout(), mapOf("ip" to ip, "port" to port, "host" to host), ChangeRst.serializer())
            /**
             * True only when the channel the speaker reports equals both the requested ip and the
             * requested port.
             */
            return rst.channelIp == ip && rst.channelPort == port
        }
    }
}
