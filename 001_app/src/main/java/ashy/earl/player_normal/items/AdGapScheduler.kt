/*
 * Plays the items of time-scheduled zones in repeating slots, where each zone recurs every offset
 * milliseconds inside its active time ranges. updateSections replaces the zone list and calls
 * reschedule. reschedule asks the TimeRangeCalculator which zones are active three seconds ahead,
 * folds them into a Schedule, restarts playback through playAt when that schedule changes, and
 * posts a check task for the next range boundary. playAt chooses what to hand to
 * CachePlayer.playSections and posts a gap task that re-enters playAt at the next slot. Each task
 * field is cancelled before it is replaced, so at most one of each kind is pending.
 */
package ashy.earl.player_normal.items

import android.text.format.DateUtils
import com.dorsazo.player.base.app.AppContext
import app.cache2.CacheManager
import app.core.Logger2
import app.cover2.PlaySection
import app.cover2.Section
import app.cover2.Zone
import ashy.earl.common.task.SupplierTask
import ashy.earl.common.task.Task
import app.schedule.ScheduleMode
import app.schedule.TimeRange
import timerange.TimeGroup
import timerange.TimeRangeCalculator
import schedule.timerange.TimeRangeParser
import schedule.timerange.TimeRangeUtils
import schedule.timerange.TimeRangeUtils.Schedule
import schedule.timerange.TimeRangeUtils.ScheduleRange
import java.util.TimeZone

class AdGapScheduler(private val cache: CacheManager) : CachePlayer("AdGapScheduler") {
    /**
     * Every schedule decision is evaluated at the current time plus this lead of 3000 ms, not at
     * the current time itself.
     */
    private val lookAheadMs = 3000L
    private val taskScheduler = AppContext.getTaskRunner()
    private val timeline = TimeRangeCalculator()
    /**
     * Holds the version of the last non-null PlaySection passed to updateSections; a null
     * PlaySection leaves it unchanged.
     */
    private var baseTime: Long = 0
    /**
     * Selects the playAt branch: per-zone slots when true, or one shared slot clock taken from the
     * first range when false.
     */
    private var mixMode = false
    private var checkTask: Task? = null
    private var gapTask: Task? = null
    /**
     * Holds only zones with a positive offset, in PlaySection order; playAt divides by the offset,
     * so zero or negative offsets must never reach it.
     */
    private val sections = arrayListOf<Zone>()

    /**
     * Rebuilds the schedule from sections. Playback is stopped and restarted only when the new
     * Schedule differs from currentSchedule, so a check that finds the same zones active leaves
     * the running slot and its gap task alone. Whenever sections is non-empty, the next check is
     * posted in both branches.
     */
    private fun reschedule(reason: String) {
        Logger2.errorFormat("page", "reCalPlayPages[%s], size:%d ", reason, sections.size)
        if (sections.isEmpty()) {
            currentSchedule = null
            playSections(null, cache, reason)
            cancelCheckTask()
            cancelGapTask()
            return
        }
        val nowCheck = System.currentTimeMillis() + lookAheadMs
        val tz = TimeZone.getDefault()
        timeline.setTimeZone(tz)
        val pagesAtTime = timeline.computeGroups(nowCheck, sections)
        val schedule = buildSchedules(pagesAtTime, nowCheck)
        if (schedule != null && schedule.ranges.isNotEmpty()) {
            if (currentSchedule != schedule) {
                playSections(null, cache, reason)
                cancelGapTask()
                currentSchedule = schedule
                playAt(nowCheck)
            }
            scheduleNextCheck(nowCheck, reason)
        } else {
            currentSchedule = null
            playSections(null, cache, reason)
            scheduleNextCheck(nowCheck, reason)
            cancelGapTask()
        }
    }

