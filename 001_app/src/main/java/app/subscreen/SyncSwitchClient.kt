/*
 * Mirrors main-screen playback onto a second screen by turning item-state events from a bound
 * ItemPlayer into PlayRequests that drive a private SyncScheduler. attachPlayer registers a
 * listener on the player and, when enabled, adds a SyncSwitchBlocker step to the player's
 * TransitionPlayer. onPlayerEvent keeps only events from tracked schedulers, and
 * handleMainStateChange stores them as the current or next request. updatePlayState prepares one
 * request at a time, the current request before the next, and mOngoingRequest points to the one
 * being prepared, compared by identity. While the next request is pending the blocker waits,
 * ending on completion, a reported switch delay, or a 40-second timeout that falls back to
 * stopping playback.
 */
package app.subscreen

import android.util.Log
import app.cache2.CacheManager2
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import app.cover2.Section
import app.resource.ResourceKey
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player.ItemPlayer
import ashy.earl.player.PlayItem
import ashy.earl.player.PlayList
import ashy.earl.player.PlayScheduler
import ashy.earl.player.ScheduleInfo
import ashy.earl.player.SwitchInfo
import ashy.earl.player.SyncScheduler
import ashy.earl.player.TransitionPlayer

/**
 * Singleton: the private constructor forces access through getSharedInstance, so all the state
 * below exists once.
 */
class SyncSwitchClient private constructor()
{
    companion object
    {
        private const val TAG = "SyncSwitchClient"

        // JvmStatic lets Java callers call getSharedInstance on the class without going through
        // Companion.
        @JvmStatic
        fun getSharedInstance(): SyncSwitchClient = getInstance()
        private fun getInstance() = instanceHolder.value

        // Kotlin's default synchronized lazy builds the instance once, on first access from any
        // thread.
        private val instanceHolder = lazy { SyncSwitchClient() }
    }

    /**
     * Does nothing when multi-screen is off or this same player is already bound; otherwise it
     * moves the listener to the new player. The tag list is replaced, but schedulers are appended
     * to allSchedulers, so earlier ones stay available to reportNothingPlay lookups.
     */
    fun attachPlayer(player: ItemPlayer, vararg schedulers: PlayScheduler)
    {
        if (!SecondScreenManager.getInstance().isMultiScreenEnabled())
        {
            return
        }

        // The identity check stops a repeated attach from adding playerListener twice.
        if (boundPlayer === player)
        {
            return
        }

        // Unhooking the previous player stops its events from reaching onPlayerEvent.
        boundPlayer?.removeListener(playerListener)

        boundPlayer = player
        player.addListener(playerListener)

        schedulerTags.clear()
        schedulerTags.addAll(schedulers.map { it.logTag })
        allSchedulers.addAll(schedulers)

        if (enabled)
        {
            // The blocker is dropped first because updateBlocker(true) returns early while
            // mBlocker is set, so no step would be built for this player's switcher.
            updateBlocker(false)
            updateBlocker(true)
        }
    }

    fun detachPlayer(player: ItemPlayer)
    {
        if (boundPlayer !== player)
        {
            return
        }

        // This must run before boundPlayer is cleared, because updateBlocker returns at once when
        // boundPlayer is null.
        updateBlocker(false)
        boundPlayer = null
        schedulerTags.clear()
        player.removeListener(playerListener)
    }

    /**
     * Used when the blocker's wait times out: the second screen stops and every request and
     * pending task is reset.
     */
    private fun fallbackPlay()
    {
        mCurrentTag = ""
        listScheduler.stopPlay("fallback-play")
        stopPendingPlay()
    }

    private fun stopPendingPlay()
    {
        mCurrentTag = ""
        mOngoingRequest = PlayRequest.EMPTY
        mCurrentPlayRequest = PlayRequest.EMPTY
        mNextPlayRequest = PlayRequest.EMPTY

        mPendingTask?.cancel()
        mPendingTask = null

        mPendingPlayTask?.cancel()
        mPendingPlayTask = null
        // The new exception is only logged, to record the caller's stack trace.
        Log.e("SyncSwitchClient", "stopPendingPlay", RuntimeException())
    }

