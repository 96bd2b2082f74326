/*
 * Loops over resource keys copied from an attached PlayList, picking the next playable one and
 * handing it to the player as the preparing schedule. updatePlay makes every decision and is rerun
 * on start, on ok-to-play, on IM client state changes, when the PlayList reports a scheduled item,
 * on item errors and on setPlayIndex. cursor holds the next index to try, and each ScheduleInfo's
 * playIndex ties it to its section. Nothing plays until attachScheduler has run; stopPlay detaches
 * the PlayList, empties the sections and stops both items now.
 */
package ashy.earl.player

import android.util.Log
import app.cache2.CacheManager2
import app.core.Logger2
import app.core.StringUtils
import app.im.ImClient
import app.im.MessageListener
import app.resource.ResourceKey

/**
 * Plays the sections of the attached [PlayList] one after another in a loop.
 */
class SyncScheduler : PlayScheduler("SyncScheduler"), PlayList.PlayListListener {
    /**
     * Gives the sections, the playable check and the built items; null before attachScheduler and
     * after stopPlay.
     */
    private var cacheScheduler: PlayList? = null

    private val sections = ArrayList<ResourceKey>()

    private val imClient = ImClient.getInstance()
    private val imListener = object : MessageListener {
        override fun onNewMsg(from: String, msg: String) {}

        override fun onStateChanged(state: Int) {
            updatePlay("im-state-changed", false)
        }
    }

    /**
     * Last index passed to [setPlayIndex].
     */
    private var requestedIndex = -1

    /**
     * Next index to play.
     */
    private var cursor = -1

    /**
     * Steps one forward, wrapping to 0 past the end: with 3 sections, 2 becomes 0.
     */
    private fun advanceCursor() {
        val size = sections.size
        ++cursor

        if (cursor >= size) {
            cursor = 0
        }
    }

    override fun onPlayableChanged(scheduler: PlayScheduler, playable: Boolean) {
    }

    /**
     * An empty list stops both items; while not ok to play or with no PlayList nothing happens.
     * The playing item is kept unless force is set, its index is -1, its resource is no longer
     * playable or it has errored. The search starts at cursor, or with no cursor just past the
     * playing index, and takes the first playable section, going round the list once; if none is
     * playable, play stops now.
     */
    private fun updatePlay(reason: String, force: Boolean) {
        if (sections.isEmpty()) {
            notifyStopPlayNow(reason)
            return
        }

        if (!isOkToPlay) {
            // not ok to play now, ignored.
            return
        }

        val scheduler = cacheScheduler
        if (scheduler == null) {
            // not init attach cache scheduler
            return
        }

        val size = sections.size

        var nextKey: ResourceKey? = null
        var nextIndex = -1
        var nextType = 1

        val playingInfo = playingInfo
        val preparingInfo = preparingInfo

        // force play now!
        var dropPlaying = force

        var playedIndex = -1
        if (playingInfo != null) {
            playedIndex = playingInfo.playIndex
            if (playedIndex == -1) {
                dropPlaying = true
            } else {
                val playingRes = playingInfo.item.data as ResourceKey

                // playIndex may exceed the list size, hence the modulo; if the section key differs
                // from the playing item's key, the list and the index disagree and this throws.
                val oldRes = sections[playedIndex % size]
                if (!StringUtils.isEqual(oldRes.first, playingRes.first)) {
                    throw RuntimeException("Playing index changed unexpected! ")
                }

                if (!force && scheduler.checkPlayable(playingRes) && playingInfo.item.state != PlayItem.ERROR) {
                    dropPlaying = false
                } else {
                    dropPlaying = true
                }
            }
        }

        // With 4 sections, no cursor and playing index 3, the search starts at (3+1+4)%4 = 0.
        val startIndex = if (cursor == -1) {
            if (playedIndex == -1) 0 else ((playedIndex + 1) + size) % size
        } else {
            cursor
        }

        for (i in 0 until size) {
            val index = (startIndex + i + size) % size
            val key = sections[index]
            if (scheduler.checkPlayable(key)) {
                nextKey = key
                nextIndex = index
                break
            }
        }

        if (nextKey == null) {
            notifyStopPlayNow(reason)
            return
        }

        // A preparing item is kept only if it is still playable, matches the chosen key and has
        // not errored.
        var needPrepareNext = false
        if (preparingInfo != null) {
            val preparingRes = preparingInfo.item.data as ResourceKey
            if (!scheduler.checkPlayable(preparingRes) || !StringUtils.isEqual(preparingRes.first, nextKey.first)
                    || preparingInfo.item.state == PlayItem.ERROR) {
                needPrepareNext = true
            }
        } else {
            needPrepareNext = true
        }

        // nothing worth keeping on screen: the next item takes over
        if (dropPlaying || playingInfo == null || force) {
            // nextType stays 1 when the playing item is kept and becomes 2 here; cursor moves past
            // the chosen index, so index 4 of 5 gives 0.
            cursor = (nextIndex + 1) % size
            nextType = 2
        }

        if (!needPrepareNext && !force) {
            // A kept preparing item with the wanted start type needs nothing; otherwise only its
            // start type changes. force always builds a new item.
            if (preparingInfo!!.startType == nextType) {
                // not need change!
                return
            }

            preparingInfo.startType = nextType
            notifyScheduleInfoChanged(reason)
        } else {
            // New schedule with stop type 3, the PlayList as payload and the section index;
            // notifyPreparing installs it and asks the player.
            val item = cacheScheduler!!.buildPlayItem(nextKey, 0)
            newSchedule(item!!)
                    .setState(nextType)
                    .setStopType(3)
                    .setExtra(cacheScheduler)
                    .setIndex(nextIndex)
                    .notifyPreparing(reason)
        }
    }

