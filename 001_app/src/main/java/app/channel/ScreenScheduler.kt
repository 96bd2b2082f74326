/*
 * Works out which sections each screen (the main screen and every sub screen) should be showing,
 * and sends a text description of that to KfcClient. ScreenScheduler listens for screen info, the
 * main play task, sub-screen tasks, KfcClient state and clock changes: a screen info change
 * rebuilds the tracker map, a task change goes to the matching tracker, and a clock change makes
 * every tracker recheck. Each ScreenTracker sorts its task's zones into exclusive, timed and
 * full-day lists and builds its state with exclusive zones first, then timed zones, then full-day
 * sections. It sends the state only when it changes and posts a delayed recheck for the next
 * schedule boundary. init registers nothing unless the screen info token contains "globex".
 */
package app.channel

import android.util.Log
import com.dorsazo.player.base.app.AppContext
import app.core.BaseService
import app.core.Logger2
import app.cover2.PlaySection
import app.cover2.Section
import app.cover2.Zone
import app.data.PlayerScreenInfo
import app.subscreen.SubScreenManager
import app.kfc2.KfcClient
import clock.TimeChangeWatcher
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import ashy.earl.player_normal.items.TimerangeScheduler
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import ipc.aidl.PlayTaskManager
import app.schedule.ScheduleMode
import timerange.TimeGroup
import timerange.TimeRangeCalculator
import schedule.timerange.TimeRangeParser
import java.util.Collections
import java.util.TimeZone

/**
 * Keeps one tracker per screen id (the main screen plus each sub screen) and pushes each tracker's
 * state text to KfcClient.
 */
class ScreenScheduler : AppBase() {
    /**
     * Keyed by server screen id. The main screen is stored under serverInfo.id, not under 0.
     */
    private val screens: HashMap<Long, ScreenTracker> = HashMap()

    /**
     * The main play task arrives as screen id 0, and updateTask resolves that id to the main
     * screen's server id.
     */
    private val taskListener = PlayTaskManager.PlayTaskListener {
        updateTask(0, it)
    }

    private val subScreenListener = SubScreenManager.SubScreenListener { screenId, task ->
        updateTask(screenId, task)
    }

    private val screenInfoListener = ScreenManager.ScreenInfoListener {
        // The `!!` throws if the listener is ever called with null info.
        refreshScreenInfo(it!!)
    }

    private val syncListener = BaseService.StateListener {
        sendScreenState()
    }