    /**
     * Null means nothing is due. reschedule compares it by equality, and playAt and dumpPlayList
     * read it.
     */
    private var currentSchedule: Schedule? = null
    /**
     * The delay is measured from l, which already includes the lead, so the check fires 3 s before
     * the boundary. For example, a boundary at 12:00:00 found from l = now + 3 s fires at
     * 11:59:57, and reschedule then evaluates exactly 12:00:00.
     */
    private fun scheduleNextCheck(l: Long, reason: String) {
        cancelCheckTask()
        val next = timeline.findNextCheck(l, sections)
        var nextTime = next?.time ?: -1L
        Logger2.errorFormat("page", "scheduleNextCheck(now:%s - %s): %s", TimeRangeParser.formatDateTime(l), reason, TimeRangeParser.formatDateTime(nextTime))
        // -1 means there is no further boundary; the old check task was already cancelled above,
        // so none remains pending.
        if (nextTime == -1L) {
            return
        }
        checkTask = taskScheduler.postTaskDelayed(SupplierTask { checkNext() }, nextTime - l)
    }

    /**
     * Replaces the zone list wholesale. A null PlaySection or null zones empties it, which makes
     * reschedule stop playback and cancel both tasks. itemCursor is reset so the new zones start
     * from their first item.
     */
    fun updateSections(playSection: PlaySection?) {
        sections.clear()
        playSection?.run {
            baseTime = version
        }
        if (playSection?.zones != null) {
            for (zone in playSection.zones) {
                if (zone.offset <= 0) continue
                sections.add(zone)
            }
        }
        itemCursor = 0
        reschedule("play-task-changed")
    }

    /**
     * Writes debug text listing the configured zones, then the computed schedule with next check
     * time, next slot time and whether a gap task exists. Each item is marked [+] when playing,
     * [-] when being prepared, and [ ] otherwise.
     */
    override fun dumpPlayList(saveTo: StringBuilder, pre: String) {
        if (sections.isEmpty()) {
            saveTo.append(pre).append("No sections\n")
            return
        }
        for (page in sections) {
            saveTo.append(pre).append(" id[").append(page.serial).append("], exclusive[").append(page.exclusive)
                .append("], gap[").append(page.offset).append("] ")
            saveTo.append(ScheduleMode.toName(page.mode)).append(" - ")
            val match = page.timeRange
            if (match != null) {
                saveTo.append("L[").append(TimeRangeParser.formatDate(match.start)).append("~")
                    .append(TimeRangeParser.formatDate(match.end)).append("] - ")
            }
            val ranges = page.timeRanges as List<TimeRange>?
            if (ranges != null && ranges.isNotEmpty()) {
                saveTo.append('[')
                for (range in ranges) {
                    if (range.fullDay) saveTo.append("fullday-")
                    saveTo.append(TimeRangeUtils.formatTime(range.start, page.mode)).append("~")
                        .append(TimeRangeUtils.formatTime(range.end, page.mode)).append(", ")
                }
                saveTo.append("]\n")
            } else {
                saveTo.append("no range!\n")
            }
            // This local list shadows the sections field only inside the loop; the calls after the
            // loop still read the field.
            val sections = page.items as List<Section>?
            if (sections != null && sections.isNotEmpty()) {
                for (section in sections) {
                    saveTo.append(pre).append("  ").append(dumpItemInfo(section, cache)).append('\n')
                }
            } else {
                saveTo.append(pre).append("  No sections\n")
            }
        }
        saveTo.append(pre).append("cal sections:\n")
        val schedule = currentSchedule
        if (schedule == null || schedule.ranges.isEmpty()) {
            saveTo.append(pre).append("  No current playing list!\n")
            val next = timeline.findNextCheck(System.currentTimeMillis(), sections)
            val nextTime = next?.time ?: -1L
            saveTo.append(pre).append("  Next check time: ").append(TimeRangeParser.formatDateTime(nextTime)).append("\n")
            return
        }
        val next = timeline.findNextCheck(System.currentTimeMillis(), sections)
        val nextTime = next?.time ?: -1L
        saveTo.append(pre).append("  Next check time: ").append(TimeRangeParser.formatDateTime(nextTime)).append("\n")
        // nextGapTime is -1 when no slot is pending, and is then printed as non.
        val nextPlayTime = if (nextGapTime == -1L) "non" else TimeRangeParser.formatDateTime(nextGapTime)
        saveTo.append(pre).append("  Next play time:").append(nextPlayTime).append(", in-gap:").append(gapTask != null).append("\n")
        val current = playingInfo
        val preparing = preparingInfo
        saveTo.append(pre).append("------------ current list -------------\n")
        for (range in schedule.ranges) {
            val zone = range.schedule as Zone
            saveTo.append(pre).append("exclusive:").append(zone.exclusive).append(" gap:").append(zone.offset)
            saveTo.append(", time:").append(TimeRangeParser.formatDateTime(range.startTime)).append(" - ")
                .append(TimeRangeParser.formatDateTime(range.endTime)).append("\n")
            for (item in zone.items as List<Section>) {
                saveTo.append(pre)
                if (current != null && current.item.getData() === item) {
                    saveTo.append(" [+]")
                } else if (preparing != null && preparing.item.getData() === item) {
                    saveTo.append(" [-]")
                } else {
                    saveTo.append(" [ ]")
                }
                saveTo.append(dumpItemInfo(item, cache)).append("\n")
            }
        }
        saveTo.append(pre).append("------------ playing list -------------\n")
        for (item in this.data) {
            saveTo.append(pre)
            if (current != null && current.item.getData() === item) {
                saveTo.append(" [+]")
            } else if (preparing != null && preparing.item.getData() === item) {
                saveTo.append(" [-]")
            } else {
                saveTo.append(" [ ]")
            }
            saveTo.append(dumpItemInfo(item, cache)).append("\n")
        }
    }

