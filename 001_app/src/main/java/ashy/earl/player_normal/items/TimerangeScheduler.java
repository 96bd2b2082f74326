package ashy.earl.player_normal.items;

import app.task.ActionKey;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import com.dorsazo.player.base.app.AppContext;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;

import app.cache2.CacheManager;

import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;

import app.core.Logger2;

import timerange.NextTime;
import timerange.TimeRangeCalculator;
import timerange.TimeGroup;
import timerange.TimePoint;

import app.resource.ResourceKey;

import app.schedule.ScheduleMode;
import app.schedule.TimeRange;

import schedule.timerange.TimeRangeParser;
import schedule.timerange.TimeRangeUtils;

import clock.TimeChangeWatcher;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Plays the sections of time-range zones while their ranges are active, and appends the full-day
 * items unless an active zone is exclusive. At most one check task is pending, timed for the next
 * range start.
 */
public class TimerangeScheduler extends CachePlayer {
    /**
     * Task key used to post checkNext on the handler. receiver is the scheduler that was passed to
     * TaskFactory.create.
     */
    private static final ActionKey CHECK_NEXT = new ActionKey(TimerangeScheduler.class, "checkNext") {
        @Override
        public Object run(Object receiver, EventArgs args) {
            return invoke((TimerangeScheduler) receiver, (EmptyEventArgs) args);
        }

        public Void invoke(TimerangeScheduler scheduler, EmptyEventArgs args) {
            TimerangeScheduler.invokeCheckNext(scheduler);
            return null;
        }
    };
    private final CacheManager owner;
    private final List<Zone> timerangeTasks = new ArrayList<Zone>();
    private final List<Section> fulldayItems = new ArrayList<Section>();
    private final TaskExecutor handler;
    private final TimeRangeCalculator rangeCalculator;
    /**
     * Kept in a field so that the same instance is registered in onStart and unregistered in
     * onStop.
     */
    private final TimeChangeWatcher.Listener timeChangeListener = which -> onTimeChanged(which);

    private long contentVersion;
    private Task nextCheckTask;
    private int displayState;
    /**
     * Entries resolved by the last refresh, or null when nothing is active. Each new resolution is
     * compared against them so the same zones do not restart playback.
     */
    private List<TimeGroup> currentSections;

    public TimerangeScheduler(CacheManager owner) {
        this(owner, "TimerangeScheduler");
    }

