/*
 * Shows or hides a status view and colours it by connectivity. It is red when the network monitor
 * reports no connection, green when connected and the IM client's state is 5, and yellow
 * otherwise. init reads the stored "networkstatus_show" flag asynchronously, and the monitor and
 * IM listeners are attached only once that read returns. The flag lives in networkShow and is
 * changed by the network_status shell command registered in start; each real change is written
 * back to the store. updateVisibility is the only method that touches the view, and it does
 * nothing while no view is set.
 */
package app.device

import android.graphics.Color
import android.view.View
import app.dorsazo.client.HistoryStore
import app.core.NetworkMonitor
import app.im.ImClient
import app.im.MessageListener
import ashy.earl.common.task.BinaryTask
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand

class NetworkStatusPanel private constructor() : AppBase() {

    private var networkShow: Boolean = false
    private var view: View? = null

    private val storage: HistoryStore = HistoryStore.getInstance()
    private val config: NetworkMonitor = NetworkMonitor.getInstance()
    private val netManager: ImClient = ImClient.get()

    private val listener: MessageListener = object : MessageListener {
        override fun onNewMsg(from: String, msg: String) { }

        override fun onStateChanged(state: Int) {
            updateVisibility()
        }
    }

    fun setView(v: View?) {
        view = v
        updateVisibility()
    }

    private fun didReadStatus(v: String?, throwable: Throwable?) {
        // Only the exact stored string "1" enables the panel; any other value, including null,
        // leaves it hidden.
        networkShow = ("1" == v)
        updateVisibility()
        // Both listeners are attached here, after the flag is known, and each simply re-runs
        // updateVisibility.
        config.addListener { _, _, _ -> updateVisibility() }
        netManager.addListener(listener)
    }

    private fun setShown(isShow: Boolean) {
        // Returning early on an unchanged value skips a redundant store write and view refresh.
        if (networkShow == isShow) return
        networkShow = isShow
        storage.write(
            "networkstatus_show",
            if (networkShow) "1" else "0")
        updateVisibility()
    }

    private fun updateVisibility() {
        // Copies the field into a local so the null check holds for the rest of the method.
        val view = view ?: return
        if (!networkShow) {
            view.visibility = View.INVISIBLE
            return
        }
        view.visibility = View.VISIBLE
        if (config.isConnected) {
            val color = if (netManager.getState() == 5) Color.GREEN else Color.YELLOW
            view.setBackgroundColor(color)
        } else {
            view.setBackgroundColor(Color.RED)
        }
    }

    override fun init() {
        storage.read("networkstatus_show", BinaryTask(::didReadStatus, null, null))
    }

    override fun start() {
        initAfter(ScreenManager.getInstance())
        CommandRegistry.getInstance()
                .register(NetworkStatusCommand())
    }

    companion object {

        private val sInstance: NetworkStatusPanel by lazy { NetworkStatusPanel() }

        @JvmStatic
        fun getInstance(): NetworkStatusPanel {
            return sInstance
        }
    }

    private class NetworkStatusCommand : ShellCommand("network_status", "show network status in right-bottom", "network_status <show/hide>",
        "show: show network status in right-bottom",
        "hide: hide network status") {

        private val instance = NetworkStatusPanel.getInstance()

        override fun handleCmd(cmdReporter: CmdReporter, args: CmdArgs) {
            // With no argument, or with more than one, the command only reports the current flag.
            if (args.positionals.size != 1) {
                cmdReporter.sendLine("Current network status show: " + instance.networkShow)
                return
            }
            when (args.positionals[0]) {
                "show" -> {
                    // The old value is printed before setShown changes it, so the line reads for
                    // example "false -> true".
                    cmdReporter.sendLine("Changed network status show: " + instance.networkShow + " -> true")
                    instance.setShown(true)
                }
                "hide" -> {
                    cmdReporter.sendLine("Changed network status show: " + instance.networkShow + " -> false")
                    instance.setShown(false)
                }
                else -> {
                    cmdReporter.sendSuccess("unknown cmd: " + args.positionals[0])
                }
            }
        }
    }
}