    private val timeChangeListener = TimeChangeWatcher.Listener { which ->
        if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
            Logger2.d("AcmeDisplay", null, "onTimeChange: $which")
        }
        updateAllTracker()
    }

    private fun sendScreenState() {
        // The call goes ahead only when the KfcClient state equals 3. Trackers keep their last
        // state, so every non-empty state is sent again each time this passes.
        if (KfcClient.getInstance().state != 3) {
            return
        }
        for (item in screens.values) {
            item.reportState()
        }
    }

    private fun updateTask(screenId: Long, task: PlaySection?) {
        var screenId = screenId
        // Id 0 stands for the main screen. If no screen info is available, the update is dropped,
        // and ids with no tracker are ignored too.
        if (screenId == 0L) {
            val screenInfo = ScreenManager.getInstance().screenInfo ?: return
            screenId = screenInfo.serverInfo.id
        }
        val tracker = screens[screenId] ?: return
        tracker.updateTask(task)
    }

    private fun refreshScreenInfo(info: PlayerScreenInfo) {
        val curIds = HashSet<Long>()
        curIds.add(info.serverInfo.id)
        for (item in info.subInfos) {
            curIds.add(item.id)
        }
        // screens.keys is a live view of the map, so it is compared here before the map is cleared
        // below.
        val oldIds: Set<Long> = screens.keys
        // Set equality ignores order. When the ids are the same, the existing trackers stay as
        // they are, and their tasks keep changing through the task listeners.
        if (curIds == oldIds) {
            // screen ids unchanged
            return
        }
        if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
            Logger2.d("AcmeDisplay", null, "screenInfoChanged, ids change: $curIds")
        }
        // Closing cancels each old tracker's pending recheck, so discarded trackers do not run
        // later.
        for (item in screens.values) {
            item.close()
        }
        screens.clear()
        for (id in curIds) {
            val tracker = ScreenTracker(id)
            // The main screen takes the current task from PlayTaskManager, and each sub screen
            // takes its task from SubScreenManager.
            val task = if (id == info.serverInfo.id) {
                PlayTaskManager.getInstance().currentTask
            } else {
                SubScreenManager.getInstance().getSubScreen(id)
            }
            tracker.updateTask(task)
            screens[id] = tracker
        }
    }

    private fun updateAllTracker() {
        for (item in screens.values) {
            item.recheck()
        }
    }

    /**
     * 初始化服务模块
     */
    override fun init() {
        val screenInfo = ScreenManager.getInstance().screenInfo ?: return
        if (!screenInfo.token.contains("globex")) {
            if (Logger2.isLoggable("AcmeDisplay", Log.ERROR)) {
                Logger2.e("AcmeDisplay", null, "disable by wrong env: ${screenInfo.token}")
            }
            return
        }
        if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
            Logger2.d("AcmeDisplay", null, "init with env: ${screenInfo.token}...")
        }
        ScreenManager.getInstance().addScreenInfoListener(screenInfoListener)
        PlayTaskManager.getInstance().addListener(taskListener)
        SubScreenManager.getInstance().addListener(subScreenListener)
        KfcClient.getInstance().addStateListener(syncListener)
        // The map is still empty at this point and the main id is always in curIds, so this always
        // builds the first set of trackers.
        refreshScreenInfo(screenInfo)
        TimeChangeWatcher.addListener(timeChangeListener)
    }

    override fun start() {
        initAfter(SubScreenManager.getInstance(), ScreenManager.getInstance(), PlayTaskManager.getInstance())
    }

    /**
     * Holds one screen's task, split into zone lists, and the last state text it sent. All of
     * these are rebuilt on each task change.
     */
    private class ScreenTracker(private val screenId: Long) {
        private var task: PlaySection? = null
        private val fullDaySections: ArrayList<Section> = ArrayList()
        private val scheduleSections: ArrayList<Zone> = ArrayList()
        private val exclusiveSections: ArrayList<Zone> = ArrayList()
        private var pendingUpdate: Task? = null
        private val finder: TimeRangeCalculator = TimeRangeCalculator()
        /**
         * Empty until the first setState call, and reportState sends nothing while it is empty.
         */
        private var state: String = ""

        fun updateTask(task: PlaySection?) {
            // A task equal to the current one returns here without clearing the lists or
            // scheduling a new check.
            if (this.task == task) {
                return
            }
            this.task = task
            fullDaySections.clear()
            scheduleSections.clear()
            exclusiveSections.clear()

            if (task?.zones == null) {
                if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
                    Logger2.d("AcmeDisplay", null, "screen[$screenId] taskChanged: no task")
                }
                setState("no-task")
                return
            }

            val taskSchedules = task.zones
            if (taskSchedules == null) {
                if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
                    Logger2.d("AcmeDisplay", null, "screen[$screenId] taskChanged: no schedules")
                }
                setState("no-task")
                return
            }

            for (item in taskSchedules) {
                // A zone with a scheduled type or a time range is timed; exclusive ones go
                // to exclusiveSections. Any other zone only adds its items to the full-day list.
                if (TimerangeScheduler.isScheduledType(item.mode) || item.timeRange != null) {
                    if (item.exclusive) {
                        exclusiveSections.add(item)
                    } else {
                        scheduleSections.add(item)
                    }
                } else {
                    // go to global list.
                    fullDaySections.addAll(item.items as List<Section>)
                }
            }

            if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
                Logger2.d(
                    "AcmeDisplay", null,
                    "screen[$screenId] taskChanged: ${fullDaySections.size} fullday sections, "
                            + "${exclusiveSections.size} exclusive schedules, ${scheduleSections.size} time schedules"
                )
            }

            // 重新计算状态
            recheck()
        }

        /**
         * Tries the current time first. If nothing is playing, it looks one hour ahead (3,600,000
         * ms) and reports that future state; otherwise it reports "no-current-play".
         */
        fun recheck() {
            val now = System.currentTimeMillis()
            val nowState = currentSection(now)
            if (nowState != "no-current-play") {
                // 当前有可播放项
                setState(nowState)
                scheduleNextUpdate(now)
                return
            }
            // 当前无可播放项，计算一下未来1小时的情况
            val future = now + 60 * 60 * 1000L
            val nextState = currentSection(future)
            if (nextState != "no-current-play") {
                setState(nextState)
                scheduleNextUpdate(future)
                return
            }
            // no play
            setState("no-current-play")
            scheduleNextUpdate(future)
        }

        private fun setState(state: String) {
            if (this.state == state) {
                return
            }
            this.state = state
            if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
                Logger2.d("AcmeDisplay", null, "newState[$screenId]: $state")
            }
            // This only runs when the text differs from the last state, so unchanged rechecks send
            // nothing.
            KfcClient.getInstance().sendContentInfo(state, screenId)
        }

        fun reportState() {
            if (state.isEmpty()) {
                return
            }
            if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
                Logger2.d("AcmeDisplay", null, "reportState[$screenId]: $state")
            }
            KfcClient.getInstance().sendContentInfo(state, screenId)
        }

        /**
         * 计算时间点的状态
         * */
        private fun currentSection(time: Long): String {
            // reset timezone.
            finder.setTimeZone(TimeZone.getDefault())
            // find exclusive section
            val timeSections = findCurrentSchedules(time, exclusiveSections, fullDaySections)
            // The first non-empty text wins, so exclusive zones hide timed zones.
            // reportFullDaySection does not depend on time, so while any full-day sections exist
            // this method never returns "no-current-play".
            val timeSection = reportTimeSection(timeSections)
            if (timeSection.isNotEmpty()) {
                return timeSection
            }
            val sections = findCurrentSchedules(time, scheduleSections, fullDaySections)
            val scheduleSection = reportTimeSection(sections)
            if (scheduleSection.isNotEmpty()) {
                return scheduleSection
            }
            val fullDaySection = reportFullDaySection(fullDaySections)
            if (fullDaySection.isNotEmpty()) {
                // return fullday
                return fullDaySection
            }
            return "no-current-play"
        }

        /**
         * Writes one line per section in the form " -tplName[scheduleId]" under a "+ fullday
         * sections:" header.
         */
        private fun reportFullDaySection(sections: List<Section>): String {
            if (sections.isEmpty()) {
                return ""
            }
            val builder = StringBuilder()
            builder.append("+ fullday sections:\n")
            for (item in sections) {
                builder.append(" -").append(item.tplName)
                builder.append('[').append(item.scheduleId).append("]\n")
            }
            return builder.toString()
        }

        /**
         * 默认含是否带时间点的指定时间段
         * */
        private fun findCurrentSchedules(time: Long, sections: List<Zone>, fullDaySections: List<Section>): List<TimeGroup>? {
            // Returns null when the zone list is empty or when no group matches, so the caller
            // goes on to the next priority.
            if (sections.isEmpty()) {
                return null
            }
            val entries = finder.computeGroups(time, sections)
            // If groups match but there are no full-day sections, the groups are returned as they
            // are, with no full-day entry added.
            if (entries.isEmpty() || fullDaySections.isEmpty()) {
                return if (entries.isNotEmpty()) {
                    entries
                } else {
                    null
                }
            }
            // 如果有独占项，则不需要添加全天列表
            for (item in entries) {
                val schedule = item.payload as Zone
                if (schedule.exclusive) {
                    return entries
                }
            }
            // Add fullDaySection.
            val list = ArrayList(entries)
            // This wraps the full-day sections in a FULL_DAY zone with no time lists and adds it
            // last, so the report lists it after the timed groups.
            val entry = TimeGroup(Zone(ScheduleMode.FULL_DAY, 0L, false, fullDaySections, null, null), Collections.emptyList(), Collections.emptyList())
            list.add(entry)
            return list
        }

        /**
         * Each group with items becomes a block of the form "+ id[serial], exclusive[flag]
         * L[start~end] - MODE - [ranges]" followed by one " -tplName[scheduleId]" line per
         * section. If every group has no items, the result is empty and currentSection moves on to
         * the next priority.
         */
        private fun reportTimeSection(schedules: List<TimeGroup>?): String {
            if (schedules == null || schedules.isEmpty()) {
                return ""
            }
            val builder = StringBuilder()
            for (entry in schedules) {
                val schedule = entry.payload as Zone
                @Suppress("UNCHECKED_CAST")
                val itemSections = schedule.items as List<Section>?
                if (itemSections == null || itemSections.isEmpty()) {
                    continue
                }
                builder.append("+ id[").append(schedule.serial).append("], ")
                builder.append("exclusive[").append(schedule.exclusive).append("] ")
                val timeRange = schedule.timeRange
                if (timeRange != null) {
                    builder.append("L[").append(TimeRangeParser.toClock(timeRange.start))
                    builder.append("~").append(TimeRangeParser.toClock(timeRange.end)).append("] - ")
                }
                builder.append(ScheduleMode.toName(schedule.mode)).append(" - ")

                @Suppress("UNCHECKED_CAST")
                val rangeSections = schedule.timeRanges as List<app.schedule.TimeRange>?
                if (rangeSections != null && rangeSections.isNotEmpty()) {
                    // range
                    builder.append('[')
                    for (range in rangeSections) {
                        if (range.fullDay) {
                            builder.append("fullday-")
                        }
                        builder.append(TimeRangeParser.toRangeString(range.start, schedule.mode))
                        // Every range, the last one included, is followed by ", " before the
                        // closing bracket.
                        builder.append("~").append(TimeRangeParser.toRangeString(range.end, schedule.mode)).append(", ")
                    }
                    builder.append("]\n")
                } else {
                    builder.append("no range!\n")
                }
                for (item in itemSections) {
                    builder.append(" -").append(item.tplName)
                    builder.append('[').append(item.scheduleId).append("]\n")
                }
            }
            return builder.toString()
        }

        /**
         * Cancels any pending check and takes the earlier of the next exclusive boundary and the
         * next timed boundary; a -1 means that list has none. Full-day sections never set a
         * boundary. Example: exclusive at 14:00 and timed at 13:30 gives 13:30.
         */
        private fun scheduleNextUpdate(time: Long) {
            pendingUpdate?.cancel()
            pendingUpdate = null
            var nextUpdate = Long.MAX_VALUE
            val nextExclusiveTime = finder.findNextCheck(time, exclusiveSections)?.time ?: -1L
            if (nextExclusiveTime != -1L) {
                nextUpdate = nextExclusiveTime
            }
            // 排除独占项目后，比较剩下的是否更接近这次更新
            val nextTimeSection = finder.findNextCheck(time, scheduleSections)?.time ?: -1L
            if (nextTimeSection != -1L && nextTimeSection < nextUpdate) {
                nextUpdate = nextTimeSection
            }
            // With no boundary after time, nothing is posted, and the tracker waits for a task
            // change or a clock change.
            if (nextUpdate == Long.MAX_VALUE || nextUpdate <= time) {
                if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
                    Logger2.d("AcmeDisplay", null, "scheduleNextCheck: no next check")
                }
                return
            }
            if (Logger2.isLoggable("AcmeDisplay", Log.DEBUG)) {
                Logger2.d("AcmeDisplay", null, "scheduleNextCheck: ${TimeRangeParser.formatDateTime(nextUpdate)}")
            }
            // The extra 1 ms makes the recheck run just after the boundary time.
            pendingUpdate = AppContext.getTaskExecutor().postTaskDelayed(SupplierTask(::recheck), nextUpdate - time + 1)
        }

        /**
         * This only cancels the pending recheck; the task and the state stay as they are.
         */
        fun close() {
            pendingUpdate?.cancel()
            pendingUpdate = null
        }
    }

    companion object {
        private val sInstance: ScreenScheduler by lazy { ScreenScheduler() }

        @JvmStatic
        fun getInstance(): ScreenScheduler = sInstance
    }
}
