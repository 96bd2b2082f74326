/*
 * Keeps one MQTT client built from a persisted config of pos, server, user and pass, and exposes
 * it through a shell command. On start, init loads the saved config asynchronously, and didInit
 * then registers the command and calls applyConfig. applyConfig is the one place that creates,
 * replaces or tears down the client and its MqttStateHandler registration with DataSourceManager.
 * Incoming messages pass through clientCallback, are prepended to a short in-memory history and go
 * to the single MessageListener. The shell command's enable and disable actions also use
 * applyConfig, which saves the config unless it is the initial load.
 */
package app.mqtt3

import com.dorsazo.player.base.app.AppContext
import app.data.DataSourceManager
import app.im.ImClient
import app.dorsazo.client.HistoryStore
import ashy.earl.common.task.BinaryTask
import com.dorsazo.module.shell.CmdInfo
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale

class MqttManager private constructor() : AppBase() {

    private var client: MqttClient? = null
    /**
     * Non-null only while a complete config has a client, and registered with DataSourceManager
     * for that time.
     */
    private var clientRegistration: MqttStateHandler? = null
    private var listener: MessageListener? = null
    private val configStore = HistoryStore.create()
    /**
     * Newest first, because clientCallback uses addFirst; printHistory relies on this order.
     */
    private val messages = LinkedList<MsgRecord>()
    /**
     * Starts as the shared default, so the first applyConfig with an equal loaded config returns
     * early and starts nothing.
     */
    private var config: MqttConfig = MqttConfig.getDefault()

    @Serializable
    @SerialName("ashy.earl.data.MqttManager.MqttConfig")
    data class MqttConfig(
        val pos: String = "",
        val server: String = "",
        val user: String = "",
        val pass: String = ""
    ) {
        companion object {
            private val defaultConfig = MqttConfig("", "", "", "")
            fun getDefault() = defaultConfig
        }

        // A config counts as enabled only when all four fields are non-empty; disable and
        // applyConfig both decide on this alone.
        fun isComplete() : Boolean = pos.isNotEmpty() && server.isNotEmpty() && user.isNotEmpty() && pass.isNotEmpty()
    }

    private class MqttCommand(private val mHost: MqttManager) : ShellCommand(INFO, AppContext.mainExecutor()) {
        companion object {
            private val INFO = CmdInfo("mqtt", "Show mqtt info", *arrayOf(
                "mqtt <enable/disable>",
                "enable <pos> <server> <user> <pass>"
            ))

            /**
             * Calendar months are zero-based, hence the +1, so month 0 prints as 01; the shared
             * calendar is overwritten on each call.
             */
            fun formatTime(calendar: Calendar, time: Long) : String {
                calendar.timeInMillis = time
                return String.format(
                    Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)
                )
            }
        }

        private val mCalendar = Calendar.getInstance()

        private fun printStatus(reporter: CmdReporter) {
            val msgBuilder = StringBuilder()
            val client = mHost.client
            if (client == null) {
                reporter.sendSuccess("mqtt disabled, config: ${mHost.config}")
                return
            }
            val topics = client.subscribedTopics
            msgBuilder.append("Mqtt status: ")
                .append(ImClient.stateName(client.state))
                .append("\n")
                .append("loginInfo: {")
                .append(client.serverAddr).append("/")
                .append(client.user).append("/")
                .append(client.password).append("}\n")
                .append("subscribe topics(").append(topics.size).append("):\n")
            topics.forEach {
                msgBuilder.append(" -").append(it).append("\n")
            }
            reporter.sendLine(msgBuilder.toString())
        }

        private fun printHistory(args: CmdArgs, reporter: CmdReporter) {
            // A missing, zero or negative -c all fall back to 5.
            var count = args.getIntOption("-c", 5)
            if (count <= 0) count = 5
            val msgBuilder = StringBuilder()
            msgBuilder.append("last ").append(count).append(" mqtt messages:\n")
            synchronized(mHost) {
                for (record in mHost.messages) {
                    // The count is decremented before the check, so with -c 3 exactly three
                    // records print, or fewer if the history is shorter.
                    count--
                    msgBuilder.append(formatTime(mCalendar, record.time)).append(" - ")
                        .append(record.topic).append(" - ")
                        .append(record.msg).append('\n')
                    if (count <= 0) {
                        break
                    }
                }
            }
            reporter.sendLine(msgBuilder.toString())
        }

        private fun disable(reporter: CmdReporter) {
            // An incomplete config already means no client, so there is nothing to disconnect.
            if (!mHost.config.isComplete()) {
                reporter.sendLine("Already disabled")
                return
            }
            // Passing the incomplete default makes applyConfig disconnect the client, drop the
            // registration and save the cleared config.
            mHost.applyConfig(MqttConfig.getDefault(), false)
            printStatus(reporter)
        }

