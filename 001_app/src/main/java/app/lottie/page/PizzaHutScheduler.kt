/*
 * Plays a matching section of the current play task whenever a control message carrying the notify
 * command checked in onNewMsg arrives. init registers an IM listener. Each matching message
 * re-scans the current task and compares the result with the remembered list, so an unchanged
 * result does nothing. A non-empty result goes to a private CachePlayer subclass together with the
 * player owner cache, and a null or empty result stops playback. start passes the screen, cache
 * and task managers to initAfter.
 */
package app.lottie.page

import android.util.Log
import app.cache2.CacheManager
import app.cache2.CacheManager2
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.cover2.Section
import ashy.earl.common.task.SupplierTask
import ashy.earl.player.PlayError
import ashy.earl.player.PlayItem
import ashy.earl.player_normal.items.CachePlayer
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import app.im.ImClient
import app.im.MessageListener
import ipc.aidl.PlayTaskManager

/*
* Plays the "HD_welposter_0003018" section when the server sends the "pizzaHut_notify_play_h5" command.
* */
class PizzaHutScheduler : AppBase() {

    private val messageClient: ImClient = ImClient.getInstance()

    private val playerCache: CacheManager = CacheManager2.getInstance().getOwnerCache("ds_player")

    private val scheduler: SectionScheduler = SectionScheduler()

    val player: CachePlayer
        get() = scheduler

    private val messageListener: MessageListener = object : MessageListener {
        override fun onNewMsg(from: String, msg: String) {
            // Server commands arrive as "[@ds_control@][[##json##:{...}]]" control messages.
            val json = ImClient.parseControlMsg(msg)
            // When parseControlMsg returns null, the safe call yields null, the comparison is
            // false, and the message is ignored.
            if ("pizzaHut_notify_play_h5" == json?.optString("cmd")) {
                if (Logger2.isLoggable("PizzaHutHelper", Log.DEBUG)) {
                    Logger2.debugThrowable("PizzaHutHelper", null, "ImClient.parseControlMsg cmd -> pizzaHut_notify_play_h5")
                }
                refreshSections()
            }
        }

        override fun onStateChanged(state: Int) {
        }
    }

    override fun init() {
        messageClient.addListener(messageListener)
        markInited()
    }

    private var sections: List<Section>? = null

    /**
     * Returns null when there is no current task or the task has no sections. Otherwise it returns
     * a list with at most one section: the loop breaks after adding the first section whose
     * tplName matches. The list is empty when nothing matches.
     */
    private fun findTargetSections(): List<Section>? {
        val task = PlayTaskManager.getInstance().currentTask ?: return null
        val allSections = task.sections ?: return null
        return ArrayList<Section>().also { sections ->
            for (section in allSections) {
                if (section.tplName == "HD_welposter_0003018") {
                    Logger2.warn("PizzaHutHelper", "getSections() ~ DataHelper -> section:$section")
                    sections.add(section)
                    break
                }
            }
        }
    }

    private fun refreshSections() {
        val found = findTargetSections()
        // List equality compares elements, so a fresh list holding an equal section skips
        // replaying. Two nulls also return early.
        if (found == sections)
            return

        sections = found
        if (sections.isNullOrEmpty()) {
            stopSection()
        } else {
            scheduler.playSections(
                sections,
                Int.MAX_VALUE,
                0, 2,
                0,
                playerCache, "PizzaHutH5-Scheduler",
            )
        }
    }

    private fun stopSection() {
        // Clearing the remembered list means that when the next command finds the same section,
        // the list compares unequal to null, and the section is played again.
        sections = null
        scheduler.stopPlayNow("PizzaHutH5-Scheduler")
    }

    companion object {

        /**
         * The single instance is created when the companion is initialized, and getInstance always
         * returns that same object.
         */
        private val sharedInstance: PizzaHutScheduler = PizzaHutScheduler()

        @JvmStatic
        fun getInstance() = sharedInstance
    }

    private inner class SectionScheduler : CachePlayer("PizzaHutH5-Scheduler") {

        override fun onItemStateChanged(item: PlayItem, state: Int, extra: Any?) {
            super.onItemStateChanged(item, state, extra)
            // State 7 with error type 300 asks for the item to be closed
            if (state == PlayItem.ERROR) {
                if (extra != null) {
                    // In the ERROR state, a non-null extra is cast to PlayError without a type
                    // check.
                    val realError = (extra as PlayError).type
                    if (realError == PlayError.TYPE_NEED_CLOSE) {
                        if (Logger2.isLoggable("PizzaHutHelper", Log.ERROR)) {
                            Logger2.errorThrowable("PizzaHutHelper", null, "onItemStateChanged ~ TYPE_NEED_CLOSE ")
                        }
                        // stopSection runs later as a posted task rather than inside this
                        // callback, and it clears the remembered sections.
                        AppContext.getTaskExecutor().postTask(SupplierTask {
                            stopSection()
                        })
                    }
                }
            }
        }

    }

    override fun start() {
        initAfter(
            ScreenManager.getInstance(),
            CacheManager2.getInstance(),
            PlayTaskManager.getInstance()
        )
    }
}
