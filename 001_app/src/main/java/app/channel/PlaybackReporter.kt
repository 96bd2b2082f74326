/*
 * Reports the item that is playing on an attached ItemPlayer to ReportManager, as a section id, a
 * section type and a play-type label. A listener on the player picks one trigger per item kind and
 * hands the ScheduleInfo to reportItem, which classifies the item by its class, its scheduler and
 * its data before calling setPlayingState(true, ...). attachPlayer moves the listener from any
 * earlier player to the new one and reports what is already playing. clearReport sends a
 * not-playing state with zeroed fields, and one lazily created instance is shared through
 * getInstance.
 */
package app.channel

import app.cover2.Section
import app.page.PageImageItem
import app.page.PageVideoItem
import app.report.ReportManager
import ashy.earl.torralix_page.core.TorralixPageScheduler
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlayItem
import ashy.earl.player.ScheduleInfo
import dorsazo.defaultplay.DefaultPlayItem
import torralix.content.TorralixContents
import rensavel.TorralixItem

class PlaybackReporter {
    private var player: ItemPlayer? = null

    private val listener = object : ItemPlayer.ListenerAdapter() {
        override fun onItemState(info: ScheduleInfo, state: Int, oldState: Any?) {
            // Torralix items are reported only through extra 21, and other items only when
            // STARTED, so each item has a single reporting path.
            if (state == PlayItem.STARTED && info.item !is TorralixItem) {
                reportItem(info)
            }
        }

        override fun onItemExtra(item: ScheduleInfo, extra: Int, data: Any?) {
            if (item.item is TorralixItem && extra == 21) {
                reportItem(item)
            }
        }
    }

    /**
     * The branches are tried in order and the first match wins: DefaultPlayItem, then any item
     * under TorralixPageScheduler, then Section data, then TorralixItem. Anything else is reported
     * as "default" with id 0 and an empty type. Example: a PageVideoItem under
     * TorralixPageScheduler whose data is not a Section gives "page-video".
     */
    private fun reportItem(info: ScheduleInfo) {
        val item = info.item
        val schedule = info.schedule
        val data = item.data

        var playType = "default"
        var sectionType = ""
        var sectionId = 0L
        // Because this branch is checked first, a DefaultPlayItem keeps id 0 and an empty type
        // even when its data is a Section.
        if(item is DefaultPlayItem) {
            playType = "default"
        } else if (schedule is TorralixPageScheduler) {
            if (data is Section) {
                // Only WebVideoAttr gives a distinct label; WebAttr and any other attrs both give
                // "page-template".
                playType = if (data.playAttrs is Section.WebVideoAttr) {
                    "page-video-template"
                } else if (data.playAttrs is Section.WebAttr) {
                    "page-template"
                } else {
                    "page-template"
                }
                sectionId = data.sectionId
                sectionType = data.sectionType
            } else {
                playType = when (item) {
                    is PageImageItem -> "page-image"
                    is PageVideoItem -> "page-video"
                    else -> "page-unknow"
                }
                // Page items without TorralixContent data keep id 0 and an empty type.
                if (data is TorralixContents.TorralixContent) {
                    sectionId = data.sectionId
                    sectionType = data.sectionType
                }
            }
        } else if (data is Section) {
            sectionId = data.sectionId
            sectionType = data.sectionType
            playType = if (data.playAttrs is Section.WebVideoAttr) {
                "video-template"
            } else if (data.playAttrs is Section.WebAttr) {
                "template"
            } else {
                "template"
            }
        } else if (item is TorralixItem) {
            // These are exact string matches, so any other mediaType value falls through to plain
            // "torralix".
            playType = when {
                item.mediaType == "video" -> "torralix-video"
                item.mediaType == "image" -> "torralix-image"
                else -> "torralix"
            }
        }
        
        ReportManager.getInstance().setPlayingState(true, sectionId, sectionType, playType)
    }

    fun attachPlayer(player: ItemPlayer) {
        // The listener is removed from the previous player first, so that player can no longer
        // trigger reports after the switch.
        this.player?.let { it.removeListener(listener) }
        this.player = player
        player.addListener(listener)
        // report the item that is already playing
        player.playingItem?.let { reportItem(it) }
    }

    fun clearReport() {
        // This sends a not-playing state with id 0 and empty strings, the same shape that
        // reportItem uses for a playing item.
        ReportManager.getInstance().setPlayingState(false, 0, "", "")
    }

    companion object {
        private val sInstance: PlaybackReporter by lazy { PlaybackReporter() }

        @JvmStatic
        fun getInstance(): PlaybackReporter = sInstance
    }
}
