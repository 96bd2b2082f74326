/*
 * Runs one item on the player scheduler from a URL, as a plain web section or, when a local video
 * path is given, as a web section that also carries that video with its watermark size and
 * margins. playUrl builds the Section and SectionItem and passes them to newSchedule. The player
 * reports item states back through onItemStateChanged, which stores them as short text for
 * getState to read. The text lives in the companion and is read and written under the instance
 * lock.
 */
package dorsazo.defaultplay

import app.cover2.Section
import app.cover2.Section.VideoInfo
import app.cover2.Section.WebAttr
import app.cover2.Section.WebVideoAttr
import ashy.earl.player.PlayItem
import ashy.earl.player.PlayScheduler
import ashy.earl.player.ScheduleInfo
import ashy.earl.player_normal.items.SectionItem

class QaScheduler private constructor() : PlayScheduler("QaScheduler") {
    override fun dumpPlayList(saveTo: StringBuilder, pre: String) {
    }

    override fun onStart() = Unit
    override fun onStop() = Unit
    override fun onOkPlayChanged(ok: Boolean, scheduleInfo: ScheduleInfo?) = Unit

    /**
     * Only these four states change the text. Any other state leaves the previous text in place,
     * so getState returns the last of these states reached, or "stop" before any of them.
     */
    override fun onItemStateChanged(item: PlayItem, newState: Int, extras: Any?) {
        when (newState) {
            PlayItem.STARTED -> setState("start")
            PlayItem.PREPARING -> setState("preparing")
            PlayItem.PREPARED -> setState("prepared")
            PlayItem.ERROR -> setState("error")
            else -> Unit
        }
    }

    @Synchronized
    private fun setState(s: String) {
        state = s
    }

    @Synchronized
    fun getState(): String = state

    fun playUrl(
        url: String,
        contentHeight: Int,
        contentWidth: Int,
        videoPath: String?,
        watermarkHeight: Int,
        watermarkWidth: Int,
        watermarkMarginBottom: Int,
        watermarkMarginRight: Int,
    ) {
        var videoInfo: VideoInfo? = null
        var sectionWeb: WebAttr
        var type: Int
        //尝试播放视频
        if (!videoPath.isNullOrEmpty()) {
            type = 2
            videoInfo = VideoInfo(
                watermarkHeight,
                watermarkWidth,
                watermarkMarginBottom,
                watermarkMarginRight,
                "file://$videoPath",
                null,
                true,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null
            )
            sectionWeb = WebVideoAttr(0L, 0L, url, null, null,
                contentHeight, contentWidth, 0,
                null, videoInfo
            )
        } else {
            type = 1
            sectionWeb =
                WebAttr(0L, 0L, url, null, null,
                    contentHeight, contentWidth, 0,
                    null
                );
        }
        // Every schedule gets the same fixed "qa" names and zero ids and times, so sections differ
        // only in type and content.
        val section = Section(
            type,
            sectionWeb,
            0L,
            "qa",
            "qa",
            0L,
            "qa",
            0L,
            null,
            null,
            100f,
            0,
            null,
            0,
            0,
            null,
            false,
            0,
            0L,
            null,
            null,
            null
        )
        val sectionItem = SectionItem(section, null, false, 0L)
        // Start right now (2), stop never (3).
        newSchedule(sectionItem).setPreparingState(2).setPreparedState(3).setAction("play");
    }

    companion object {
        private var state = "stop"

        /**
         * Kotlin's default lazy is synchronized, so the first read of instance from any thread
         * creates the single scheduler.
         */
        private val instanceLazy: Lazy<QaScheduler> = lazy { create() }
        private fun create(): QaScheduler {
            return QaScheduler()
        }

        @JvmStatic
        val instance: QaScheduler
            get() = instanceLazy.value
    }

}