    private fun cancelCheckTask() {
        checkTask?.let { task ->
            task.cancel()
            checkTask = null
        }
    }

    private fun cancelGapTask() {
        gapTask?.let { task ->
            task.cancel()
            gapTask = null
        }
    }

    /**
     * Runs from the check task. The field is cleared first because this task has already fired,
     * and reschedule then posts a new one.
     */
    private fun checkNext() {
        Logger2.error("page", logTag + "~ checkNext")
        this.checkTask = null
        reschedule("check-next")
    }

    /**
     * Turns each active group into one ScheduleRange, spanning its first point's start to its last
     * point's end, or nowCheck to one day later when it has no points. The Schedule's bounds are
     * the smallest start and largest end over all points, with the same one-day fallback when no
     * group has points. Returns null for no groups.
     */
    private fun buildSchedules(pages: List<TimeGroup>?, nowCheck: Long): Schedule? {
        if (pages == null || pages.isEmpty()) return null
        val ranges = arrayListOf<ScheduleRange>()
        var minStartTime = Long.MAX_VALUE
        var maxEndTime = Long.MIN_VALUE
        for (segment in pages) {
            val page = segment.payload as Zone
            val allRanges = segment.points
            var startTime = nowCheck
            var endTime = nowCheck + DateUtils.DAY_IN_MILLIS
            if (allRanges == null || allRanges.isEmpty()) {
                ranges.add(ScheduleRange(startTime, endTime, page))
            } else {
                when {
                    allRanges.any { it.start < minStartTime } -> {
                        minStartTime = allRanges.minOf { it.start }
                    }
                }
                when {
                    allRanges.any { it.end > maxEndTime } -> {
                        maxEndTime = allRanges.maxOf { it.end }
                    }
                }
                startTime = allRanges[0].start
                endTime = allRanges[allRanges.size - 1].end
                ranges.add(ScheduleRange(startTime, endTime, page))
            }
        }
        if (minStartTime == Long.MAX_VALUE) minStartTime = nowCheck
        if (maxEndTime == Long.MIN_VALUE) maxEndTime = nowCheck + DateUtils.DAY_IN_MILLIS
        return Schedule(minStartTime, maxEndTime, ranges)
    }

    private var itemCursor = 0 // (时间片可能包含多个项目，当时间片不完整包含时，需要记录播放下一个时间片的项目位置)
    /**
     * Takes consecutive items from itemCursor until their durations, given in seconds, reach
     * duration in ms, then advances the cursor and wraps it to 0 at the end. It never wraps within
     * one call, so the result can be shorter than duration. Example: durations 10 s, 20 s, 30 s,
     * duration 25000, cursor 0 yields the first two items (30000 ≥ 25000) and cursor 2; the next
     * call yields the 30 s item and cursor 0.
     */
    private fun takeSections(src: List<Section>, duration: Long): List<Section> {
        val out = arrayListOf<Section>()
        // A cursor outside the list, for example after the list shrank, restarts from 0.
        var pos = if (itemCursor in src.indices) itemCursor else 0
        var total = 0L
        for (i in pos until src.size) {
            val s = src[i]
            out.add(s)
            total += (s.duration * 1000f).toLong()
            if (total >= duration) break
        }
        itemCursor = pos + out.size
        if (itemCursor >= src.size) itemCursor = 0
        return out
    }