    //切换到请求对应的scheduler并设置播放位置, 找不到scheduler或dualIndex时返回false
    private fun prepareRequest(request: PlayRequest): Boolean
    {
        // The scheduler is reattached only when the tag changes or the list has no sections.
        // mCurrentTag is set before the lookup, so a failed lookup still records the requested
        // tag.
        if (mCurrentTag != request.scheduler || listScheduler.getSections().isEmpty())
        {
            mCurrentTag = request.scheduler
            val secondScheduler = blockerSchedulers.find { it.logTag == request.scheduler }
                ?: return false
            listScheduler.attachScheduler(secondScheduler)
        }

        // A dualIndex of -1 means the main index is used as is; otherwise the section with that
        // dualIndex is searched, e.g. dualIndex 3 found at position 5 gives setPlayIndex(5).
        var index = request.index
        if (request.dualIndex != -1)
        {
            val sections = listScheduler.getSections()
            index = sections.indexOfFirst { it is Section && request.dualIndex == it.dualIndex }
            if (index == -1)
            {
                return false
            }
        }

        listScheduler.setPlayIndex(index)
        // Storing the request as stopPayload lets the state-4 branch later recognise which request
        // the prepared item came from.
        val pending = listScheduler.preparingInfo ?: return false
        pending.stopPayload = request
        request.playback?.joinPrepareItem(pending.item)
        return true
    }

    private fun onPlayerEvent(scheduleInfo: ScheduleInfo, state: Int, extra: Any?)
    {
        if (!enabled)
        {
            return
        }

        val player = boundPlayer ?: return

        // Both listener callbacks route here, so item states and extra codes share this filter;
        // only codes 2, 3, 4 and 14 go on.
        if (state != 2 &&
            state != 3 &&
            state != 4 &&
            state != 14)
        {
            return
        }

        // An event from an untracked scheduler means the main screen left synced content; if the
        // second screen was following a scheduler, its wait is finished and it stops.
        if (!schedulerTags.contains(scheduleInfo.schedule.logTag))
        {
            if (mCurrentTag.isNotEmpty())
            {
                mBlocker?.finish()
                listScheduler.stopPlay("exit-sync-switch")
                mCurrentTag = ""
            }
            return
        }

        // Events for items that are neither playing nor preparing on the main player are ignored.
        if (player.playingItem == scheduleInfo)
        {
            handleMainStateChange(scheduleInfo, state, extra, true)
        }
        else if (player.preparingItem == scheduleInfo)
        {
            handleMainStateChange(scheduleInfo, state, extra, false)
        }
    }

    private fun handleMainStateChange(scheduleInfo: ScheduleInfo, state: Int, extra: Any?, isCurrent: Boolean)
    {
        if (!enabled)
        {
            return
        }

        val item = scheduleInfo.item
        val key = item.data
        var resourceKey: String? = null
        if (key is ResourceKey)
        {
            resourceKey = key.key
        }

        val schedule = scheduleInfo.schedule
        // For a SyncScheduler the tag comes from its start payload, which is cast to PlayList and
        // throws if it is anything else.
        val tag = if (schedule is SyncScheduler)
        {
            (scheduleInfo.startPayload as PlayList).logTag
        }
        else
        {
            schedule.logTag
        }

        val index = scheduleInfo.playIndex
        val dualIndex: Int
        // Non-Section items get -1, so prepareRequest matches them by plain index.
        dualIndex = if (key is Section)
        {
            key.dualIndex
        }
        else
        {
            -1
        }

        Logger2.error(
            TAG, "mainStateChange, mCurrentPlayRequest: $mCurrentPlayRequest, mNextPlayRequest:$mNextPlayRequest, " +
                "mOngoingRequest:$mOngoingRequest, scheduler:$tag, index:$index, dualIndex: $dualIndex, " +
                "state:${PlayItem.stateName(state)}")

        when (state)
        {
            // Codes 2 and 3 set the next request. An equal request (same scheduler, index and
            // dualIndex) keeps the old object, whose identity mOngoingRequest may hold, and only
            // restarts the blocker's timeout.
            2, 3 ->
            {
                val request = PlayRequest(tag, index, dualIndex)
                request.playback = item
                if (request != mNextPlayRequest)
                {
                    mNextPlayRequest = request
                }
                else
                {
                    mBlocker?.resetTimeout()
                }
                updatePlayState()
            }

            4 ->
            {
                //当preparingItem或playingItem已经包括当前播放数据时,则跳过.
                val preparingRequest = listScheduler.preparingInfo?.stopPayload
                // Skipped when the second screen is already preparing this index for the same
                // scheduler as the awaited next request.
                if (preparingRequest is PlayRequest && preparingRequest.index == index &&
                    mCurrentTag == tag && mOngoingRequest === mNextPlayRequest)
                {
                    return
                }
                val playingRequest = listScheduler.playingInfo?.stopPayload
                // Skipped when the second screen already plays this index and no request is in
                // progress.
                if (playingRequest is PlayRequest && playingRequest.index == index &&
                    mCurrentTag == tag && mOngoingRequest === PlayRequest.EMPTY)
                {
                    return
                }

                val request = PlayRequest(tag, index, dualIndex)
                request.playback = item
                // A new object is stored only when it differs by value, so the identity check in
                // updatePlayState does not prepare the same target again.
                if (request != mCurrentPlayRequest)
                {
                    mCurrentPlayRequest = request
                }
                updatePlayState()
            }

            14 ->
                if (mOngoingRequest === mNextPlayRequest)
                {
                    val duration = extra as Long
                    Logger2.error("ddd", "switch delay $duration")
                    mBlocker?.setSwitchDelay(duration)
                }
        }
    }

