/*
 * Base for schedulers that pick which PlayItem an ItemPlayer plays now and which it plays next,
 * keeping the playing and preparing ScheduleInfo and asking the player to re-read them. A subclass
 * builds a schedule with ScheduleBuilder, whose notifyPreparing stores it as preparingInfo and
 * calls requestSchedule on the attached player, but only while isOkToPlay holds. The player
 * reports back through itemStateChange, which moves the info to playingInfo on STARTED and clears
 * it on RELEASED, then forwards to onItemStateChanged. start must come first, since it attaches
 * the player, sets isOkToPlay and calls onStart; stop from that same player undoes it.
 */
package ashy.earl.player

import android.os.SystemClock
import app.core.Logger2
import app.core.ObserverList

/**
 * Tell the [ItemPlayer] what to play.
 */
abstract class PlayScheduler protected constructor(@JvmField val logTag: String) {
    protected var isStarted: Boolean = false
        private set
    protected var itemPlayer: ItemPlayer? = null
        private set
    var isOkToPlay: Boolean = false
        private set

    @JvmField
    protected val mListeners = ObserverList<OkPlayListener>()

    /**
     * Starts at -1; the setter stores any value unchecked.
     */
    private var mPriority: Int = -1

    var priority: Int
        get() = mPriority
        set(mPriority) {
            this.mPriority = mPriority
        }

    /**
     * Schedule of the item playing now.
     */
    var playingInfo: ScheduleInfo? = null
        private set

    /**
     * Schedule of the item prepared to play next.
     */
    var preparingInfo: ScheduleInfo? = null
        private set

    /**
     * True only when a preparing schedule exists and its item is IDLE, PREPARING or PREPARED; any
     * other state, such as STARTED or RELEASED, counts as none.
     */
    protected fun hasPreparinItem(): Boolean {
        val info = preparingInfo ?: return false

        val state = info.item.state
        return state == PlayItem.IDLE || state == PlayItem.PREPARED || state == PlayItem.PREPARING
    }

    open fun addListener(l: OkPlayListener): Boolean {
        return mListeners.add(l)
    }

    fun itemExtraState(info: ScheduleInfo, state: Int, extra: Any?) {
        onItemExtraState(info.item, state, extra)
    }

    /**
     * STARTED promotes info to playingInfo and empties the preparing slot if it held this same
     * instance; RELEASED clears whichever slot holds it, compared by identity. The subclass hook
     * runs after the slots change, so it sees the updated state.
     */
    fun itemStateChange(info: ScheduleInfo, state: Int, extra: Any?) {
        when (state) {
            PlayItem.STARTED -> {
                playingInfo = info
                if (info === preparingInfo) {
                    preparingInfo = null
                }
            }
            PlayItem.RELEASED -> if (info === playingInfo) {
                playingInfo = null
            } else if (info === preparingInfo) {
                preparingInfo = null
            }
        }

        onItemStateChanged(info.item, state, extra)
    }

    protected fun newSchedule(item: PlayItem): ScheduleBuilder {
        return ScheduleBuilder(item, this)
    }

    /**
     * preparingInfo is replaced even while not ok to play; only the request to the player is
     * skipped then.
     */
    protected fun notifyPreparingInfoChanged(preparingInfo: ScheduleInfo?, reason: String) {
        this.preparingInfo = preparingInfo

        this.notifyScheduleInfoChanged(reason)
    }

    /**
     * With no player attached nothing happens; while not ok to play the request is logged and
     * dropped.
     */
    protected fun notifyScheduleInfoChanged(reason: String) {
        if (!isOkToPlay) {
            Logger2.warnFormat("player", "%s~ scheduleInfoChanged ignored by not ok to play!", logTag)
            return
        }

        val player = itemPlayer
        player?.requestSchedule(this, reason)
    }

    /**
     * at is on the elapsedRealtime clock and may be at most 10 seconds ahead, so now+15000 throws
     * while a past time passes. The playing info gets stop type 4 unless it already has it, in
     * which case its old stopTime stays; the preparing info is dropped at once. playIndex -1 marks
     * each touched info as no longer tied to a list index. The player is asked only when at least
     * one info changed.
     */
    fun notifyStopPlayAt(at: Long, reason: String) {
        if (at - SystemClock.elapsedRealtime() > 10 * 1000) {
            throw IllegalArgumentException("Stop at time too far away")
        }

        var op = 0
        val playingInfo = playingInfo
        // stop type 4: stop at the given time
        if (playingInfo != null && playingInfo.stopType != 4) {
            ++op
            playingInfo.stopType = 4
            playingInfo.stopTime = at
            playingInfo.playIndex = -1
        }

        val preparingInfo = preparingInfo
        if (preparingInfo != null) {
            ++op
            // stop type 2: stop now
            preparingInfo.stopType = 2
            this.preparingInfo = null
            preparingInfo.playIndex = -1
        }

        if (op > 0) {
            notifyScheduleInfoChanged(reason)
        }
    }

    /**
     * Like notifyStopPlayAt, but the playing info stops at once; an info already at stop type 2 is
     * left alone, so a repeated call does not ask the player again.
     */
    fun notifyStopPlayNow(reason: String) {
        var op = 0
        val playingInfo = playingInfo
        // stop type 2: stop now
        if (playingInfo != null && playingInfo.stopType != 2) {
            ++op
            playingInfo.stopType = 2
            playingInfo.playIndex = -1
        }

        val preparingInfo = preparingInfo
        if (preparingInfo != null) {
            ++op
            preparingInfo.stopType = 2
            this.preparingInfo = null
            preparingInfo.playIndex = -1
        }

        if (op > 0) {
            notifyScheduleInfoChanged(reason)
        }
    }