    override fun onItemScheduled(scheduler: PlayList, cacheState: CacheManager2.ResourceSetLoad, index: Int) {
        updatePlay("playing-cache-changed", false)
    }

    override fun onPlayListEnded(scheduler: PlayList) {
    }

    /**
     * If the playing item failed while its index equals cursor, or otherwise the preparing
     * schedule sits at cursor, the cursor steps on so the next search does not begin there;
     * updatePlay then reruns and the PlayList is told too.
     */
    override fun onItemStateChanged(item: PlayItem, state: Int, extra: Any?) {
        // only item errors are handled
        if (state != PlayItem.ERROR) {
            return
        }

        val playingInfo = playingInfo
        val preparingInfo = preparingInfo

        if (playingInfo != null && item === playingInfo.item) {
            if (playingInfo != null && playingInfo.playIndex == cursor) {
                advanceCursor()
            }
        } else if (preparingInfo != null && preparingInfo.playIndex == cursor) {
            advanceCursor()
        }

        if (playingInfo != null && playingInfo.item === item) {
            updatePlay("playing-error", false)
        }

        if (preparingInfo != null && preparingInfo.item === item) {
            updatePlay("next-error", false)
        }

        cacheScheduler?.onItemStateChanged(item, state, extra)
    }

    /**
     * Marks are chosen by identity between the item's data and the section key.
     */
    override fun dumpPlayList(saveTo: StringBuilder, pre: String) {
        if (sections.isEmpty()) {
            saveTo.append(pre).append("No sections").append('\n')
            return
        }

        val scheduler = cacheScheduler ?: return

        val playingInfo = playingInfo
        val preparingInfo = preparingInfo
        val playIndex = cursor

        for ((i, section) in sections.withIndex()) {
            saveTo.append(pre)
            when {
                playingInfo != null && playingInfo.item.data === section -> saveTo.append("[+]")
                preparingInfo != null && preparingInfo.item.data === section -> saveTo.append("[-]")
                playIndex == i -> saveTo.append("[#]")
                else -> saveTo.append("[ ]")
            }
            saveTo.append(scheduler.dumpItemInfo(section, null))
            saveTo.append('\n')
        }
    }

    /**
     * Losing ok-to-play runs a full stopPlay, which also detaches the PlayList, so regaining it
     * plays nothing until attachScheduler runs again.
     */
    override fun onOkPlayChanged(playable: Boolean, info: ScheduleInfo?) {
        if (playable) {
            updatePlay("okPlay", false)
        } else {
            stopPlay("ok-play-false")
        }
    }

    override fun onStart() {
        imClient.addListener(imListener)
        updatePlay("onStart", false)
    }

    override fun onStop() {
        imClient.removeListener(imListener)
    }

    /**
     * Returns the live list, not a copy, so changes through it reach updatePlay.
     */
    fun getSections(): ArrayList<ResourceKey> {
        return sections
    }

    /**
     * The index is wrapped into range, e.g. 7 with 5 sections gives 2, and force makes updatePlay
     * build a fresh preparing schedule with start type 2 from the first playable section found
     * there.
     */
    fun setPlayIndex(index: Int) {
        requestedIndex = index

        if (sections.isEmpty()) {
            val where = "playIndex[$index]"
            if (Logger2.isLoggable("ddd", Log.ERROR)) {
                Logger2.errorThrowable("ddd", RuntimeException(), "$where no data")
            }
            return
        }

        cursor = index % sections.size

        updatePlay("playIndex:$index", true)
    }

    /**
     * Existing schedules get playIndex -1 because their indices refer to the old list; the next
     * updatePlay then drops the playing item. updatePlay is not called here.
     */
    fun attachScheduler(scheduler: PlayList) {
        sections.clear()
        sections.addAll(scheduler.data)

        cacheScheduler?.removeListener(this)
        cacheScheduler = scheduler
        cacheScheduler!!.addListener(this)

        playingInfo?.playIndex = -1
        preparingInfo?.playIndex = -1
    }

    /**
     * Clearing the sections and the PlayList first means later updatePlay calls only stop play
     * until a new attach.
     */
    fun stopPlay(reason: String) {
        if (Logger2.isLoggable("ddd", Log.ERROR)) {
            Logger2.errorThrowable("ddd", null, "stopPlay $reason")
        }

        sections.clear()

        cacheScheduler?.removeListener(this)
        cacheScheduler = null

        notifyStopPlayNow(reason)
    }

    companion object
}