    public TimerangeScheduler(CacheManager owner, String tag) {
        super(tag);
        this.displayState = 1;
        this.handler = AppContext.getTaskExecutor();
        this.rangeCalculator = new TimeRangeCalculator();

        this.owner = owner;
        this.setOneItemAlwaysPlay(true);

        // Ranges are resolved in the device's default zone. onTimeChanged reads it again when the
        // zone changes.
        this.rangeCalculator.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Compares two lists of <code>TimeGroup</code>s for equality based on their zones.
     * <p>
     *
     * @param schedules1 The first list,
     * @param schedules2 The second list.
     * @return True if the two lists are considered to be the same false otherwise.
     */
    private boolean sameSchedules(List<TimeGroup> schedules1, List<TimeGroup> schedules2) {
        if (schedules1 == schedules2) {
            return true;
        }

        if (schedules1 == null || schedules2 == null) {
            return false;
        }

        final int count = schedules1.size();
        if (count != schedules2.size()) {
            return false;
        }

        // Order matters here: the same zones in a different order count as a change.
        for (int i = 0; i < count; ++i) {
            Zone section1 = (Zone) schedules1.get(i).getPayload();
            Zone section2 = (Zone) schedules2.get(i).getPayload();
            if (!section1.equals(section2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 判定是否定时播放类型
     */
    public static boolean isScheduledType(int mode) {
        // True only for modes 2 to 6. Mode 1 is collected as full-day items by the update
        // methods.
        return mode == 4 ||
                mode == 3 ||
                mode == 2 ||
                mode == 5 ||
                mode == 6;
    }

    /**
     * Called when the system time or time zone changes
     */
    private void onTimeChanged(TimeChangeWatcher.TimeChangeType which) {
        Logger2.warnFormat("player", "%s~ time changed - which: %s", logTag, which);
        // Only a time-zone change needs a new zone on the calculator, but any clock change still
        // re-resolves the ranges.
        if (which == TimeChangeWatcher.TimeChangeType.Timezone) {
            this.rangeCalculator.setTimeZone(TimeZone.getDefault());
        }
        this.refreshPlayback("time-changed");
    }

    private void refreshPlayback(String reason) {
        // No time range tasks: stop playing
        if (timerangeTasks.isEmpty()) {
            this.currentSections = null;
            stopPlayNow(reason);
            cancelNextCheck();
            return;
        }

        // Timed entries are merged with the fullday items, which go last.
        // If any timed entry is exclusive, the fullday items are left out.
        final long current = System.currentTimeMillis();
        // Ranges are resolved 3 s ahead of now. The same instant drives the stop decision, the
        // play delay and the next check below.
        final long next = current + 3000;
        List<TimeGroup> schedules = this.resolveSections(next, this.timerangeTasks, this.fulldayItems);
        if (schedules == null) {
            // No timed entry is active.

            // If we are currently displaying something we have
            // to decide what to do with it.
            if (this.currentSections != null) {
                // Milliseconds until the latest end among the shown entries. With no spans,
                // latestEnd returns now plus one day, so this is about 86400000 and playback stops
                // at once.
                long secondsToEnd = latestEnd(this.currentSections) - current;
                // Example: an entry ending 2000 ms from now gives stopPlayAt(elapsedRealtime +
                // 2000), which moves the wall-clock gap onto the monotonic clock.
                if (secondsToEnd <= 3000) {
                    // If we know that its ending in less than 3s,
                    // keep showing it until it ends.
                    stopPlayAt(secondsToEnd + SystemClock.elapsedRealtime(), reason);
                } else {
                    stopPlayNow(reason);
                }
            } else {
                stopPlayNow(reason);
            }
            // Cleared only after the stop decision, because that decision reads the old entries.
            this.currentSections = null;
            // Still scheduled, so a range that starts later resumes playback.
            this.scheduleNextCheck(next);
            return;
        }

        // Show when items have changed
        if (!this.sameSchedules(this.currentSections, schedules)) {
            // flattenSections builds a new list, so reordering it does not touch the entries.
            List<Section> sections = flattenSections(schedules);
            this.reorderItems(sections);
            this.currentSections = schedules;
            sections = FulldayScheduler.filterByDisplay(sections, displayState);
            // The lookahead instant expressed on the elapsedRealtime clock. Example: if 10 ms have
            // passed since current, this is elapsedRealtime + 2990.
            final long delayDur = next - System.currentTimeMillis() + SystemClock.elapsedRealtime();
            int timeout = Integer.MAX_VALUE;
            int keep = -1;
            // Only a single remaining section gets keep = 0; otherwise -1 is passed.
            if (sections != null && sections.size() == 1) {
                keep = 0;
            }
            playSections(sections, timeout, keep, 4, delayDur, owner, reason);
        }
        // Schedules next check
        this.scheduleNextCheck(next);
    }

    /**
     * The delay is measured from currentTime, which refreshPlayback passes as now + 3000. The
     * check therefore fires about 3 s before the start, and its own lookahead lands on it: a start
     * at 10:00:00 is checked at 09:59:57.
     */
    private void scheduleNextCheck(long currentTime) {
        // Keeps at most one pending check.
        this.cancelNextCheck();
        final NextTime next = this.rangeCalculator.findNextCheck(currentTime, this.timerangeTasks);
        final long nextTime = next != null ? next.getTime() : -1;
        // A null result or -1 means there is no later start, so no timer is posted.
        if (nextTime == -1) {
            // There is nothing to wait for. No point in scheduling
            // a timer.
            return;
        }
        this.nextCheckTask = TaskFactory.create(CHECK_NEXT, this);
        this.handler.postDelayed((DelayedTask) this.nextCheckTask, nextTime - currentTime);
        Logger2.errorFormat("player", "%s~ scheduleNextCheck: %s", logTag, TimeRangeParser.formatDateTime(nextTime));
    }

    /**
     * move initiative items to tail, and sort them by playOrder from low to high
     */
    private void reorderItems(List<Section> result) {
        // reorder the items
        List<Section> initiatives = new ArrayList<>();
        for (Section item : result) {
            // Mutates the given list. Items with playOrder 0 keep their relative order at the
            // head, and all others are sorted and moved behind them.
            if (item.playOrder == 0) {
                continue;
            }
            initiatives.add(item);
        }
        Collections.sort(initiatives, ITEM_COMPARATOR);
        result.removeAll(initiatives);
        result.addAll(initiatives);
    }

    static void invokeCheckNext(TimerangeScheduler scheduler) {
        scheduler.checkNext();
    }

    private void cancelNextCheck() {
        if (this.nextCheckTask != null) {
            this.nextCheckTask.cancel();
            this.nextCheckTask = null;
        }
    }

    private void checkNext() {
        Logger2.errorFormat("player", "%s~ checkNext", logTag);
        // Cleared before refreshing, so that cancelNextCheck inside the refresh does not cancel
        // the task that is running now.
        this.nextCheckTask = null;

        this.refreshPlayback("check-next");
    }

    /**
     * Collects the sections of all zones linked to a list of
     * <code>TimeGroup</code>s into one list.
     * <p/>
     *
     * @param result A list of entries mapping time intervals to zones.
     * @return The sections of all zones in <code>result</code>.
     */
    public static List<Section> flattenSections(List<TimeGroup> result) {
        ArrayList<Section> playItems = new ArrayList<Section>();
        for (TimeGroup entry : result) {
            Zone section = (Zone) entry.getPayload();
            // An input whose zones are all empty yields an empty list, never null.
            if (section.items == null || section.items.isEmpty()) {
                // Skip section without items
                continue;
            }
            playItems.addAll(section.items);
        }
        return playItems;
    }

    /**
     * Returns the earliest starting time of any zone in a list.
     * <p>
     *
     * @param result The list of section entries.
     * @return The earliest starting time of any zone in <code>result</code>.
     */
    private long earliestStart(List<TimeGroup> result) {
        long min = Long.MAX_VALUE;
        for (TimeGroup entry : result) {
            List<TimePoint> ranges = entry.getPoints();
            if (ranges == null || ranges.isEmpty()) {
                // There are no ranges and hence nothing to do.
                continue;
            }
            for (TimePoint range : ranges) {
                if (range.getStart() < min) {
                    min = range.getStart();
                }
            }
        }

        // With no spans at all, the current time is returned.
        if (min == Long.MAX_VALUE) {
            return System.currentTimeMillis();
        }

        return min;
    }

    /**
     * Returns the latest end time of any zone in a list.
     * <p>
     *
     * @param result The list of section entries.
     * @return The latest end time of any zone in <code>result</code>.
     */
    private long latestEnd(List<TimeGroup> result) {
        long max = Long.MIN_VALUE;
        for (TimeGroup entry : result) {
            List<TimePoint> ranges = entry.getPoints();
            if (ranges == null || ranges.isEmpty()) {
                // There are no ranges and hence nothing to do.
                continue;
            }
            for (TimePoint range : ranges) {
                if (range.getEnd() > max) {
                    max = range.getEnd();
                }
            }
        }

        // With no spans at all, the result falls back to one day (86400000 ms) from now.
        if (max == Long.MIN_VALUE) {
            return System.currentTimeMillis() + 86400000L;
        }

        return max;
    }

    /**
     * Returns true if <code>result</code> contains any exclusive sections and
     * false if not.
     *
     * @param result The list of section entries.
     * @return True if <code>result</code> contains any exclusive sections and
     * false if not.
     */
    private boolean hasExclusive(List<TimeGroup> result) {
        // A zone counts as exclusive when its exclusive flag is set; one such zone is enough.
        for (TimeGroup entry : result) {
            Zone section = (Zone) entry.getPayload();
            if (section.exclusive) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current switch state of on display/off display,
     * each Scheduler can react differently
     *
     * @param displayState
     */
    public void setOnDisplay(int displayState) {
        // The new state is stored even when nothing is active, and the next refresh applies it.
        if (this.displayState == displayState) {
            return;
        }
        Logger2.debugFormat("TimerangeScheduler", "setOnDisplay: %s -> %s",
                Section.screenName(this.displayState), Section.screenName(displayState));
        this.displayState = displayState;

        // filter by display state
        List<TimeGroup> schedules = this.currentSections;
        if (schedules == null) {
            return;
        }
        // Only reorders and refilters the current entries; the ranges are not resolved again.
        List<Section> sections = flattenSections(schedules);
        this.reorderItems(sections);
        sections = FulldayScheduler.filterByDisplay(sections, this.displayState);
        playSections(sections, owner, "on-display-changed");
    }

    public void updateTasks(PlaySection tasks) {
        // Both lists are rebuilt from scratch on every update, and the refresh at the end applies
        // the result.
        this.timerangeTasks.clear();
        this.fulldayItems.clear();

        // A null PlaySection keeps the previous content version but still clears all zones.
        if (tasks != null) {
            this.contentVersion = tasks.version;
        }

        if (tasks != null && tasks.zones != null) {
            for (Zone timerangeTask : tasks.zones) {
                // A zone with a timeRange counts as timed even when its mode is 1. Mode-1 zones
                // without one feed their items into the full-day list, and any other mode is
                // dropped.
                if (timerangeTask.exclusive || timerangeTask.offset > 0) {
                    // skip exclusive && delay zone
                    continue;
                }
                // Separate the task lists: scheduled zones and fullday items.
                if (isScheduledType(timerangeTask.mode) || timerangeTask.timeRange != null) {
                    this.timerangeTasks.add(timerangeTask);
                } else if (timerangeTask.mode == ScheduleMode.FULL_DAY) {
                    if (timerangeTask.items != null) {
                        this.fulldayItems.addAll(timerangeTask.items);
                    }
                }
            }
        }

        this.refreshPlayback("play-task-changed");
    }

    /**
     * Same as updateTasks but keeps only exclusive zones. contentVersion is not changed here.
     */
    void updateExclusiveTasks(PlaySection tasks) {
        this.timerangeTasks.clear();
        this.fulldayItems.clear();

        if (tasks != null && tasks.zones != null) {
            for (Zone timerangeTask : tasks.zones) {
                if (!timerangeTask.exclusive || timerangeTask.offset > 0) {
                    // skip non-exclusive && delay zone
                    continue;
                }
                // Separate the task lists: scheduled zones and fullday items.
                if (isScheduledType(timerangeTask.mode) || timerangeTask.timeRange != null) {
                    this.timerangeTasks.add(timerangeTask);
                } else if (timerangeTask.mode == ScheduleMode.FULL_DAY) {
                    if (timerangeTask.items != null) {
                        this.fulldayItems.addAll(timerangeTask.items);
                    }
                }
            }
        }

        this.refreshPlayback("play-task-changed");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Time changes are followed only between onStart and onStop.
        TimeChangeWatcher.addListener(this.timeChangeListener);
        this.refreshPlayback("on-start");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TimeChangeWatcher.removeListener(this.timeChangeListener);
    }

    /**
     * Calculates a list of <code>Section</code>s that must be displayed. The list
     * contains <code>TimeGroup</code>s.
     *
     * @param schedules The list of sections that we have to resolve.
     * @return A list of <code>TimeGroup</code>s that indicates when and what
     * sections must be displayed.
     */
    public List<TimeGroup> resolveSections(long currentTime, List<Zone> schedules, List<Section> fulldayItems) {
        // Returns null rather than an empty list when no zone is active, and refreshPlayback
        // treats that as a stop.
        if (schedules == null || schedules.isEmpty()) {
            return null;
        }
        List<TimeGroup> result = this.rangeCalculator.computeGroups(currentTime, schedules);
        if (result.isEmpty() || fulldayItems == null || fulldayItems.isEmpty()) {
            if (result.isEmpty()) {
                return null;
            }
            return result;
        }

        // An active exclusive zone suppresses the full-day items.
        if (this.hasExclusive(result)) {
            return result;
        }

        List<TimeGroup> merged = new ArrayList<TimeGroup>(result);
        // Full-day items are wrapped in one synthetic zone that is appended last with empty span
        // lists, so earliestStart and latestEnd ignore it.
        Zone zone = new Zone(1, 0L, false, fulldayItems, null, null);
        merged.add(new TimeGroup(zone, Collections.<TimePoint>emptyList(), Collections.<NextTime>emptyList()));
        return merged;
    }

    @Override
    protected PlayItem buildPlayItem(Section item, long timeout) {
        PlayItem playItem = super.buildPlayItem(item, timeout);
        if (playItem instanceof SectionItem) {
            SectionItem sectionItem = (SectionItem) playItem;
            // Display state 3 turns on preview for every item built.
            if (this.displayState == 3) {
                sectionItem.setPreviewEnabled();
            }
        }
        return playItem;
    }

    @Override
    public void dumpPlayList(StringBuilder result, String margin) {
        // Set when there is no resolved list, which ends the dump before the per-item lines.
        boolean hasNoData = false;
        // content version
        result.append("    content version:").append(this.contentVersion).append("\n");
        // section list
        if (this.timerangeTasks.isEmpty()) {
            result.append(margin).append("No sections\n");
            return;
        } else {
            result.append(margin).append("Timerange schedules:\n");
            for (Zone timerangeTask : this.timerangeTasks) {
                result.append(margin).append(" id[").append(timerangeTask.serial).append("], exclusive[")
                        .append(timerangeTask.exclusive).append("] ")
                        .append(ScheduleMode.toName(timerangeTask.mode))
                        .append(" - ");
                if (timerangeTask.timeRange != null) {
                    result.append("L[").append(TimeRangeParser.formatClock(timerangeTask.timeRange.start))
                            .append("~").append(TimeRangeParser.formatClock(timerangeTask.timeRange.end))
                            .append("] - ");
                }
                if (timerangeTask.timeRanges == null || timerangeTask.timeRanges.isEmpty()) {
                    result.append("no range!\n");
                } else {
                    result.append('[');
                    for (TimeRange timeRange : (List<TimeRange>) timerangeTask.timeRanges) {
                        if (timeRange.fullDay) {
                            result.append("fullday-");
                        }
                        result.append(TimeRangeUtils.formatTime(timeRange.start, timerangeTask.mode))
                                .append("~");
                        result.append(TimeRangeUtils.formatTime(timeRange.end, timerangeTask.mode))
                                .append(", ");
                    }
                    result.append("]\n");
                }
                if (timerangeTask.items == null || timerangeTask.items.isEmpty()) {
                    result.append(margin).append("  No sections\n");
                } else {
                    for (Section section : (List<Section>) timerangeTask.items) {
                        result.append(margin).append("  ").append(dumpItemInfo(section, this.owner)).append('\n');
                    }
                }
            }
        }

        // current section list
        result.append(margin).append("cal sections(May be include fullday sections):\n");
        if (this.currentSections == null) {
            result.append(margin).append("  No current playing list!\n");
            hasNoData = true;
        } else if (flattenSections(this.currentSections).isEmpty()) {
            result.append(margin).append("  No current playing list!\n");
            hasNoData = true;
        } else {
            boolean exclusive = this.hasExclusive(this.currentSections);
            long start = this.earliestStart(this.currentSections);
            long end = this.latestEnd(this.currentSections);
            result.append(margin);
            result.append("exclusive:").append(exclusive).append(", ");
            result.append("time:").append(TimeRangeParser.formatDateTime(start));
            result.append(" - ").append(TimeRangeParser.formatDateTime(end)).append("\n");
        }

        if (hasNoData) {
            // no current playing list -- nothing to do!
            return;
        }

        // current play schedule
        ScheduleInfo playing = this.getPlayingInfo();
        ScheduleInfo preparing = this.getPreparingInfo();
        List<ResourceKey> sections = this.getData();
        int prepareIndex = this.getNextPrepareIndex();
        // Markers: [+] playing, [-] preparing, [#] next prepare index, [ ] otherwise. The first
        // two are matched by uri equality.
        for (int index = 0, size = sections.size(); index < size; ++index) {
            Section section = (Section) sections.get(index);
            result.append(margin);
            if (playing != null && null != section &&
                    section.uri.equals(((Section) playing.item.getData()).uri)
                    ) {
                result.append(" [+]");
            } else if (preparing != null && null != section &&
                    section.uri.equals(((Section) preparing.item.getData()).uri)
                    ) {
                result.append(" [-]");
            } else if (prepareIndex == index) {
                result.append(" [#]");
            } else {
                result.append(" [ ]");
            }
            if (null != section) {
                result.append(dumpItemInfo(section, this.owner));
            }
            result.append('\n');
        }
    }

    @Override
    protected String dumpItemInfo(ResourceKey key, CacheManager owner) {
        return dumpItemInfo((Section) key, owner);
    }

    @Override
    protected void onItemStateChanged(PlayItem item, int state, Object param) {
        super.onItemStateChanged(item, state, param);
        // Items that reach PREPARED while the display state is 3 are muted.
        if (displayState == 3 && state == PlayItem.PREPARED) {
            FulldayScheduler.muteItem(item);
        }
    }

    @Override
    protected PlayItem buildPlayItem(ResourceKey key, long duration) {
        return this.buildPlayItem((Section) key, duration);
    }

    @Override
    protected String dumpItemInfo(Section item, CacheManager owner) {
        StringBuilder result = new StringBuilder(256);
        result.append(super.dumpItemInfo(item, owner));
        result.append(", playOn: ").append(Section.screenName(item.onDisplay));
        return result.toString();
    }

    private static final class ItemComparator implements Comparator<Section> {
        ItemComparator() {
        }

        /**
         * Ascending by playOrder, with ties broken by ascending scheduleId.
         */
        public int compareSections(Section lhs, Section rhs) {
            if (lhs.playOrder == rhs.playOrder) {
                return (int) (lhs.scheduleId - rhs.scheduleId);
            }
            return lhs.playOrder - rhs.playOrder;
        }

        /**
         * sorts by play order ascending, then by schedule id
         */
        public int compare(Section lhs, Section rhs) {
            return compareSections(lhs, rhs);
        }
    }

    public static final Comparator<Section> ITEM_COMPARATOR = new ItemComparator();
}
