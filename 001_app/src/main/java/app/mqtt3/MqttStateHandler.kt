/*
 * Acts as the "mqtt" DataSource: it listens to one MqttClient, keeps the latest JSON message for
 * each "type" value, and exposes the connection state and those messages to queries. Incoming
 * messages are parsed and filtered by pos_type, then stored under a lock, and a 50 ms delayed
 * notifyMsg is posted; each new message cancels the pending task, so a burst yields one
 * notifyChanged. Each state or subscription change rebuilds stateArray, and reaching LOGINED
 * subscribes the two event topics.
 */
package app.mqtt3

import com.dorsazo.player.base.app.AppContext
import app.data.DataSource
import android.net.Uri
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap
import java.util.HashSet

class MqttStateHandler(private val mqttClient: MqttClient, var config: MqttManager.MqttConfig) : DataSource("mqtt") {

    /**
     * Keyed by the message's "type" field; a message without one is stored under the empty string,
     * which is what optString returns for a missing key.
     */
    private val messagesByType = HashMap<String, JSONObject>()
    /**
     * Never cleared, so notifyMsg lists every type seen since this handler was created, not only
     * the types in the latest burst.
     */
    private val typesSet = HashSet<String>()

    private var pendingTask: Task? = null

    private val clientListener: ModuleListener = object : ModuleListener {
        override fun onModuleAvailable(topic: String, available: Boolean) {
            sendState()
        }

        override fun onNewMsg(from: String, msg: String) {
            storeMessage(from, msg)
        }

        override fun onStateChanged(state: Int) {
            try {
                // Caught so that a failure while building the state still lets subscribeTopics run
                // on LOGINED.
                sendState()
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            if (state == ModuleState.LOGINED) {
                // Runs on every transition to LOGINED, including after reconnects; MqttClient
                // ignores confirmations for topics it already lists, so listeners are not told
                // again.
                subscribeTopics()
            }
        }
    }

    init {
        mqttClient.addListener(clientListener)
    }

    private fun storeMessage(topic: String, message: String) {
        // Text that is not a JSON object is dropped silently; otherwise the source topic is added
        // under "topic".
        val json = try {
            JSONObject(message).put("topic", topic)
        } catch (e: Throwable) {
            return
        }

        val posType = json.optString("pos_type")
        // A message with no "pos_type" is kept, and one whose "pos_type" differs from
        // config.pos is dropped.
        if (posType.isNotEmpty() && posType != config.pos) {
            return
        }

        val type = json.optString("type")

        synchronized(this) {
            messagesByType[type] = json
            typesSet.add(type)
            pendingTask?.cancel()
            // Debounce: with messages at 0, 20 and 40 ms, only the task posted at 40 ms survives,
            // so notifyMsg runs once, at about 90 ms.
            pendingTask = AppContext.taskRunner().postTaskDelayed(SupplierTask(::notifyMsg), 50)
        }
    }

    private var stateArray: JSONArray? = null

    private fun sendState() {
        val curState = mqttClient.state
        val state = if (curState == ModuleState.LOGINED) {
            JSONObject().apply {
                put("state", ModuleState.stateName(curState))
                val subTopics = JSONArray().apply {
                    for (s in mqttClient.topics) {
                        put(s)
                    }
                }
                put("sub-topics", subTopics)
            }
        } else {
            JSONObject().apply {
                put("state", ModuleState.stateName(curState))
            }
        }

        // Replaced as a whole, so queryState returns null until the first state or subscription
        // change and the latest one after that.
        stateArray = JSONArray().apply {
            put(state)
        }
        notifyRemoved(state)
    }

    private fun subscribeTopics() {
        // Allow standard head and no-head
        mqttClient.subscribe("/carline/event/", 0)
        mqttClient.subscribe("carline/event/", 0)
    }

    override fun queryState(request: Uri): JSONArray? {
        return stateArray
    }

    private fun notifyMsg() {
        synchronized(this) {
            pendingTask?.cancel()
            pendingTask = null
            val value = JSONObject()
                .put("types", typesSet.joinToString(","))
            notifyChanged(value)
        }
    }

    override fun queryData(request: Uri): JSONArray {
        val typesParam = request.getQueryParameter("types")
        val retArray = JSONArray()

        synchronized(this) {
            if (typesParam.isNullOrEmpty()) {
                // query all
                for (json in messagesByType.values) {
                    retArray.put(json)
                }
            } else {
                // A comma-separated list such as "door,speed" returns stored messages in that
                // order, and unknown types are skipped.
                val reqTypes = typesParam.split(",")

                for (t in reqTypes) {
                    val json = messagesByType.get(t) ?: continue
                    retArray.put(json)
                }
            }
        }

        return retArray
    }

}