        private fun enable(params: CmdArgs, reporter: CmdReporter) {
            // positionals[0] is the word enable itself, so four values plus that word make five.
            if (params.positionals.size != 5) {
                postHelp(reporter)
                return
            }
            val newConfig = MqttConfig(
                params.positionals[1],
                params.positionals[2],
                params.positionals[3],
                params.positionals[4]
            )
            // applyConfig would also return early on an equal config; checking here lets the user
            // be told why nothing changed.
            if (newConfig == mHost.config) {
                reporter.sendLine("Already start with same config: $newConfig")
                return
            }
            mHost.applyConfig(newConfig, false)
            printStatus(reporter)
        }

        override fun handleCmd(context: CmdReporter, params: CmdArgs) {
            if (params.positionals.isEmpty()) {
                printStatus(context)
                return
            }
            when(params.positionals[0]) {
                "history" -> printHistory(params, context)
                "enable" -> enable(params, context)
                "disable" -> disable(context)
                else -> {
                    context.sendSuccess("Unknown cmd: ${params.positionals[0]}")
                }
            }
        }
    }

    interface MessageListener {
        fun onNewMsg(topic: String?, msg: String?)
    }

    private data class MsgRecord(
        val topic: String,
        val msg: String,
        val time: Long = System.currentTimeMillis()
    )

    companion object {
        private val sInstance by lazy { MqttManager() }

        @JvmStatic
        fun get(): MqttManager = sInstance

        @JvmStatic
        fun getInstance(): MqttManager = sInstance
    }

    private val clientCallback = object : ModuleListener {
        override fun onStateChanged(state: Int) {
        }

        override fun onModuleAvailable(topic: String, available: Boolean) {
        }

        override fun onNewMsg(from: String, msg: String) {
            // Example: after the 30th add the size reaches 30 and the oldest is removed, so at
            // most 29 records stay.
            messages.addFirst(MsgRecord(from, msg))
            // Keep only the most recent messages
            if (messages.size >= 30) {
                messages.removeLast()
            }
            notifyListener(from, msg)
        }
    }

    private fun notifyListener(topic: String, msg: String) {
        listener?.onNewMsg(topic, msg)
    }

    /**
     * Idempotent in both directions: enabling with a registration present, or disabling with none,
     * does nothing.
     */
    private fun updateRegistration(enable: Boolean) {
        val registration = clientRegistration
        if (enable && registration == null) {
            // The handler captures the client at creation; a later call with a registration
            // present does not replace it (applyConfig updates its config).
            val newRegistration = MqttStateHandler(client!!, config)
            clientRegistration = newRegistration
            DataSourceManager.getInstance().register(newRegistration)
        } else if (!enable && registration != null) {
            DataSourceManager.getInstance().unregister(registration)
            clientRegistration = null
        }
    }

    private fun applyConfig(newConfig: MqttConfig, isInit: Boolean) {
        // Returning here also skips saving, so re-applying the same config never writes the store.
        if (config == newConfig) {
            return
        }
        config = newConfig
        if (!isInit) {
            // Saving is skipped on the initial load because that config has just come from the
            // same key.
            configStore.save("mqtt_config", configStore.createSerializer(MqttConfig.serializer()), newConfig, null)
        }
        val mClient = client
        if (newConfig.isComplete()) {
            // A change to pos alone keeps the connected client; only the handler's config is
            // updated below.
            if (mClient != null && (mClient.serverAddr != newConfig.server
                    || mClient.user != newConfig.user
                    || mClient.password != newConfig.pass)) {
                mClient.removeListener(clientCallback)
                mClient.disconnect()
                client = null
                // The old registration captured the old client, so it must go before a new one can
                // be created for the new client.
                updateRegistration(false)
            }
            // Null either because none existed or because the block above just tore a mismatched
            // one down.
            if (client == null) {
                val newClient = MqttClient(
                    newConfig.server,
                    newConfig.user,
                    newConfig.pass
                )
                newClient.addListener(clientCallback)
                newClient.connect()
                client = newClient
            }
            updateRegistration(true)
            // Keeps the handler's config current even when the registration was reused from an
            // earlier call.
            clientRegistration?.config = newConfig
        } else {
            if (mClient != null) {
                mClient.removeListener(clientCallback)
                mClient.disconnect()
                client = null
            }
            updateRegistration(false)
        }
    }

    /**
     * The error argument is not read; a null loaded config becomes the incomplete default, so no
     * client is started.
     */
    private fun didInit(loaded: MqttConfig?, e: Throwable?) {
        CommandRegistry.get().register(MqttCommand(this))
        applyConfig(loaded ?: MqttConfig.getDefault(), true)
    }

    override fun init() {
        // Loading is asynchronous; the command is registered and the config applied only in
        // didInit, after the load finishes.
        configStore.load("mqtt_config",
            configStore.createSerializer(MqttConfig.serializer()),
            BinaryTask(this::didInit, null, null))
    }

    fun publish(topic: String, message: String) {
        // Does nothing while MQTT is disabled, because client is then null.
        client?.publish(topic, message)
    }

    fun setListener(listener: MessageListener) {
        // Only one listener is held; a later call replaces the earlier one.
        this.listener = listener
    }

    override fun start() {
        init()
    }
}