    // 在second-screen不能继续播放时,用于回调main-screen的scheduler.playNext/prepareNext;
    private fun reportNothingPlay(scheduler: String, currentOrNext: Boolean)
    {
        Logger2.error(TAG, "reportNothingPlay, scheduler: $scheduler, currentOrNext: $currentOrNext")
        // Unknown tags and schedulers that are not PlayList are ignored.
        val secondScheduler: PlayScheduler = allSchedulers.find { it.logTag == scheduler } ?: return

        if (secondScheduler !is PlayList)
        {
            return
        }

        val taskExecutor = AppContext.taskExecutor()
        // The call runs later as a task on the app executor, not inside the current call. True
        // asks the main scheduler to playNext, false to prepareNext, matching the current or next
        // request that failed.
        taskExecutor.postTask(SupplierTask {
            if (currentOrNext) {
                secondScheduler.playNext("second-nothing-play-next[$currentOrNext]")
            } else {
                secondScheduler.prepareNext("second-nothing-play-next[$currentOrNext]")
            }})
    }

    /**
     * Called when listScheduler reports its list ended. With nothing playing or preparing and data
     * still present it returns early; otherwise it clears the tag and ongoing request.
     */
    private fun onSchedulerEmpty(scheduler: PlayList)
    {
        if (!enabled)
        {
            return
        }

        val playing = listScheduler.playingInfo
        val preparing = listScheduler.preparingInfo

        if (playing == null && preparing == null)
        {
            if (!scheduler.data.isNullOrEmpty())
            {
                onIdle()
                return
            }
        }
        mCurrentTag = ""
        mOngoingRequest = PlayRequest.EMPTY
        // Because && binds tighter than ||, each side tests one item. The list stops only when an
        // item from this scheduler can no longer be found in it; otherwise the scheduler is
        // reattached.
        if (playing != null && playing.startPayload === scheduler && scheduler.findIndexOpen(playing) == -1 ||
            preparing != null && preparing.startPayload === scheduler && scheduler.findIndexOpen(preparing) == -1)
        {
            listScheduler.stopPlay("nothing-play")
        }
        else
        {
            listScheduler.attachScheduler(scheduler)
        }
        onIdle()
    }

    private fun onCacheStateChanged(scheduler: PlayList, state: Int)
    {
        if (!enabled)
        {
            return
        }

        val playing = listScheduler.playingInfo
        val preparing = listScheduler.preparingInfo

        val nothingPlaying = playing == null && (preparing == null)
        // Only state 2 counts, and only while the second screen has nothing playing or preparing
        // and the list still has data.
        if (state == 2 && nothingPlaying && !scheduler.data.isNullOrEmpty())
        {
            onIdle()
        }
    }

    private fun onIdle()
    {
    }

