/*
 * Wraps one HiveMQ MQTT 3 async client for a single broker and turns its connect, disconnect,
 * message and subscription events into calls on ModuleListener objects. Connection outcomes go to
 * retryHelper through reconnectListener, whose doRetry calls connect() again, and each outcome
 * also moves the numeric state. Incoming publishes are decoded as UTF-8 and handed to listeners
 * through AppContext.taskRunner(). Subscriptions that the broker confirms are recorded in
 * subscribedTopics, and only changes to that list reach listeners. Call addListener before
 * connect() so that no early state change or message is missed.
 */
package app.mqtt3

import android.util.Log
import com.dorsazo.player.base.app.AppContext
import app.core.AnimationFrame
import app.core.Fill
import app.core.Logger2
import app.core.ObserverList
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.SupplierTask
import connection.ClientFactory
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.hivemq.client.mqtt.lifecycle.MqttClientConnectedContext
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish
import com.hivemq.client.mqtt.datatypes.MqttQos
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

/**
 * Wraps one Mqtt3AsyncClient and keeps a numeric state, the list of confirmed topics and a set of
 * ModuleListener. Listener callbacks are always posted to AppContext.taskRunner(), never run on
 * the client's callback thread.
 */
class MqttClient(serverAddr: String, user: String, pass: String) {

    /**
     * The constructor's serverAddr, user and pass are kept unchanged; the getters below are
     * read-only aliases of the same values.
     */
    val serverAddr: String
    val server: String get() = serverAddr
    private val port: Int
    private val host: String

    val user: String
    val username: String get() = user
    private val pass: String
    val password: String get() = pass

    /**
     * Prefix for the MQTT client identifier; the init block appends the user name, so user
     * "kiosk1" gives "AndroidClientkiosk1".
     */
    private var clientId = "AndroidClient"

    /**
     * Holds one of the ModuleState constants and changes only through setState, which skips
     * notification when the value is unchanged.
     */
    var state = ModuleState.DISCONNECTED
        private set

    private val listeners = ObserverList<ModuleListener>()

    // 订阅一个MQTT主题，到mqttClient回调时，就有数据了，
    val subscribedTopics = ArrayList<String>()
    /**
     * Read-only view of subscribedTopics, so it reflects later subscribe results rather than a
     * snapshot.
     */
    val topics: List<String> get() = subscribedTopics


    private val client: Mqtt3AsyncClient

    private val retryHelper = AnimationFrame()

    /**
     * Retry hook registered with retryHelper in every onSuccess and onFailure call; when
     * retryHelper calls doRetry, a fresh connect() is started.
     */
    private val reconnectListener = object : Fill("Mqtt", "mqtt", "mqtt", retryHelper) {
        override fun doRetry() {
            connect()
        }
    }

    init {
        this.serverAddr = serverAddr
        this.user = user
        this.pass = pass

        // Splits "host:port" on ':', so "broker.local:8883" gives host "broker.local" and port
        // 8883, while "broker.local" falls back to 1883; a non-numeric port makes parseInt throw
        // out of the constructor.
        val split = serverAddr.split(":")
        host = split[0]
        port = if (split.size > 1) Integer.parseInt(split[1]) else 1883
        clientId += user

        // The library's own automatic reconnect waits 1 second at first and at most 120 seconds
        // between attempts, and every connect or disconnect it causes goes through onConnected and
        // onDisconnected.
        client = ClientFactory.create()
            .identifier(clientId)
            .serverHost(host)
            .serverPort(port)
            .simpleAuth()
            .username(user)
            .password(pass.toByteArray())
            .applySimpleAuth()
            .addConnectedListener { onConnected(it) }
            .addDisconnectedListener { onDisconnected(it) }
            .automaticReconnect()
            .initialDelay(1, TimeUnit.SECONDS)
            .maxDelay(2 * 60L, TimeUnit.SECONDS)
            .applyAutomaticReconnect()
            .buildAsync()

        // A single global handler receives every incoming publish, whatever topic filter it
        // matched.
        client.publishes(MqttGlobalPublishFilter.ALL) { onMessageArrived(it) }
    }

