/*
 * Runs an on/off demo mode in which two web servers listen on configurable ports, serving
 * "/sdcard/ark" and "/sdcard/ark_second". Each server hands what it receives to its own
 * ArkScheduler on the main executor. Whether the mode is on is stored in HistoryStore under
 * "arkdemo_enable_by" as the id of whoever enabled it, with an empty value meaning off. init reads
 * that value back, and the "ark" shell command switches the mode at runtime; both go through
 * applyEnable.
 */
package app.ark

import app.cache2.CacheManager2
import app.dorsazo.client.HistoryStore
import app.web.WebServer
import ashy.earl.common.task.BinaryTask
import ashy.earl.common.task.UnaryTask
import ashy.earl.player.PlayScheduler
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import com.dorsazo.shell.CommandRegistry
import com.dorsazo.shell.ShellCommand
import com.dorsazo.player.base.app.AppContext

class ArkDemoController private constructor() : AppBase() {
    private var mainServer: WebServer? = null
    private var secondServer: WebServer? = null
    /**
     * Tracks whether the servers were started: true only between an enabling and a disabling
     * applyEnable call.
     */
    private var enabled = false
    private val player = ArkScheduler()
    private val secondPlayer = ArkScheduler()
    private val prefs = HistoryStore.getInstance()

    override fun init() {
        CommandRegistry.getInstance().register(ArkDemoCommand())

        // A non-empty stored id means the mode was on when the value was last written, so reading
        // it back restores the servers.
        prefs.read("arkdemo_enable_by", BinaryTask(::didReadEnable, null, null))
    }

    private fun didReadEnable(enabledBy: String?, e: Throwable?) {
        // A read error is ignored, and a null value counts as empty. That leads to
        // applyEnable(false, ""), which returns at once because enabled starts false.
        applyEnable(!enabledBy.isNullOrEmpty(), enabledBy ?: "")
    }

    private fun applyEnable(enable: Boolean, by: String) {
        // Repeating the current state does nothing, so a second "ark enable" neither starts
        // another pair of servers nor overwrites the stored id.
        if (enabled == enable) {
            return
        }
        enabled = enable
        // Disabling stores an empty string so the next didReadEnable keeps the mode off; enabling
        // stores the caller id.
        prefs.write("arkdemo_enable_by", if (!enable) "" else by)

        if (enabled) {
            mainServer = WebServer().also {
                // The port comes from the system property "ark.demo.port" and falls back to 12345.
                // Each received value is posted to the main executor before player.playMockList
                // sees it.
                it.start("/sdcard/ark", Integer.getInteger("ark.demo.port", 12345)) { t ->
                    AppContext.mainExecutor().postTask(UnaryTask(player::playMockList, t))
                }
            }
            secondServer = WebServer().also {
                it.start("/sdcard/ark_second", Integer.getInteger("ark.demo.second_port", 12346)) { t ->
                    AppContext.mainExecutor().postTask(UnaryTask(secondPlayer::playMockList, t))
                }
            }
        } else {
            // The servers are stopped and dropped, so the next enable builds fresh instances
            // rather than restarting old ones.
            mainServer?.stop()
            secondServer?.stop()
            mainServer = null
            secondServer = null
        }
    }


    fun getPlayer(): PlayScheduler {
        return player
    }

    override fun start() {
        initAfter(ScreenManager.getInstance(), CacheManager2.getInstance())
    }

    private class ArkDemoCommand : ShellCommand("ark", "ark demo switcher",
        "Use this cmd to enable/disable ark demo, which listener port 12345 for main display, 12346 for second display",
        "ark <enable/disable>"
    ) {
        private val controller = ArkDemoController.getInstance()

        override fun handleCmd(context: ShellCommand.CmdReporter, params: ShellCommand.CmdArgs) {
            // Anything other than exactly one positional argument prints the help text and changes
            // nothing.
            if (params.positionals.size != 1) {
                postHelp(context)
                return
            }
            val switcher = params.positionals[0]

            // Only the word "enable" turns the mode on; any other word, such as "ark foo", turns
            // it off. The console id is recorded as the enabler.
            controller.applyEnable("enable" == switcher, context.consoleId)
        }
    }

    companion object {
        private var instance: ArkDemoController? = null

        @JvmStatic
        fun getInstance(): ArkDemoController {
            // The fast path skips the lock; the re-check inside synchronized lets only the first
            // caller create the instance.
            if (instance != null) {
                return instance!!
            }
            synchronized(ArkDemoController::class.java) {
                if (instance == null) {
                    instance = ArkDemoController()
                }
            }
            return instance!!
        }
    }
}