    /**
     * A step in the TransitionPlayer chain, built over blockerSchedulers plus listScheduler, that
     * can hold the main transition while the second screen prepares the next request.
     */
    inner class SyncSwitchBlocker(switcher: TransitionPlayer, schedulers: MutableList<PlayScheduler>) :
        TransitionPlayer.Step(switcher, schedulers)
    {
        private var timeoutTask: Task? = null

        override fun onEnter(comeout: ScheduleInfo)
        {
            // Goes on at once when disabled, when the leaving item belongs to an untracked
            // scheduler, or when the current request is in progress. While the next request is
            // pending it waits, with a 40000 ms (40 s) timeout.
            if (!enabled || !schedulerTags.contains(comeout.schedule.logTag))
            {
                run(false, SwitchInfo.DEFAULT, 0)
                return
            }

            if (mOngoingRequest === mCurrentPlayRequest)
            {
                run(false, SwitchInfo.DEFAULT, 0)
                return
            }
            else if (mOngoingRequest === mNextPlayRequest)
            {
                timeoutTask = AppContext.taskExecutor().postTaskDelayed(
                    SupplierTask(this::didWaitSwitchTimeout), 40000L)
            }
        }

        private fun didWaitSwitchTimeout()
        {
            Logger2.debug(
                "switcher", "SyncSwitchClient~ didWaitSwitchTimeout:" + mOngoingRequest.hashCode() + " vs " + mNextPlayRequest.hashCode())
            timeoutTask = null
            // Checked again because the ongoing request may have changed while the timeout was
            // pending.
            if (mOngoingRequest === mNextPlayRequest)
            {
                run(false, SwitchInfo.DEFAULT, 0)
                fallbackPlay()
            }
        }

        /**
         * All three requests are reset, so the next main event starts from a clean state.
         */
        override fun onCancelled()
        {
            timeoutTask?.cancel()
            timeoutTask = null
            mCurrentPlayRequest = PlayRequest.EMPTY
            mNextPlayRequest = PlayRequest.EMPTY
            mOngoingRequest = PlayRequest.EMPTY
            Log.e("SyncSwitchClient", "onSwitchCanceled", RuntimeException())
        }

        /**
         * Clears whichever request just finished and runs updatePlayState, so a request still
         * queued in the other slot is prepared next, e.g. the next request completing while a
         * current request is set.
         */
        override fun onComplete()
        {
            timeoutTask?.cancel()
            timeoutTask = null
            if (mOngoingRequest === mCurrentPlayRequest)
            {
                mCurrentPlayRequest = PlayRequest.EMPTY
                mOngoingRequest = PlayRequest.EMPTY
                updatePlayState()
            }
            else if (mOngoingRequest === mNextPlayRequest)
            {
                mNextPlayRequest = PlayRequest.EMPTY
                mOngoingRequest = PlayRequest.EMPTY
                updatePlayState()
            }
        }

        /**
         * Has effect only while a timeout is armed, meaning onEnter is waiting; the step then goes
         * on with the reported delay.
         */
        fun setSwitchDelay(delay: Long)
        {
            if (timeoutTask == null)
            {
                return
            }
            run(false, SwitchInfo.DEFAULT, delay)
        }

        /**
         * A repeated event for the same next request gives it another full 40 s.
         */
        fun resetTimeout()
        {
            if (timeoutTask == null)
            {
                return
            }
            Logger2.debug("switcher", "SyncSwitchClient~ resetTimeout")
            timeoutTask?.cancel()
            timeoutTask = AppContext.taskExecutor().postTaskDelayed(
                SupplierTask(this::didWaitSwitchTimeout), 40000L)
        }
    }

    /**
     * Attaching does nothing if a blocker exists or the switcher is not a TransitionPlayer.
     * Detaching clears mBlocker only after the step is removed from a TransitionPlayer switcher.
     */
    private fun updateBlocker(attach: Boolean)
    {
        val player = boundPlayer ?: return

        if (attach)
        {
            if (mBlocker != null)
            {
                return
            }
            val switcher = player.switcher
            if (switcher == null || switcher !is TransitionPlayer)
            {
                return
            }
            // The step gets its own copy of the scheduler list.
            val schedulers = ArrayList<PlayScheduler>(blockerSchedulers)
            schedulers.add(listScheduler)
            val blocker = SyncSwitchBlocker(switcher, schedulers)
            mBlocker = blocker
            switcher.addStep(blocker)
            Logger2.debug(TAG, "setup blocker: " + mBlocker)
        }
        else
        {
            val blocker = mBlocker ?: return

            val switcher = player.switcher
            if (switcher != null && switcher is TransitionPlayer)
            {
                switcher.removeStep(blocker)
                Logger2.debug(TAG, "unsetup blocker: " + mBlocker)
                mBlocker = null
            }
        }
    }