    // 总回调，接收到消息时调用
    private fun handleReceivedMessage(topic: String, payload: String) {
        if (Logger2.isLoggable("Mqtt", Log.DEBUG)) {
            Logger2.debug("Mqtt", null, "handleReceivedMessage: $topic : $payload")
        }
        // Runs on the task runner, because onMessageArrived posts it as a BinaryTask, and passes
        // each message to every listener in registration order.
        for (l in listeners) {
            l.onNewMsg(topic, payload)
        }
    }

    private fun onConnected(it: MqttClientConnectedContext) {
        if (Logger2.isLoggable("Mqtt", Log.DEBUG)) {
            Logger2.debug("Mqtt", null, "Connected to $host:$port")
        }

        // The retry helper and setState are called on the task runner, not on the client thread
        // that fired this listener.
        AppContext.taskRunner().postTask(SupplierTask {
            retryHelper.onSuccess(reconnectListener)
            setState(ModuleState.LOGINED)
        })
    }

    private fun onDisconnected(it: MqttClientDisconnectedContext) {
        if (Logger2.isLoggable("Mqtt", Log.DEBUG)) {
            Logger2.debug("Mqtt", it.cause, "Disconnect: ${it.source}")
        }
        // A disconnect from any source counts as a failure for retryHelper and moves the state to
        // ERROR.
        AppContext.taskRunner().postTask(SupplierTask {
            retryHelper.onFailure(reconnectListener, it.cause)
            setState(ModuleState.ERROR)
        })
    }

    private fun onMessageArrived(publish: Mqtt3Publish) {
        val topic = publish.topic.toString()
        // Payload bytes are decoded as UTF-8 before posting, so the library's publish object is
        // not kept past this call.
        val payload = String(publish.payloadAsBytes, StandardCharsets.UTF_8)
        AppContext.taskRunner().postTask(BinaryTask(::handleReceivedMessage, topic, payload))
    }

