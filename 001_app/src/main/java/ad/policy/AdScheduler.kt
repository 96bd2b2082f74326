/*
 * Plays time-scheduled ads from a cache. setPlayTask filters each AdTask's zones into
 * pendingSchedules, and updateSchedule asks the TimeRangeCalculator for the groups active a few
 * seconds ahead. When those groups differ from the last set, it flattens and reorders them and
 * loads them into the chosen PlaybackController. A delayed task on the app task executor reruns
 * updateSchedule at the next check time the calculator reports, so the playlist follows the time
 * ranges. Item state callbacks time each play and report it to the policy, and okPlay pauses or
 * resumes it.
 */
package ad.policy

import android.os.SystemClock
import android.os.SystemProperties
import app.cache2.CacheManager
import app.cache2.CacheManager2
import com.dorsazo.player.base.app.AppContext
import app.core.Logger2
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.common.task.TaskExecutor
import ashy.earl.player.PlayItem
import ashy.earl.player.ScheduleInfo
import app.cover2.Section
import app.cover2.Zone
import app.schedule.ScheduleMode
import app.schedule.TimeRange
import ashy.earl.player_normal.items.CachePlayer
import ashy.earl.player_normal.items.TimerangeScheduler
import jallato.AdDataHelper
import jallato.AdListener
import jallato.AdTask
import timerange.TimeGroup
import timerange.TimeRangeCalculator
import schedule.timerange.TimeRangeParser
import schedule.timerange.TimeRangeUtils
import java.util.TimeZone
import kotlin.time.Duration.Companion.days

/**
 * Holds the pending zones, the last loaded groups and at most one pending check task, all replaced
 * through updateSchedule; start must be called before any ad data arrives.
 */