    /**
     * Holds the slot time the pending gap task targets, or -1 when none; it is 0 until the first
     * playAt sets it.
     */
    private var nextGapTime: Long = 0
    /**
     * Runs from the gap task and evaluates the next slot with the same 3 s lead as reschedule.
     */
    private fun gap() {
        val now = System.currentTimeMillis()
        val gapTime = now + lookAheadMs
        playAt(gapTime)
    }

    /**
     * exactWithDelay is the lead-adjusted moment to evaluate. Any earlier gap task is cancelled so
     * only the one posted here stays pending.
     */
    private fun playAt(exactWithDelay: Long) {
        cancelGapTask()
        val schedule = currentSchedule ?: return
        if (mixMode) {
            val targetSections = arrayListOf<Section>()
            var nextGap = Long.MAX_VALUE
            for (it in schedule.ranges) {
                // Ranges that have already ended add neither items nor a wake-up time.
                if (exactWithDelay > it.endTime) continue // ignore
                var startTime = it.startTime
                // not started yet: wake up at its start
                if (exactWithDelay < startTime && startTime < nextGap) {
                    nextGap = startTime
                    continue
                }
                val page = it.schedule as Zone
                val gapTime = page.offset
                // Aligns to the latest slot start at or before exactWithDelay. Example: start
                // 1000, offset 600000 and exactWithDelay 1501000 give 1000 + 2 × 600000 = 1201000.
                startTime += ((exactWithDelay - startTime) / gapTime) * gapTime

                // 如果满足当前时间处在播放范围则播放
                val stopTime = startTime + page.totalDuration
                if (startTime <= exactWithDelay && exactWithDelay <= stopTime) {
                    targetSections.addAll(page.items as List<Section>)
                }

                // 累计计算下次需要休眠的时间
                val nextTime = startTime + page.offset
                if (nextTime < nextGap) nextGap = nextTime
            }
            if (targetSections.isNotEmpty()) {
                // Items of every zone whose slot is open are merged into one list.
                playSections(targetSections, 1, 0, 1, 0L, cache, "mix-play")
            } else {
                playSections(null, cache, "no-pages")
            }
            if (nextGap != Long.MAX_VALUE) {
                nextGapTime = nextGap
                gapTask = taskScheduler.postTaskDelayed(SupplierTask { gap() }, nextGap - exactWithDelay)
            } else {
                nextGapTime = -1
            }
        } else {
            var totalDuration: Long = 0
            val allSections = arrayListOf<Section>()
            for (range in schedule.ranges) {
                val page = range.schedule as Zone
                allSections.addAll(page.items as List<Section>)
                totalDuration += page.totalDuration
            }
            // With zero total duration nothing is played and no gap task is posted, so only the
            // check task can restart playback.
            if (totalDuration == 0L) {
                playSections(null, cache, "no-pages")
                return
            }
            // The first range's start and offset act as the slot clock for all zones.
            val page = schedule.ranges[0].schedule as Zone
            val gapTime = page.offset
            val startTime = schedule.ranges[0].startTime
            val currentGap = startTime + ((exactWithDelay - startTime) / gapTime) * gapTime

            // 主动检查时间是否满足播放要求
            val minPlayDuration = totalDuration.coerceAtMost(gapTime)
            // Once past the slot's play window nothing new is started, but the next slot is still
            // scheduled.
            if (exactWithDelay <= currentGap + minPlayDuration) {
                playSections(takeSections(allSections, minPlayDuration), 1, 0, 2, 0L, cache, "mix-play")
            }
            val nextGap = currentGap + gapTime
            nextGapTime = nextGap
            gapTask = taskScheduler.postTaskDelayed(SupplierTask { gap() }, nextGap - exactWithDelay)
        }
    }
}
