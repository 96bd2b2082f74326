/*
 * Plays the current task's POS menu section through an embedded CachePlayer and keeps it in step
 * with that task. A play-task change and a task-loader info change both run updateSections.
 * updateSections finds the menu section and returns early if the result equals the last one.
 * Otherwise it starts or stops playback and reports the status on mini screens.
 */
package app.demo

import android.widget.FrameLayout
import app.cache2.CacheManager
import app.cache2.CacheManager2
import app.core.Logger2
import app.cover2.PlaySection
import app.cover2.Section
import app.recommend.RecommendController
import app.interactive.InteractiveShowSession
import ashy.earl.player.PlayItem
import ashy.earl.player_normal.items.CachePlayer
import ashy.earl.player_normal.items.SectionItem
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import ipc.aidl.PlayTaskManager

/**
 * POS点单数据显示播放
 */
class PosMenuManager private constructor() : AppBase() {

    companion object {
        private val TAG = "ExampleBrandManager"

        @JvmStatic
        val sharedInstance = PosMenuManager()

        /**
         * A section counts as the POS menu only when its template info holds this key with
         * posMenuName as the value.
         */
        private val windowTypeKey = "PosMenuFloatWindowType"
        private val posMenuName = "AlrilixPosMenu"
    }

    private val dataSource: CacheManager = CacheManager2.getInstance().getOwnerCache("ds_player")
    private val player = PlayTaskManager.getInstance()
    private var sections: List<Section>? = null
    private val dataListener = object : PlayTaskManager.PlayTaskListener {
        override fun onPlayTaskChanged(task: PlaySection?) {
            updateSections()
        }
    }

    private fun registerListener() {
        player.getTaskLoader().addInfoListener { _, _ ->
            updateSections()
        }
    }

    /**
     * Returns null when there is no current task or it has no sections. Otherwise it returns a
     * list with at most one section, which is empty when no template info matches. Sections whose
     * info is null are skipped.
     */
    private fun findMenuSections(): List<Section>? {
        val task = PlayTaskManager.getInstance().getCurrentTask()
        if (task?.sections == null) {
            return null
        }
        val valList = ArrayList<Section>()
        for (section in task.sections!!) {
            val dataHelper = player.getTaskLoader().getInfo(section.tplName)
            Logger2.warn(TAG, "getSections() ~ DataHelper -> Info:"+dataHelper)
            if (dataHelper == null) {
                continue
            }
            val num = dataHelper.optString(windowTypeKey, "")
            if (num.length <= 0 || posMenuName != num) {
                continue
            }
            valList.add(section)
            // Only the first matching section is kept.
            break
        }
        return valList
    }

    private fun notifyStatus(success: Boolean, message: String) {
        // Status is reported only in mini-screen mode; elsewhere it is dropped.
        if (!InteractiveShowSession.getInstance().isMiniScreen()) return
        if (success) {
            InteractiveShowSession.getInstance().notifySuccess(273, message)
        } else {
            InteractiveShowSession.getInstance().notifyError(273, message)
        }
    }

    private fun updateSections() {
        val newSections = findMenuSections()
        // Lists are compared by List equality, so a repeated notification that yields the same
        // sections does not restart playback. A change from null to an empty list still passes and
        // stops again.
        if (newSections==sections) {
            return
        }
        this.sections = newSections
        if (newSections!=null && newSections.size!=0) {
            notifyStatus(true, "示例品牌交互模板已投放并播放正常,如果不显示交互浮窗，请检查与局域网内示例品牌POS数据通信服务是否正常")
            // The sections field was just set to newSections, so the scheduler gets the freshly
            // found list.
            scheduler.playSections(
                sections, Int.MAX_VALUE, 0, 2, 0L, dataSource, "AlrilixPos-Pay-Scheduler"
            )
            return
        }
        notifyStatus(false, "示例品牌交互模板未投放或需要重新下发,请给此屏幕重新下发交互浮窗模板")
        Logger2.warn(TAG, "startSection ~ getSections is null")
        stopSection()
    }

    /**
     * Gives the scheduler null sections under the same name used for playing.
     */
    private fun stopSection() {
        scheduler.playSections(null, dataSource, "AlrilixPos-Pay-Scheduler")
    }

    /**
     * Each section the scheduler plays is wrapped in a PosMenuPlayItem that is embedded and
     * transparent, so it sits over other content.
     */
    val scheduler = object : CachePlayer("AlrilixPos-Pay-Scheduler") {
        override fun buildPlayItem(section: Section, time: Long): PlayItem {
            return PosMenuPlayItem(section, dataSource).apply {
                setTransparentBackground()
                setEmbedded()
            }
        }
    }

    /**
     * The listeners are added before the first direct update, so the direct call covers a task
     * that was already loaded.
     */
    override fun init() {
        player.addListener(dataListener)
        registerListener()
        updateSections()
        markInited()
    }

    //POS菜单模板的播放类，准备时隐藏视图，开始播放后再显示
    private class PosMenuPlayItem(section: Section, dataSource: CacheManager) : SectionItem(section, dataSource, false, 0L) {

        init {
            setTransparentBackground()
        }

        override fun doPrepare(container: FrameLayout) {
            super.doPrepare(container)
            view2.setAlpha(0.0f)
        }

        override fun onResume() {
            super.onResume()
        }

        override fun doStart() {
            // Each start plays the menu's video from its beginning.
            videoController?.setStartPosition(0L)
            super.doStart()
            // Opacity is restored only after super.doStart returns.
            view2.setAlpha(1.0f)
        }
    }

    /**
     * Passes initAfter four shared managers, including the PlayTaskManager and CacheManager2
     * instances that this class's fields already use.
     */
    override fun start() {
        initAfter(ScreenManager.getInstance(),CacheManager2.getInstance(),PlayTaskManager.getInstance(),RecommendController.getInstance())
    }
}