class AdScheduler(
    private val mCache: CacheManager,
) : CachePlayer("AdScheduler"), PlaybackController.PlaybackListener {
    companion object {
        /**
         * The one ad scheduler the start creates: it plays the "advertisement" cache that its
         * AdDataHelper fills.
         */
        private val sharedInstance by lazy {
            AdScheduler(CacheManager2.getInstance().getOwnerCache("advertisement"))
        }

        /**
         * Each call returns the same instance; the first call builds it with the "advertisement"
         * owner cache.
         */
        @JvmStatic
        fun getInstance(): AdScheduler = sharedInstance

        private fun selectPolicy(): PlaybackController {
            // Only the exact value "1_1" selects ShortAdPlayPolicy; the default "3_1", and any
            // other value, selects LongAdPlayPolicy.
            return if (SystemProperties.get("persist.sys.ad_policy", "3_1") == "1_1") {
                ShortAdPlayPolicy()
            } else {
                LongAdPlayPolicy()
            }
        }
    }

    private val taskQueue: TaskExecutor = AppContext.taskExecutor()
    /**
     * Zones kept from the latest AdTask, cleared and refilled by every setPlayTask;
     * updateSchedule, scheduleNextCheck and dumpPlayList all read it.
     */
    private val pendingSchedules: ArrayList<Zone> = ArrayList()
    private val policy: PlaybackController = selectPolicy()
    private val timeline: TimeRangeCalculator = TimeRangeCalculator()
    /**
     * Groups last loaded into the policy, or null when nothing is loaded; sameSchedules compares
     * against it to skip reloading an unchanged playlist.
     */
    private var currentSections: List<TimeGroup>? = null
    /**
     * The pending delayed checkNext, kept so that a new schedule can cancel it before posting
     * another.
     */
    private var checkTask: Task? = null

    /**
     * elapsedRealtime taken at STARTED, reset to 0 once the play has been reported.
     */
    private var playStartTime = 0L
    private var playingItem: PlayItem? = null

    /**
     * Keeps sections with playOrder 0 at the front in their given order and moves every other
     * section to the end, sorted by ITEM_COMPARATOR. For example, [a(0), b(2), c(0), d(1)] becomes
     * a, c, then b and d in comparator order.
     */
    private fun moveSectionsToEnd(list: MutableList<Section>) {
        val ordered = ArrayList<Section>()
        for (it in list) {
            if (it.playOrder != 0) ordered.add(it)
        }
        ordered.sortWith(TimerangeScheduler.ITEM_COMPARATOR)
        list.removeAll(ordered)
        list.addAll(ordered)
    }

    private fun cancelCheckTask() {
        checkTask?.cancel()
        checkTask = null
    }

    private fun checkNext() {
        Logger2.errorFormat("player", "%s~ checkNext", "AdScheduler")
        // Cleared before updating so that the cancel inside scheduleNextCheck does not target the
        // task that is already running.
        checkTask = null
        updateSchedule("check-next")
    }

    /**
     * Returns the smallest point start over all groups, skipping null or empty point lists, and
     * returns the current time when no point exists. Only dumpPlayList uses it.
     */
    private fun earliestSectionEnd(schedules: List<TimeGroup>): Long {
        var soonest = Long.MAX_VALUE
        for (item in schedules) {
            val list = item.points
            if (list.isNullOrEmpty()) continue
            for (s in list) {
                if (s.start < soonest) soonest = s.start
            }
        }
        if (soonest == Long.MAX_VALUE) soonest = System.currentTimeMillis()
        return soonest
    }

    /**
     * Returns the largest point end over all groups; with no points it returns now plus one day
     * (86,400,000 ms).
     */
    private fun latestSectionEnd(schedules: List<TimeGroup>): Long {
        var lastSoonest = Long.MIN_VALUE
        for (item in schedules) {
            val list = item.points
            if (list.isNullOrEmpty()) continue
            for (s in list) {
                if (s.end > lastSoonest) lastSoonest = s.end
            }
        }
        if (lastSoonest == Long.MIN_VALUE) lastSoonest = System.currentTimeMillis() + 1.days.inWholeMilliseconds
        return lastSoonest
    }

    /**
     * True as soon as any schedule is exclusive; throws if an item's schedule is not a Schedule.
     */
    private fun hasExclusiveSection(schedules: List<TimeGroup>): Boolean {
        for (item in schedules) {
            val playList = item.payload as Zone
            if (!playList.exclusive) continue
            return true
        }
        return false
    }

    /**
     * Checks reference first, then size, then each pair of payload Zones by equals in order. The
     * same zones in a different order count as changed, and two nulls match through the reference
     * check.
     */
    private fun sameSchedules(old: List<TimeGroup>?, new: List<TimeGroup>?): Boolean {
        if (old === new) return true
        if (old == null || new == null) return false
        if (old.size != new.size) return false
        for (i in old.indices) {
            val oldZone = old[i].payload as Zone
            val newZone = new[i].payload as Zone
            if (oldZone != newZone) return false
        }
        return true
    }

    /**
     * Has three outcomes. No pending zones empties the policy and stops checking. No active groups
     * empties the policy but still schedules the next check. Otherwise it reloads the policy only
     * on change, then schedules the next check.
     */
    private fun updateSchedule(reason: String) {
        if (pendingSchedules.isEmpty()) {
            currentSections = null
            policy.load(emptyList(), this)
            cancelCheckTask()
            return
        }

        // Works from a time 5,000 ms ahead of the clock; the same value goes to scheduleNextCheck,
        // so the check delay is measured from it too.
        val now = System.currentTimeMillis() + 5 * 1000L
        val notSame: Boolean
        val zone = TimeZone.getDefault()
        // Sets the current default time zone on every update, so a zone change applies at the next
        // computation.
        timeline.timeZone = zone
        val sections = timeline.computeGroups(now, pendingSchedules)
        if (sections.isEmpty()) {
            currentSections = null
            policy.load(emptyList(), this)
            scheduleNextCheck(now)
            return
        }

        notSame = !sameSchedules(currentSections, sections)
        if (notSame) {
            // The policy gets the flattened, reordered list. currentSections changes only on this
            // path, so an unchanged result leaves the policy's playlist untouched.
            val played = TimerangeScheduler.flattenSections(sections)
            moveSectionsToEnd(played)
            currentSections = sections
            policy.load(played, this)
        }

        scheduleNextCheck(now)
    }

    /**
     * Posts checkNext with a delay of next minus now: now 10:00:05 and next 10:30:00 give
     * 1,795,000 ms. When there is no next check (-1), no task remains, because the old one was
     * cancelled first.
     */
    private fun scheduleNextCheck(now: Long) {
        cancelCheckTask()

        val next = timeline.findNextCheck(now, pendingSchedules)?.time ?: -1L
        if (next == -1L) return

        checkTask =
            taskQueue.postTaskDelayed(SupplierTask(::checkNext), next - now) as SupplierTask<*>

        Logger2.errorFormat(
            "player",
            "%s~ scheduleNextCheck: %s",
            "AdScheduler",
            TimeRangeParser.formatDateTime(next),
        )
    }

    /**
     * Version of the last AdTask that carried schedules; a task without schedules leaves it
     * unchanged.
     */
    private var contentVersion = 0L

    private var dataHelper: AdDataHelper? = null

    /**
     * Starts the ad data (stored task, dispatch version, IM "content_updated" ad_cf): every task it
     * reports is played here through setPlayTask. Later calls do nothing.
     */
    fun start() {
        if (dataHelper != null) return
        val helper = AdDataHelper(AdListener { task -> setPlayTask(task) })
        dataHelper = helper
        helper.start()
    }

    /** The scheduler the main player lists (this CachePlayer itself). */
    fun getPlayer(): AdScheduler = this

    /**
     * Replaces the pending zones rather than merging them. A null task, or one without schedules,
     * leaves none, and updateSchedule then empties the policy.
     */
    fun setPlayTask(task: AdTask?) {
        pendingSchedules.clear()
        if (task?.schedules != null) {
            contentVersion = task.version
            for (s in task.schedules) {
                // Keeps scheduled types, anything with a time range, and mode 1 (full day); others are
                // dropped.
                if (TimerangeScheduler.isScheduledType(s.mode) ||
                    s.timeRange != null ||
                    s.mode == ScheduleMode.FULL_DAY
                ) {
                    pendingSchedules.add(s)
                }
            }
        }
        updateSchedule("play-task-changed")
    }

    override fun notifyItem(
        sections: List<Section>,
        reason: String,
    ) {
        // Forwards the sections and the reason unchanged, together with this scheduler's cache, to
        // playSections.
        playSections(sections, mCache, reason)
    }

    /**
     * Writes the pending zones with their ranges and items, then the flattened current sections
     * marked [+] playing, [-] preparing or [ ] other, then the policy's own log. It stops early
     * when there are no pending zones or no computed sections.
     */
    override fun dumpPlayList(
        saveTo: StringBuilder,
        pre: String,
    ) {
        saveTo.append("    content version:").append(contentVersion).append("\n")

        if (pendingSchedules.isEmpty()) {
            saveTo.append(pre).append("No sections\n")
            return
        }

        saveTo.append(pre).append("Ad schedules:\n")
        for (sch in pendingSchedules) {
            @Suppress("UNCHECKED_CAST")
            val sections = sch.timeRanges as List<TimeRange>?
            val range = sch.timeRange
            saveTo
                .append(pre)
                .append(" id[")
                .append(sch.serial)
                .append("], exclusive[")
                .append(sch.exclusive)
                .append("] ")
                .append(ScheduleMode.toName(sch.mode))
                .append(" - ")
            // The list of ranges takes precedence; the single timeRange is printed only when that
            // list is null or empty.
            if (!sections.isNullOrEmpty()) {
                saveTo.append('[')
                for (planned in sections) {
                    if (planned.fullDay) saveTo.append("fullday-")
                    saveTo.append(TimeRangeUtils.formatTime(planned.start, sch.mode))
                    saveTo.append("~")
                    saveTo.append(TimeRangeUtils.formatTime(planned.end, sch.mode))
                    saveTo.append(", ")
                }
                saveTo.append("]\n")
            } else if (range != null) {
                saveTo.append('[').append(TimeRangeParser.format(range.start)).append("~").append(
                    TimeRangeParser.format(range.end),
                ).append("]\n")
            } else {
                saveTo.append("no range!\n")
            }
            @Suppress("UNCHECKED_CAST")
            val items = sch.items as List<Section>?
            if (items.isNullOrEmpty()) {
                saveTo.append(pre).append("  No sections\n")
                continue
            }
            for (item in items) {
                saveTo
                    .append(pre)
                    .append("  ")
                    .append(dumpItemInfo(item, mCache))
            }
        }

        saveTo.append(pre).append("cal sections(May be include fullday sections):\n")

        val schedules = currentSections
        if (schedules == null) {
            saveTo.append(pre).append("  No current playing list!\n")
            return
        }

        // Flattens currentSections again without moveSectionsToEnd, so this list can differ in
        // order from the one the policy holds.
        val sections = TimerangeScheduler.flattenSections(schedules)
        if (sections.isEmpty()) {
            saveTo.append(pre).append("  No current playing list!\n")
            return
        }

        val exclusive = hasExclusiveSection(schedules)
        val earliestEnd = earliestSectionEnd(schedules)
        val latestEnd = latestSectionEnd(schedules)
        saveTo
            .append(pre)
            .append(" exclusive:")
            .append(exclusive)
            .append(", time:")
            .append(TimeRangeParser.formatDateTime(earliestEnd))
            .append(" - ")
            .append(TimeRangeParser.formatDateTime(latestEnd))
            .append("\n")
        val playing = playingInfo
        val preparing = preparingInfo

        for (item in sections) {
            saveTo.append(pre)
            // Matches by section key against the data of the playing and preparing items; when
            // both match, the playing marker wins.
            if (playing != null && item != null && item.key == (playing.item.data as Section).key) {
                saveTo.append("  [+]")
            } else if (preparing != null && item != null && item.key == (preparing.item.data as Section).key) {
                saveTo.append("  [-]")
            } else {
                saveTo.append("  [ ]")
            }
            saveTo.append(dumpItemInfo(item, mCache))
        }

        policy.writeLog(saveTo, pre)
    }

    /**
     * Marks one section the same way dumpPlayList does, returning early once the playing match is
     * written.
     */
    override fun describe(to: StringBuilder, section: Section) {
        val playing = playingInfo
        val preparing = preparingInfo
        if (playing != null && section.key == (playing.item.data as Section).key) {
            to.append("[+]")
            to.append(dumpItemInfo(section, mCache))
            return
        }
        if (preparing != null && section.key == (preparing.item.data as Section).key) {
            to.append("[-]")
        } else {
            to.append("[ ]")
        }
        to.append(dumpItemInfo(section, mCache))
    }

    override fun onItemStateChanged(
        item: PlayItem,
        state: Int,
        extra: Any?,
    ) {
        super.onItemStateChanged(item, state, extra)
        // STARTED records when the item began; PLAY_END and RELEASED report how long it played.
        when (state) {
            PlayItem.STARTED -> {
                playStartTime = SystemClock.elapsedRealtime()
                playingItem = item
            }
            PlayItem.PLAY_END -> {
                // Each play is reported at most once: the fields reset after reporting, so a later
                // RELEASED for the same item fails the playingItem check.
                if (playStartTime == 0L || playingItem != item) return
                policy.adPlayed(item.data as Section, SystemClock.elapsedRealtime() - playStartTime)
                playStartTime = 0L
                playingItem = null
            }
            PlayItem.RELEASED -> {
                // Unlike PLAY_END, this does not require a non-zero playStartTime.
                if (playingItem != item) return
                policy.adPlayed(item.data as Section, SystemClock.elapsedRealtime() - playStartTime)
                playStartTime = 0L
                playingItem = null
            }
        }
    }

    override fun onOkPlayChanged(
        okPlay: Boolean,
        nowInfo: ScheduleInfo?,
    ) {
        super.onOkPlayChanged(okPlay, nowInfo)
        // The policy runs while the scheduler may play: resume when okPlay is true, pause when it is false.
        if (okPlay) {
            policy.resume()
        } else {
            policy.pause()
        }
    }
}