    /**
     * Asynchronous, and only logs the outcome; this method does not change state.
     */
    fun disconnect() {
        try {
            client.disconnect().whenComplete { _, error ->
                if (error != null) {
                    if (Logger2.isLoggable("Mqtt", Log.ERROR)) {
                        Logger2.error("Mqtt", null, "disconnect failed: ${error.message}")
                    }
                } else {
                    if (Logger2.isLoggable("Mqtt", Log.DEBUG)) {
                        Logger2.debug("Mqtt", null, "disconnect succeed")
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            if (Logger2.isLoggable("Mqtt", Log.ERROR)) {
                Logger2.error("Mqtt", e, "disconnect error")
            }
        }

    }

    fun publish(topic: String, message: String, qos: Int = 1, retained: Boolean = false) {
        try {
            // Any qos other than 0, 1 or 2 falls back to AT_LEAST_ONCE, so qos 5 is sent as
            // at-least-once.
            val level = when (qos) {
                0 -> MqttQos.AT_MOST_ONCE
                1 -> MqttQos.AT_LEAST_ONCE
                2 -> MqttQos.EXACTLY_ONCE
                else -> MqttQos.AT_LEAST_ONCE
            }

            client.publishWith().topic(topic)
                .payload(message.toByteArray())
                .qos(level)
                .retain(retained)
                .send().whenComplete { _, error ->
                    if (error != null) {
                        if (Logger2.isLoggable("Mqtt", Log.ERROR)) {
                            Logger2.error("Mqtt", null, "publish failed: ${error.message}")
                        }
                    } else {
                        if (Logger2.isLoggable("Mqtt", Log.DEBUG)) {
                            Logger2.debug("Mqtt", null, "publish succeed: $topic")
                        }
                    }
                }
        } catch (e: java.lang.Exception) {
            if (Logger2.isLoggable("Mqtt", Log.ERROR)) {
                Logger2.error("Mqtt", e, "publish error")
            }
        }
    }

    fun subscribe(topic: String, qos: Int) {
        if (Logger2.isLoggable("Mqtt", Log.DEBUG)) {
            Logger2.debug("Mqtt", null, "subscribe, topic: $topic, qos: $qos")
        }
        try {
            val level = when (qos) {
                0 -> MqttQos.AT_MOST_ONCE
                1 -> MqttQos.AT_LEAST_ONCE
                2 -> MqttQos.EXACTLY_ONCE
                else -> MqttQos.AT_LEAST_ONCE
            }

            // The completion callback runs on the client's thread and calls updateSubscription
            // directly from there, without posting to the task runner.
            client.subscribeWith()
                .topicFilter(topic)
                .qos(level)
                .send().whenComplete { subAck, error ->
                    if (error != null) {
                        if (Logger2.isLoggable("Mqtt", Log.ERROR)) {
                            Logger2.error("Mqtt", null, "subscribe failed: ${error.message}: $subAck")
                        }
                        updateSubscription(topic, false)
                    } else {
                        if (Logger2.isLoggable("Mqtt", Log.INFO)) {
                            Logger2.info("Mqtt", null, "subscribe succeed: $topic (qos=$qos)")
                        }
                        updateSubscription(topic, true)
                    }
                }
        } catch (e: java.lang.Exception) {
            if (Logger2.isLoggable("Mqtt", Log.ERROR)) {
                Logger2.error("Mqtt", e, "subscribe error")
            }
        }
    }


    fun addListener(listener: ModuleListener) = listeners.add(listener)

    fun removeListener(listener: ModuleListener) = listeners.remove(listener)

    fun connect() {
        // If the client is already connected, retryHelper is told of a success and the state is
        // left unchanged.
        if (client.state.isConnected) {
            if (Logger2.isLoggable("Mqtt", Log.INFO)) {
                Logger2.info("Mqtt", null, "connect, already connected.")
            }
            retryHelper.onSuccess(reconnectListener)
            return
        }

        // Set on the caller's thread before the attempt starts, so listeners see LOGINING before
        // the connect outcome.
        setState(ModuleState.LOGINING)

        try {
            // cleanSession(false) asks the broker to keep this client's session and subscriptions
            // between connections, and keepAlive is 120 seconds.
            client.connectWith().cleanSession(false).keepAlive(120).send().whenComplete { ack, error ->
                // 不是主线程
                AppContext.taskRunner().postTask(SupplierTask {
                    if (error != null) {
                        val message = "connect failed: ${error.message}"
                        if (Logger2.isLoggable("Mqtt", Log.ERROR)) {
                            Logger2.error("Mqtt", error, message)
                        }
                        retryHelper.onFailure(reconnectListener, error)
                        setState(ModuleState.ERROR)
                    } else {
                        val message = "connect succeed: ${ack.returnCode}, clientId=$clientId, sessionPresent=${ack.isSessionPresent}"
                        if (Logger2.isLoggable("Mqtt", Log.INFO)) {
                            Logger2.info("Mqtt", null, message)
                        }
                        retryHelper.onSuccess(reconnectListener)
                        setState(ModuleState.LOGINED)
                    }
                })
            }
        } catch (e: java.lang.Exception) {
            if (Logger2.isLoggable("Mqtt", Log.ERROR)) {
                Logger2.error("Mqtt", null, "connect error: $e")
            }
            // An exception thrown while starting the connect is passed to retryHelper as a
            // failure, while the state stays at LOGINING.
            AppContext.taskRunner().postTask(SupplierTask { retryHelper.onFailure(reconnectListener, e) })
        }
    }


    private fun setState(newState: Int) {
        // Returning early means a repeated ERROR from both the connect callback and onDisconnected
        // notifies listeners only once.
        if (state == newState) {
            return
        }

        if (Logger2.isLoggable("Mqtt", Log.DEBUG)) {
            Logger2.debug("Mqtt", null, "state change: ${ModuleState.stateName(state)} -> ${ModuleState.stateName(newState)}")
        }
        state = newState

        // Listeners receive the newState value captured here, even if state changes again before
        // the posted task runs.
        AppContext.taskRunner().postTask(SupplierTask {
            for (l in listeners) {
                l.onStateChanged(newState)
            }
        })

    }


    private fun updateSubscription(topic: String, success: Boolean) {
        if (success) {
            // Only real changes are reported: a second successful subscribe to a known topic, or a
            // failure for a topic not in the list, gives no callback.
            if (subscribedTopics.contains(topic)) return
            subscribedTopics.add(topic)
            AppContext.taskRunner().postTask(SupplierTask {
                for (l in listeners) {
                    l.onModuleAvailable(topic, true)
                }
            })

        } else {
            if (!subscribedTopics.contains(topic)) return
            subscribedTopics.remove(topic)

            AppContext.taskRunner().postTask(SupplierTask {
                for (l in listeners) {
                    l.onModuleAvailable(topic, false)
                }
            })

        }
    }


}
