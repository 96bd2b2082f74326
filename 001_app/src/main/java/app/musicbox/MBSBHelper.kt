/*
 * Sends play orders to a music box over UDP and tracks, per order id, what the sender and the
 * receiver reported, in an in-memory map that is saved as a whole list to HistoryStore. start()
 * registers for network changes, loads saved history into the map and starts both UDP clients.
 * sendMusicBoxOrder encodes a MusicBoxData as JSON, hands it to the sender and records it as
 * SENDING. Listener callbacks then update sender fields through updateSendHistory and receiver
 * fields through updateRecordState. Network loss stops the clients and network return restarts
 * them, but only after start() has run.
 */
package app.musicbox

import android.util.Log
import app.core.Logger2
import app.core.NetworkMonitor
import app.json.JsonCodec
import app.screen2.ScreenClient
import app.dorsazo.client.HistoryStore
import ashy.earl.common.task.BinaryTask
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

class MBSBHelper {

    private var udpSender: UdpSender? = null
    private var udpReceiver: UdpReceiver? = null
    private var started = false
    /**
     * Keyed by order id and shared by the send path, both listeners and the history load; both
     * update methods save a full copy of its values after changing it.
     */
    private val records = ConcurrentHashMap<String, RecordData>()
    private val networkMonitor = NetworkMonitor.getInstance()

    /**
     * The order id is orderSub with the current millis appended, e.g. "7_A1_Activate_" + 12345
     * gives "7_A1_Activate_12345", and soundCode "20" is sent as "TRIGGER_MEDIA_20". If the sender
     * has not been created yet, the send is skipped but the record is still stored as SENDING.
     */
    fun sendMusicBoxOrder(orderSub: String, soundCode: String, mediaName: String,duration:Long) {
        val order = orderSub + System.currentTimeMillis()
        val content = MusicBoxData(
            order =  order,
            sender = "Acme",
            soundCode = "TRIGGER_MEDIA_$soundCode",
            mediaName = mediaName,
            duration = duration,
            status = "PLAY",
            message = "Acme notifies the music box to play audio"
        )
         // Stamping before encoding puts the send time, as a UTC string, into the JSON that goes
         // out and into the stored senderData.
         content.updateTimestamp()
        val jsonCodec = JsonCodec.create(Json)
        val sendData = jsonCodec.encodeToString(content)
        udpSender?.send(order,sendData)
        updateSendHistory(order = order, state = MusicBoxState.SENDING, senderData = sendData)
    }

    /**
     * started must be true before any network callback, since the callback stops the clients
     * whenever it is false. Loaded records are merged by didReadRecordDataList, replacing any
     * entry with the same order.
     */
    fun start() {
        started = true
        networkMonitor.addListener(networkCallback)

        val store = HistoryStore.getInstance()
        val codec = store.codec(ListSerializer(RecordData.serializer()))

        store.load(
            collection = HISTORY_COLLECTION,
            codec = codec,
            callback = BinaryTask(this::didReadRecordDataList, null, null)
        )

        // Started directly as well, so the clients run without waiting for a network change.
        startClients()
    }


    /**
     * Last state and description the sender reported, kept for reading from outside.
     */
    val senderState = UDPState()
    private val senderListener = object : ClientListener {

        override fun onStateChanged(order: String, state: MusicBoxState, description: String) {

            senderState.state = state
            senderState.description = description

            // The first READY without an order triggers a single activation playback
            if (order.isEmpty() && (state == MusicBoxState.READY && readyToSend) ) {
                sendActivation()
                readyToSend = false
            }

            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.d(TAG, null, "[sender] Listener ~ state changed -> order: $order, state: $state, description: $description")
            }
            // updateSendHistory ignores empty orders, so order-less state changes only update
            // senderState.
            updateSendHistory(order, state)

        }