    /**
     * Repeated values are ignored, so the hook and listeners fire once per real change, the hook
     * first.
     */
    fun okPlayChanged(playable: Boolean, info: ScheduleInfo?) {
        if (isOkToPlay == playable) {
            return
        }

        isOkToPlay = playable

        onOkPlayChanged(playable, info)

        mListeners.forEach {
            it.onPlayableChanged(this, playable)
        }
    }

    fun removeListener(l: OkPlayListener): Boolean {
        return mListeners.remove(l)
    }

    /**
     * Called again with another player while started, it swaps the player and restarts the
     * subclass: onStop, clear both slots, onStart; isOkToPlay is left as it was. The same player
     * is a no-op. A first start clears both slots before onStart.
     */
    fun start(itemPlayer: ItemPlayer) {
        if (isStarted) {
            if (itemPlayer !== this.itemPlayer) {
                this.itemPlayer = itemPlayer
                onStop()
                playingInfo = null
                preparingInfo = null
                onStart()

                Logger2.warnFormat("player", "%s~ start update new item player", logTag)
            }
            return
        }

        playingInfo = null
        preparingInfo = null
        isStarted = true
        this.itemPlayer = itemPlayer
        isOkToPlay = true

        onStart()
    }

    fun startForTest(itemPlayer: ItemPlayer) {
        this.start(itemPlayer)
    }

    /**
     * Only the player given to start can stop; the slots are cleared after onStop, so the hook
     * still sees the last schedules.
     */
    fun stop(caller: ItemPlayer) {
        if (!isStarted) {
            return
        }

        if (caller !== itemPlayer) {
            Logger2.warnFormat("player", "%s~ stop ingored by bad caller!", logTag)
            return
        }

        isStarted = false
        isOkToPlay = false

        onStop()

        playingInfo = null
        preparingInfo = null
    }

    abstract fun dumpPlayList(saveTo: StringBuilder, pre: String)

    protected open fun onItemExtraState(item: PlayItem, state: Int, extra: Any?) {}

    protected open fun onItemStateChanged(item: PlayItem, state: Int, extra: Any?) {}

    protected abstract fun onOkPlayChanged(playable: Boolean, info: ScheduleInfo?)

    protected abstract fun onStart()

    protected abstract fun onStop()

    interface OkPlayListener {
        fun onPlayableChanged(scheduler: PlayScheduler, playable: Boolean)
    }

    /**
     * Fills a new ScheduleInfo bound to the scheduler; nothing reaches the player until
     * notifyPreparing installs it as preparingInfo.
     */
    class ScheduleBuilder internal constructor(item: PlayItem, scheduler: PlayScheduler) {
        private val info: ScheduleInfo

        val state: Int
            get() = info.startType

        init {
            this.info = ScheduleInfo(item, scheduler)
        }

        fun setIndex(index: Int): ScheduleBuilder {
            info.playIndex = index
            return this
        }

        fun notifyPreparing(reason: String) {
            info.schedule.notifyPreparingInfoChanged(info, reason)
        }

        /**
         * Only start types 1 and 2 are set here; 3 is refused, and 4 must go through startAtTime
         * so a time comes with it.
         */
        fun setState(state: Int): ScheduleBuilder {
            when (state) {
                1, 2 -> info.startType = state
                3 -> throw IllegalArgumentException("AT_NEVER not allowed!")
                4 -> throw IllegalArgumentException("Pls use startAtTime!")
                else -> throw IllegalArgumentException("$state not allowed!")
            }
            return this
        }

        fun startAtTime(time: Long): ScheduleBuilder {
            // start type 4: start at the given time
            info.startType = 4
            info.startTime = time
            return this
        }

        /**
         * Stop types 1 to 3 are accepted; 4 and any other value throw.
         */
        fun setStopType(stopType: Int): ScheduleBuilder {
            when (stopType) {
                1, 2, 3 -> info.stopType = stopType
                4 -> throw IllegalArgumentException("Pls use stopAtTime!")
                else -> throw IllegalArgumentException("$stopType not allowed!")
            }
            return this
        }

        fun setExtra(extra: Any?): ScheduleBuilder {
            info.startPayload = extra
            return this
        }

        // The same steps under the names the default-play schedulers use.
        fun withStartType(state: Int): ScheduleBuilder = setState(state)

        fun withStopType(stopType: Int): ScheduleBuilder = setStopType(stopType)

        fun withTag(reason: String) = notifyPreparing(reason)

        // ... and the names QaScheduler and ExtraAlphaScheduler use.
        fun setPreparingState(state: Int): ScheduleBuilder = setState(state)

        fun setPreparedState(stopType: Int): ScheduleBuilder = setStopType(stopType)

        fun setAction(reason: String) = notifyPreparing(reason)

        fun setPriority(state: Int): ScheduleBuilder = setState(state)

        fun setPlayCount(stopType: Int): ScheduleBuilder = setStopType(stopType)

        fun commit(reason: String) = notifyPreparing(reason)
    }
}