    /**
     * The current request comes before the next one. Identity checks against mOngoingRequest mean
     * repeated calls do not prepare the same request again. A failed prepare is reported back to
     * the main scheduler only if the second-screen list has sections.
     */
    private fun updatePlayState()
    {
        if (boundPlayer == null)
        {
            return
        }

        if (mCurrentPlayRequest !== PlayRequest.EMPTY)
        {
            if (mOngoingRequest !== mCurrentPlayRequest)
            {
                if (prepareRequest(mCurrentPlayRequest))
                {
                    mOngoingRequest = mCurrentPlayRequest
                }
                else
                {
                    mOngoingRequest = PlayRequest.EMPTY
                    if (listScheduler.getSections().isNotEmpty())
                    {
                        reportNothingPlay(mCurrentPlayRequest.scheduler, true)
                    }
                }
            }

        }
        else if (mNextPlayRequest !== PlayRequest.EMPTY)
        {
            if (mOngoingRequest !== mNextPlayRequest)
            {
                // Any wait still held by the blocker is finished before a different next request
                // is prepared.
                mBlocker?.finish()
                if (prepareRequest(mNextPlayRequest))
                {
                    mOngoingRequest = mNextPlayRequest
                }
                else
                {
                    mOngoingRequest = PlayRequest.EMPTY
                    if (listScheduler.getSections().isNotEmpty())
                    {
                        reportNothingPlay(mNextPlayRequest.scheduler, false)
                    }
                }
            }
        }
        else if (mOngoingRequest !== PlayRequest.EMPTY)
        {
            // With both slots empty but a request still in progress, second-screen playback stops.
            listScheduler.stopPlay("nothing-play")
            mCurrentTag = ""
            mOngoingRequest = PlayRequest.EMPTY
        }
    }

    /**
     * Second-screen scheduler that each prepared request is attached to and indexed in.
     */
    private val listScheduler: SyncScheduler = SyncScheduler()
    private var boundPlayer: ItemPlayer? = null
    private var mBlocker: SyncSwitchBlocker? = null
    /**
     * Tag of the scheduler attached to listScheduler; empty means none.
     */
    private var mCurrentTag = ""
    private var mPreviousTag = ""
    private var mPendingTag = ""
    private var mPendingTask: Task? = null
    private var mPendingPlayTask: Task? = null
    private var player: ItemPlayer? = null
    private var enabled = false
    /**
     * Tags of main-screen schedulers whose events are mirrored.
     */
    private val schedulerTags = ArrayList<String>()
    private val allSchedulers = ArrayList<PlayScheduler>()
    /**
     * Schedulers prepareRequest can attach by tag; the blocker step also gets them.
     */
    private val blockerSchedulers = ArrayList<PlayList>()
    private var mNextPlayRequest: PlayRequest = PlayRequest.EMPTY
    /**
     * Set only to EMPTY or to the exact object in mCurrentPlayRequest or mNextPlayRequest; most
     * checks compare it with === rather than equals.
     */
    private var mOngoingRequest: PlayRequest = PlayRequest.EMPTY
    private var mCurrentPlayRequest: PlayRequest = PlayRequest.EMPTY

    /**
     * Both callbacks go to onPlayerEvent, which filters by code.
     */
    private val playerListener = object : ItemPlayer.Listener
    {
        override fun onItemState(item: ScheduleInfo, state: Int, extra: Any?)
        {
            onPlayerEvent(item, state, extra)
        }

        override fun onItemExtra(info: ScheduleInfo, code: Int, extra: Any?)
        {
            onPlayerEvent(info, code, extra)
        }
    }

    private val schedulerListener = object : PlayList.PlayListListener
    {
        override fun onItemScheduled(scheduler: PlayList, cacheState: CacheManager2.ResourceSetLoad, state: Int)
        {
            onCacheStateChanged(scheduler, state)
        }

        override fun onPlayListEnded(scheduler: PlayList)
        {
            onSchedulerEmpty(scheduler)
        }

        override fun onPlayableChanged(scheduler: PlayScheduler, playable: Boolean)
        {
            if (!playable)
            {
                listScheduler
            }
        }
    }

    /**
     * The listener is registered at construction, so list-ended and cache events arrive as soon as
     * the singleton exists.
     */
    init
    {
        listScheduler.addListener(schedulerListener)
    }

    /**
     * Equality uses scheduler, index and dualIndex but not playback, so two requests for the same
     * target are equal even when they come from different items.
     */
    private class PlayRequest(val scheduler: String, val index: Int, val dualIndex: Int)
    {
        var playback: PlayItem? = null

        override fun equals(other: Any?): Boolean
        {
            if (this === other) return true
            if (other !is PlayRequest) return false

            if (scheduler != other.scheduler) return false
            if (index != other.index) return false
            if (dualIndex != other.dualIndex) return false

            return true
        }

        override fun hashCode(): Int
        {
            var result = scheduler.hashCode()
            result = 31 * result + index.hashCode()
            result = 31 * result + dualIndex.hashCode()
            return result
        }

        override fun toString(): String
        {
            return "PlayRequest(scheduler=$scheduler, index=$index, dualIndex=$dualIndex)"
        }

        companion object
        {
            // Sentinel compared by identity; a real request with the same fields would be equal to
            // it but not identical.
            val EMPTY: PlayRequest = PlayRequest("", -1, 0)
        }
    }
}