        override fun onMessage(order: String, message: String) {
            // Sender doesn't use onMessage
        }
    }

    private var readyToSend = true
    private fun sendActivation() {
        val info = ScreenClient.getInstance().getScreenInfo()
        val screenId = info?.shopId
        val hardwareID = info?.id

        // A missing screen info or field becomes the text "null", e.g. shopId 7 and id "A1" give
        // "7_A1_Activate_".
        val order: String =  screenId.toString() + "_" + hardwareID.toString() + "_Activate_"

        this.sendMusicBoxOrder(
            orderSub = order,
            soundCode = "20",
            mediaName = "mute_3seconds.mp3",
            duration = 3120
        )
    }

    val receiverState = UDPState()
    private val receiverListener = object : ClientListener {
        // A message only updates a record whose order this helper sent. Its timestamp is replaced
        // by the receive time before it is re-encoded and stored. Text that fails to decode is
        // logged and dropped.
        override fun onMessage(order: String, message: String) {
            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.d(TAG, null, "[receiver] Listener ~ message received -> message: $message")
            }
                try {
                    val jsonCodec = JsonCodec.create(Json)
                    val decoded = jsonCodec.decodeFromString<MusicBoxData>(message)
                    decoded.updateTimestamp()
                    val encoded = JsonCodec.create(Json).encodeToString(decoded)
                    updateRecordState(decoded.order, MusicBoxState.RECEIVED, encoded)
                    } catch (e: Exception) {
                    if (Logger2.isLoggable(TAG, Log.ERROR)) {
                        Logger2.e(TAG, null, "[receiver] Listener ~ message received ~ error:" + e.message)
                    }
                }
        }

        override fun onStateChanged(order: String, state: MusicBoxState, description: String) {

            receiverState.state = state
            receiverState.description = description

            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                Logger2.d(TAG, null, "[receiver] Listener ~ state changed -> order: $order, state: $state, description: $description")
            }

            // Orders not in the map are ignored by updateRecordState, so this mostly just updates
            // receiverState.
            updateRecordState(order, state)
        }
    }


    /**
     * Any callback while started is false, or without network, stops the clients.
     */
    private val networkCallback = NetworkMonitor.NetworkChangeListener { hasNetwork, _, _ ->
        if (started && hasNetwork) {
            startClients()
        } else {
            stopClients()
        }
    }



    /**
     * Singleton clients are created once and kept. Listeners are reattached on every call because
     * stopClients clears them.
     */
    private fun startClients() {
        udpReceiver ?: UdpReceiver.getInstance().also { udpReceiver = it }
        udpSender ?: UdpSender.getInstance().also { udpSender = it }

        udpReceiver?.apply {
            listener = receiverListener
            start()
        }

        udpSender?.apply {
            listener = senderListener
            ensureInitialized()
        }
    }

    /**
     * The client objects are kept, so a later startClients reattaches listeners and restarts them.
     */
    private fun stopClients() {
        udpReceiver?.apply {
            listener = null
            stop()
        }
        udpSender?.apply {
            listener = null
            close()
        }
    }


    private fun updateRecordState(
        orderId: String?,
        state: MusicBoxState,
        data: String? = null
    ) {
        if(!records.containsKey(orderId)){
            return
        }
        val record = records[orderId]!!

        // Only receiver fields change. timestamp, which sorting and trimming use, stays as the
        // last send update left it.
        record.receiverUDPState = state
        // A state change without data keeps the stored receiver message.
        if (data != null) record.receiverData = data
        record.rcvTimestamp = System.currentTimeMillis()

        // Save to storage
        if (!orderId.isNullOrEmpty()) {
            records[orderId] = record
            val recordsCopy = records.values.toList()
            val store = HistoryStore.getInstance()
            store.save(
                collection = HISTORY_COLLECTION,
                codec = store.codec(ListSerializer(RecordData.serializer())),
                data = recordsCopy,
                callback = null
            )
        }
    }

    /**
     * An existing record is changed in place, and an empty senderData keeps the stored payload, so
     * state-only calls do not erase it. A new order creates a fresh record.
     */
    private fun updateSendHistory(
        order: String,
        state: MusicBoxState,
        senderData: String = ""
    ) {
        if (order.isEmpty()) return
        try {
            val record = if (records.containsKey(order)){
                records[order]!!.also {
                    if (senderData.isNotEmpty()) {
                        it.senderData = senderData
                    }
                    it.sendUDPState = state
                }
            }else{
                RecordData(
                    order = order,
                    senderData = senderData,
                    sendUDPState = state
                )
            }
            // Refreshed on every sender event, so an active order counts as newest when the
            // history is trimmed.
            record.timestamp =  System.currentTimeMillis()
            records[order] = record

            trimRecordHistory()

            val recordsCopy = records.values.toList()
            val store = HistoryStore.getInstance()
            store.save(
                collection = HISTORY_COLLECTION,
                codec = store.codec(ListSerializer(RecordData.serializer())),
                data = recordsCopy,
                callback = null
            )
        } catch (e: Exception) {
            if (Logger2.isLoggable(TAG, Log.ERROR)) {
                Logger2.e(TAG, e, "updateSendHistory ~ error")
            }
        }
    }

    private fun trimRecordHistory() {
        // Runs after each insert, so the map holds at most 61 records here. With 61, sorting
        // oldest first and keeping indexes 21 to 60 leaves 40 records.
        if (records.size > MAX_RECORD_HISTORY) {
            // Drop the 21 oldest records
            val sortedEntries = records.values.toList()
                .sortedBy { it.timestamp }
                .filterIndexed { index, _ -> index > 20 }
                .associateBy { it.order }

            records.clear()
            records.putAll(sortedEntries)
        }
    }

    /**
     * When the load yields a null list, the map stays as it is.
     */
    private fun didReadRecordDataList(records: List<RecordData>?, err: Throwable?) {

        records?.forEach { record ->
            this.records[record.order] = record
        }
    }

    /**
     * A snapshot ordered oldest first by last sender update.
     */
    fun getRecords(): List<RecordData> {
        return records.values.toList().sortedBy { it.timestamp }
    }

    companion object {
        private const val TAG = "MBSBHelper"
        private const val HISTORY_COLLECTION = "music_box_order_history"
        /**
         * Trimming starts once the count passes this and cuts back to 40.
         */
        private const val MAX_RECORD_HISTORY = 60
        /**
         * Created eagerly when the companion is initialised; every caller shares this one instance
         * and its map.
         */
        private val instance = MBSBHelper()
        fun getInstance(): MBSBHelper = instance
    }

    /**
     * Stored history entry. Defaults let kotlinx decode saved JSON that lacks fields. equals and
     * hashCode cover all seven mutable fields, so a record's hash changes whenever it is updated.
     */
    @Serializable
    class RecordData(
        val order: String = "",
        var senderData: String = "",
        var sendUDPState: MusicBoxState = MusicBoxState.STATELESS,
        var receiverData: String = "",
        var receiverUDPState: MusicBoxState = MusicBoxState.STATELESS,
        var timestamp: Long = 0,
        var rcvTimestamp: Long? = 0
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RecordData) return false
            return order == other.order &&
                    senderData == other.senderData &&
                    sendUDPState == other.sendUDPState &&
                    receiverData == other.receiverData &&
                    receiverUDPState == other.receiverUDPState &&
                    timestamp == other.timestamp &&
                    rcvTimestamp == other.rcvTimestamp
        }

        override fun hashCode(): Int {
            var result = order.hashCode()
            result = 31 * result + senderData.hashCode()
            result = 31 * result + sendUDPState.hashCode()
            result = 31 * result + receiverData.hashCode()
            result = 31 * result + receiverUDPState.hashCode()
            result = 31 * result + timestamp.hashCode()
            result = 31 * result + rcvTimestamp.hashCode()
            return result
        }



        override fun toString(): String {
            return "RecordData(order=$order, senderData=$senderData, sendUDPState=$sendUDPState, " +
                    "receiverData=$receiverData, receiverUDPState=$receiverUDPState, " +
                    "timestamp=$timestamp, rcvTimestamp=$rcvTimestamp)"
        }
    }

    /**
     * Wire format for orders and replies. Private constructor properties are still written to and
     * read from the JSON, and missing fields take their defaults.
     */
    @Serializable
    data class MusicBoxData(
        val order: String? = "",
        private val sender: String? = "",
        private val soundCode: String? = "",
        private val mediaName: String? = "",
        private val duration: Long? = 0,
        private val status: String? = "",
        private val message: String? = "",
        var timestamp: String = "",
        val receiveTimestamp: String? = "",
        val responseTimestamp: String? = "",
    ){
        fun updateTimestamp(){
            timestamp = formatCurrentTimestamp()
        }
        private fun formatCurrentTimestamp(): String {
            val currentTimeMillis:Long = System.currentTimeMillis()
            // The quoted Z is a literal, correct only because the zone is set to UTC on the next
            // line.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(Date(currentTimeMillis))

        }

        /**
         * Delegates to Any.toString, so it prints the class name and hash code rather than the
         * field values.
         */
        override fun toString(): String {
            return super.toString()
        }
    }

    /**
     * Holds the last state and description a UDP client reported. It starts as IDLE with an empty
     * description.
     */
    class UDPState(
        var state: MusicBoxState = MusicBoxState.IDLE,
        var description: String = ""
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as UDPState

            if (state != other.state) return false
            if (description != other.description) return false

            return true
        }

        override fun hashCode(): Int {
            var result = state.hashCode()
            result = 31 * result + description.hashCode()
            return result
        }

        override fun toString(): String {
            return "UDPState:${state.toString()}, Description:'${description}')"
        }
    }

}
