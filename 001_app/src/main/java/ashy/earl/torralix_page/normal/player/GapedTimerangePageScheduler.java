/*
 * Schedules pages that play in repeating cycles inside time ranges, where each cycle plays for a
 * while and then leaves a gap. onPlayListChanged keeps the qualifying PlayTasks, recalcPlayPages
 * asks the TimeRangeCalculator which groups are in range four seconds ahead and turns them into a
 * Schedule, and schedulePlay decides what plays now and when to look again. Two timers drive it:
 * checkNextFuture fires at the next range boundary and reruns recalcPlayPages, and delayPlayFuture
 * fires at the next cycle edge and reruns schedulePlay. In mix mode every range whose cycle window
 * covers now adds its pages; otherwise the first range sets the timing, pickPages rotates through
 * all pooled pages, and the player is paused during gaps.
 */
package ashy.earl.torralix_page.normal.player;

import android.os.SystemProperties;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.torralix_page.core.TorralixPageManager;
import ashy.earl.torralix_page.core.PageItem.ScheduleInfo;

import app.cache2.CacheManager;

import timerange.NextTime;
import timerange.TimeGroup;
import timerange.TimePoint;
import timerange.TimeRangeCalculator;

import app.rensavel.ChannelManager;

import clock.TimeChangeWatcher;
import clock.TimeChangeWatcher.TimeChangeType;

import com.dorsazo.player.base.app.AppContext;

import torralix.TorralixPlayList.PlayPage;
import torralix.TorralixPlayList.PlayTask;

import app.page2.PageContents;
import app.page2.PageTasks;

import app.schedule.ScheduleMode;
import app.schedule.TimeRange;

import app.task.ActionKey;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.download.TaskFactory;

import timerange.TimeRangeHelper;
import schedule.timerange.TimeRangeParser;
import schedule.timerange.TimeRangeUtils;
import schedule.timerange.TimeRangeUtils.Schedule;
import schedule.timerange.TimeRangeUtils.ScheduleRange;

import app.core.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class GapedTimerangePageScheduler extends BasePageScheduler {
    /**
     * Posted by scheduleNextCheck for the next boundary the calculator reports; it runs checkNext
     * on this scheduler.
     */
    private static final ActionKey checkNextTask = new ActionKey<GapedTimerangePageScheduler, EmptyEventArgs>(GapedTimerangePageScheduler.class, "checkNext") {
        @Override
        public Void invoke(GapedTimerangePageScheduler observer, EmptyEventArgs args) {
            observer.checkNext();
            return null;
        }
    };

    /**
     * Target time of the gap timer, or -1 when mix mode found no later cycle start; dumpPlayList
     * shows it.
     */
    private long nextPlayTime;
    private Task checkNextFuture;
    private Task delayPlayFuture;
    /**
     * Ranges in range at the last recalculation. Null means there is nothing to play, and it also
     * forces the next recalcPlayPages to treat its result as new.
     */
    private Schedule inRangeList;
    /**
     * Rotation cursor into the pooled page list for non-mix mode. pickPages resumes from here so
     * that successive cycles show different pages; a playlist change or a mode change resets it to
     * 0.
     */
    private int pageIndex;

    /**
     * Ranges played by the last mix-mode pass, spanning from now to the next cycle start; only
     * dumpPlayList reads it.
     */
    private Schedule playingList;

    private final TorralixPageManager pageSource;
    /**
     * PlayTasks kept by onPlayListChanged; every range calculation and next-check calculation uses
     * them.
     */
    private final List<PlayTask> pages = new ArrayList<>();
    private final TaskExecutor taskScheduler = AppContext.getTaskExecutor();
    /**
     * Read once at construction; when true, onPlayEndByCount calls broadcastFlag(false) on the
     * page source.
     */
    private final boolean switchAppEnabled = SystemProperties.getBoolean("persist.sys.switch_huawei_app", false);
    private final TimeRangeCalculator timeRangeCalculator = new TimeRangeCalculator();
    private final ChannelManager channel;
    /**
     * Posted as delayPlayFuture. Its String argument is a reason that onGapTick does not use.
     */
    private static final AsyncMethod gapTask = new AsyncMethod<GapedTimerangePageScheduler, DataEventArgs<String>>(GapedTimerangePageScheduler.class, "gap") {
        @Override
        public Void invoke(GapedTimerangePageScheduler page, DataEventArgs<String> args) {
            page.onGapTick(args.data);
            return null;
        }
    };

    /**
     * Chooses between the two branches of schedulePlay; it is set at construction and changed by
     * setMixPlay.
     */
    private boolean mixPlay;
    private static final ActionKey pausePlayTask = new ActionKey<GapedTimerangePageScheduler, EmptyEventArgs>(GapedTimerangePageScheduler.class, "pausePlay") {
        @Override
        public Void invoke(GapedTimerangePageScheduler obj, EmptyEventArgs args) {
            obj.restartPlay();
            return null;
        }
    };

    /**
     * Starts with the default time zone and subscribes to clock changes, so that a later timezone
     * change or time jump recomputes the schedule.
     */
    GapedTimerangePageScheduler(CacheManager client, ChannelManager channel, TorralixPageManager pageSource, boolean mixPlay) {
        super(client, "gap-timerange", "GapedTimerangePageScheduler", channel);
        this.mixPlay = mixPlay;
        this.channel = channel;
        this.pageSource = pageSource;
        timeRangeCalculator.setTimeZone(TimeZone.getDefault());
        TimeChangeWatcher.addListener(this::onTimeChanged);
    }

    /**
     * Does nothing when no check is pending.
     */
    private void cancelCheckNext() {
        if (this.checkNextFuture != null) {
            this.checkNextFuture.cancel();
            this.checkNextFuture = null;
        }
    }

    /**
     * Clearing the field after cancelling lets later code test it for null; dumpPlayList does this
     * to tell whether a gap timer is pending.
     */
    private void cancelDelayPlay() {
        if (this.delayPlayFuture != null) {
            this.delayPlayFuture.cancel();
            this.delayPlayFuture = null;
        }
    }

    private void checkNext() {
        Logger2.errorFormat("page", "%s~ checkNext", "GapedTimerangePageScheduler");
        // The timer has already fired, so its handle is dropped before the recalculation schedules
        // a new one.
        this.checkNextFuture = null;
        recalcPlayPages("check-next");
    }

    /**
     * Makes one ScheduleRange per group, from the start of its first point to the end of its last
     * point. It also makes an overall window from the smallest start to the largest end over all
     * points. Example: groups with points 10-20 and 30-40, and 5-15, give ranges 10-40 and 5-15
     * and a window of 5-40. Returns null when there are no groups.
     */
    private Schedule buildInRangeList(List<TimeGroup> list, long now) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        List<ScheduleRange> rangeList = new ArrayList();
        long earlist = now + 86400000L;
        long startTime = Long.MAX_VALUE;
        long endTime = Long.MIN_VALUE;
        for (TimeGroup item : list) {
            long start;
            PlayTask page = (PlayTask) item.getPayload();
            boolean exclusive = page.exclusive;
            List<TimePoint> spans = item.getPoints();
            // Without spans the range covers one day from now.
            long end = earlist;
            if (spans == null || spans.isEmpty()) {
                start = now;
            } else {
                for (TimePoint span : spans) {
                    if (span.getStart() < startTime) {
                        startTime = span.getStart();
                    }
                    if (span.getEnd() > endTime) {
                        endTime = span.getEnd();
                    }
                }
                start = spans.get(0).getStart();
                end = spans.get(spans.size() - 1).getEnd();
            }
            rangeList.add(new ScheduleRange(start, end, page));
        }
        // Groups without points do not widen the window; these fallbacks apply only when no group
        // had any points.
        if (startTime == Long.MAX_VALUE) {
            startTime = now;
        }
        if (endTime == Long.MIN_VALUE) {
            endTime = earlist;
        }
        return new Schedule(startTime, endTime, rangeList);
    }

    /**
     * Takes pages from pageIndex onward until their durations reach the requested length or the
     * list ends. It then moves pageIndex past them, wrapping to 0 at the end; a single batch never
     * wraps. Example: durations 10, 20, 30, 40 with pageIndex 1 and duration 45 take 20 and 30 (50
     * ≥ 45) and set pageIndex to 3. The next call takes only 40 and resets pageIndex to 0.
     */
    private List<PlayPage> pickPages(List<PlayPage> fullDayPages, long duration) {
        long timeLen = 0;
        List<PlayPage> result = new ArrayList();
        // A cursor outside the list, for example after the list shrank, restarts from the first
        // page.
        int start = (this.pageIndex < 0 || this.pageIndex >= fullDayPages.size()) ? 0 : this.pageIndex;
        int i = start;
        while (i < fullDayPages.size()) {
            PlayPage item = fullDayPages.get(i);
            result.add(item);
            timeLen += item.duration;
            Logger2.error("GapedTimerangePageScheduler", "pages: item: " + item);
            if (timeLen < duration) {
                i++;
            } else {
                if ((this.pageIndex + result.size()) >= fullDayPages.size()) {
                    this.pageIndex = 0;
                } else {
                    this.pageIndex += result.size();
                }
                return result;
            }
        }
        // Reached when the pages run out before the duration is filled. An empty list returns
        // empty and sets pageIndex to 0.
        if ((this.pageIndex + result.size()) >= fullDayPages.size()) {
            this.pageIndex = 0;
        } else {
            this.pageIndex += result.size();
        }
        return result;
    }

    private void onGapTick(String reason) {
        // The gap timer was posted with a delay measured from a now that was already four seconds
        // ahead, so it fires about four seconds early. This same look-ahead brings now back onto
        // the cycle edge.
        schedulePlay(System.currentTimeMillis() + 4000L);
    }

    private void onTimeChanged(TimeChangeType which) {
        Logger2.warnFormat("page", "%s~ time changed - which: %s", "GapedTimerangePageScheduler", which);
        // Only a timezone change needs the calculator updated. Any change clears inRangeList so
        // that recalcPlayPages cannot find an equal schedule and skip replanning.
        if (which == TimeChangeType.Timezone) {
            this.timeRangeCalculator.setTimeZone(TimeZone.getDefault());
        }
        this.inRangeList = null;
        recalcPlayPages("time-changed");
    }

    private void restartPlay() {
        // Uses the same four-second look-ahead as onGapTick.
        schedulePlay(System.currentTimeMillis() + 4000L);
    }

    /**
     * Decides what plays at now from inRangeList and posts gapTask for the next cycle edge,
     * replacing any pending one; it does nothing when inRangeList is null. A cycle lasts
     * startOffset plus endOffset, and each cycle starts at the range start plus a whole number of
     * cycles.
     */
    private void schedulePlay(long now) {
        cancelDelayPlay();
        if (this.inRangeList == null) {
            return;
        }
        if (this.mixPlay) {
            List<PlayPage> allPlayPages = new ArrayList();
            List<ScheduleRange> playRangeList = new ArrayList();
            long earlist = Long.MAX_VALUE;
            // Play every range whose current gap cycle covers now and track the earliest next cycle start.
            for (ScheduleRange range : this.inRangeList.ranges) {
                // Ranges that have ended neither play nor bound the next start.
                if (now > range.endTime) {
                    continue;
                }
                long start = range.startTime;
                // If a range has not started yet and starts before any candidate found so far, its
                // own start becomes the candidate without cycle math. Otherwise the current cycle
                // is computed.
                if (now >= start || start >= earlist) {
                    // Example: a range starting 10:00 with startOffset 10 min and endOffset 20 min
                    // has a 30 min cycle. At 10:47, 47 divided by 30 is 1, so this cycle began
                    // 10:30, it plays until 10:30 plus totalMs, and the next cycle starts 11:00.
                    long nearestStartTime = range.startTime + (((now - range.startTime) / (((PlayTask) range.schedule).startOffset + ((PlayTask) range.schedule).endOffset)) * (((PlayTask) range.schedule).startOffset + ((PlayTask) range.schedule).endOffset));
                    long nearestEndTime = ((PlayTask) range.schedule).totalMs + nearestStartTime;
                    // Mix mode plays for totalMs in each cycle, not for startOffset.
                    if (nearestStartTime <= now && now <= nearestEndTime) {
                        allPlayPages.addAll(((PlayTask) range.schedule).tasks);
                        playRangeList.add(range);
                    }
                    start = nearestStartTime + (((PlayTask) range.schedule).startOffset + ((PlayTask) range.schedule).endOffset);
                    if (start >= earlist) {
                        continue;
                    }
                }
                earlist = start;
            }
            // No range is inside its window, so playback stops and the playing list is forgotten;
            // the timer for the next cycle start is still armed below.
            if (allPlayPages.isEmpty()) {
                this.playingList = null;
                stopPlayNow("no-pages");
            } else {
                this.playingList = new Schedule(now, earlist, playRangeList);
                playPages(allPlayPages, 0, 1, 4, TimeRangeHelper.startAt(now), "mix-play");
            }
            // Every range has ended, so no gap timer is posted; only the boundary check from
            // scheduleNextCheck remains.
            if (earlist == Long.MAX_VALUE) {
                this.nextPlayTime = -1;
                return;
            }
            this.nextPlayTime = earlist;
            this.delayPlayFuture = TaskFactory.newTaskWithArg(gapTask, this, "delay-play");
            this.taskScheduler.postDelayed((DelayedTask) this.delayPlayFuture, earlist - now);
            return;
        }
        // Non-mix mode pools the pages of all in-range ranges, but only the first range's start
        // and offsets set the cycle.
        List<PlayPage> pages = new ArrayList();
        long[] totalDuration = new long[]{0};
        this.inRangeList.ranges.forEach(item -> {
            pages.addAll(((PlayTask) item.schedule).tasks);
            totalDuration[0] = totalDuration[0] + ((PlayTask) item.schedule).totalMs;
        });
        long total = totalDuration[0];
        // There is no duration to play, so playback stops, the player is not left paused, and no
        // gap timer is posted.
        if (total == 0) {
            stopPlayNow("no-pages");
            getItemPlayer().setPaused(false);
            this.playingList = null;
            return;
        }
        ScheduleRange toPlay = this.inRangeList.ranges.get(0);
        long interval = ((PlayTask) toPlay.schedule).startOffset + ((PlayTask) toPlay.schedule).endOffset;
        // Example: the first range starts 9:00 with startOffset 15 min and endOffset 45 min, and
        // the pooled total is 40 min. At 10:10 the cycle began 10:00 and plays 15 min until 10:15,
        // so pages summing to at least 15 min are picked and the timer targets 10:15. At 10:20 the
        // player is paused and the timer targets 11:00.
        long nearestStartTime = toPlay.startTime + (((now - toPlay.startTime) / interval) * interval);
        // Play time per cycle is capped by the pooled duration.
        long playDuration = Math.min(total, ((PlayTask) toPlay.schedule).startOffset);
        long nearestEndTime = nearestStartTime + playDuration;
        Logger2.error("GapedTimerangePageScheduler", "start: " + TimeRangeParser.toDisplayTime(nearestStartTime) + ", end:" + TimeRangeParser.toDisplayTime(nearestEndTime)
                + ", playDuration:" + playDuration + ",startTime:" + TimeRangeParser.toDisplayTime(toPlay.startTime) + ", groupDuration:" + interval);
        if (now <= nearestEndTime) {
            Logger2.error("GapedTimerangePageScheduler", "pages: " + pages.size() + ", playDuration:" + playDuration);
            playPages(pickPages(pages, playDuration), 1, 0, "mix-play");
            getItemPlayer().setPaused(false);
            this.nextPlayTime = nearestStartTime + ((PlayTask) toPlay.schedule).startOffset;
        } else {
            // Inside the gap the player is paused rather than stopped.
            getItemPlayer().setPaused(true);
            this.nextPlayTime = nearestStartTime + interval;
        }
        this.delayPlayFuture = TaskFactory.newTaskWithArg(gapTask, this, "delay-play");
        this.taskScheduler.postDelayed((DelayedTask) this.delayPlayFuture, this.nextPlayTime - now);
    }

    /**
     * Recomputes which ranges are in range and replans playback only when that set changed, so
     * repeated boundary checks do not restart pages that are already playing. While there are
     * pages, the next-boundary check is rearmed every time. With no pages or no in-range ranges,
     * it clears playback, drops the gap timer and unpauses the player.
     */
    private void recalcPlayPages(String which) {
        Logger2.errorFormat("page", "reCalPlayPages[%s], size:%d ", which, this.pages.size());
        if (this.pages.isEmpty()) {
            this.inRangeList = null;
            playPages(null, 0, 0, which);
            cancelCheckNext();
            cancelDelayPlay();
            getItemPlayer().setPaused(false);
            return;
        }
        // Look a little ahead so that boundaries are not missed.
        long now = System.currentTimeMillis() + 4000L;
        Schedule list = buildInRangeList(this.timeRangeCalculator.computeGroups(now, this.pages), now);
        if (list != null && !list.ranges.isEmpty()) {
            // An equal schedule leaves the current playback and gap timer untouched. A new one
            // first clears what is playing and the old timer, then replans from the new list.
            if (!list.equals(this.inRangeList)) {
                playPages(null, 0, 0, which);
                cancelDelayPlay();
                this.inRangeList = list;
                schedulePlay(now);
            }
            scheduleNextCheck(now, which);
            return;
        }
        this.inRangeList = null;
        playPages(null, 0, 0, which);
        scheduleNextCheck(now, which);
        cancelDelayPlay();
        getItemPlayer().setPaused(false);
    }

    /**
     * Replaces any pending check. A null NextTime gives -1, meaning no future boundary, so no
     * timer is posted.
     */
    private void scheduleNextCheck(long now, String reason) {
        cancelCheckNext();
        NextTime nextTime = this.timeRangeCalculator.findNextCheck(now, this.pages);
        long nextCheckTime = nextTime != null ? nextTime.getTime() : -1;
        Logger2.errorFormat("page", "scheduleNextCheck(now:%s - %s): %s", TimeRangeParser.toDisplayTime(now), reason, TimeRangeParser.toDisplayTime(nextCheckTime));
        if (nextCheckTime != -1) {
            this.checkNextFuture = TaskFactory.newTask(checkNextTask, this);
            this.taskScheduler.postDelayed((DelayedTask) this.checkNextFuture, nextCheckTime - now);
        }
    }

    /**
     * Hands the contents list to the base class, or null when there are no contents.
     */
    void onCacheUpdated(PageContents contents) {
        List newContents = null;
        if (contents != null) {
            newContents = contents.contents;
        }
        setContents(newContents);
    }

    /**
     * Acts only on a real change. It resets the rotation and clears inRangeList so that the
     * recalculation replans in the new mode. Turning mix on also unpauses, because only non-mix
     * mode pauses during gaps.
     */
    public void setMixPlay(boolean flag) {
        if (this.mixPlay != flag) {
            this.mixPlay = flag;
            Logger2.warnFormat("page", "%s~ setMixPlay:%b", "GapedTimerangePageScheduler", Boolean.valueOf(flag));
            this.pageIndex = 0;
            this.inRangeList = null;
            recalcPlayPages("mix-play-changed-" + flag);
            if (flag) {
                getItemPlayer().setPaused(false);
            }
        }
    }

    @Override
    public void dumpPlayList(StringBuilder text, String prefix) {
        if (this.pages.isEmpty()) {
            text.append(prefix);
            text.append("No pages\n");
            return;
        }
        for (PlayTask task : this.pages) {
            text.append(prefix).append(" id[").append(task.startMs).append("], exclusive[").append(task.exclusive).append("], gap[").append(task.startOffset).append("] ").append(ScheduleMode.toName(task.mode)).append(" - ");
            if (task.range != null) {
                text.append("L[").append(TimeRangeParser.toClock(task.range.start)).append("~").append(TimeRangeParser.toClock(task.range.end)).append("] - ");
            }
            if (task.timeRanges == null || task.timeRanges.isEmpty()) {
                text.append("no range!\n");
            } else {
                text.append('[');
                for (TimeRange item : task.timeRanges) {
                    if (item.fullDay) {
                        text.append("fullday-");
                    }
                    text.append(TimeRangeUtils.formatTime(item.start, task.mode)).append("~").append(TimeRangeUtils.formatTime(item.end, task.mode)).append(", ");
                }
                text.append("]\n");
            }
            if (task.tasks == null || task.tasks.isEmpty()) {
                text.append(prefix);
                text.append("  No pages\n");
            } else {
                for (PlayPage page : task.tasks) {
                    text.append(prefix);
                    text.append("  ");
                    dumpPageInfo(page, text);
                    text.append('\n');
                }
            }
        }
        text.append(prefix).append("cal pages:\n");
        // Without an in-range list, only the next boundary time is reported.
        if (this.inRangeList == null) {
            text.append(prefix).append("  No current playing list!\n");
            NextTime next = this.timeRangeCalculator.findNextCheck(System.currentTimeMillis(), this.pages);
            text.append(prefix).append("  Next check time: ").append(TimeRangeParser.toDisplayTime(next != null ? next.getTime() : -1)).append("\n");
            return;
        }
        long nextCheckTime;
        NextTime next = this.timeRangeCalculator.findNextCheck(System.currentTimeMillis(), this.pages);
        if (next != null) {
            nextCheckTime = next.getTime();
        } else {
            nextCheckTime = -1;
        }
        text.append(prefix).append("  Next in-range check time: ").append(TimeRangeParser.toDisplayTime(nextCheckTime)).append("\n");
        text.append(prefix).append("  Next play time[").append(this.delayPlayFuture == null ? " no-gap ]: " : " has-gap]: ").append(this.nextPlayTime == -1 ? "non" : TimeRangeParser.toDisplayTime(this.nextPlayTime)).append("\n");
        ScheduleInfo playingInfo = getPlayingInfo();
        ScheduleInfo preparingInfo = getPreparingInfo();
        text.append(prefix).append("------------ in-range list -------------\n");
        for (ScheduleRange range : this.inRangeList.ranges) {
            text.append(prefix).append("exclusive:").append(((PlayTask) range.schedule).exclusive).append(" duration:").append(((PlayTask) range.schedule).startOffset).append(", ds_duration:").append(((PlayTask) range.schedule).endOffset).append(", time:").append(TimeRangeParser.toDisplayTime(range.startTime)).append(" - ").append(TimeRangeParser.toDisplayTime(range.endTime)).append("\n");
            for (PlayPage page : ((PlayTask) range.schedule).tasks) {
                text.append(prefix);
                if (playingInfo != null && playingInfo.item == page) {
                    text.append(" [+]");
                } else if (preparingInfo == null || preparingInfo.item != page) {
                    text.append(" [ ]");
                } else {
                    text.append(" [-]");
                }
                dumpPageInfo(page, text, false);
            }
        }
        text.append(prefix).append("------------ playing list -------------\n");
        if (this.playingList != null) {
            text.append(prefix).append("  paused play: ").append(getItemPlayer().isPaused()).append(TimeRangeParser.toDisplayTime(this.playingList.startTime)).append(" - ").append(TimeRangeParser.toDisplayTime(this.playingList.endTime)).append("\n");
            for (ScheduleRange r : this.playingList.ranges) {
                text.append(prefix).append("exclusive:").append(((PlayTask) r.schedule).exclusive).append(" duration:").append(((PlayTask) r.schedule).startOffset).append(", ds_duration:").append(((PlayTask) r.schedule).endOffset).append(", time:").append(TimeRangeParser.toDisplayTime(r.startTime)).append(" - ").append(TimeRangeParser.toDisplayTime(r.endTime)).append("\n");
                for (PlayPage p : ((PlayTask) r.schedule).tasks) {
                    text.append(prefix);
                    if (playingInfo != null && playingInfo.item == p) {
                        text.append(" [+]");
                    } else if (preparingInfo == null || preparingInfo.item != p) {
                        text.append(" [ ]");
                    } else {
                        text.append(" [-]");
                    }
                    dumpPageInfo(p, text, false);
                }
            }
            return;
        }
        // With no mix-mode playing list, the report falls back to the base class's current pages.
        text.append(prefix).append("  paused play: ").append(getItemPlayer().isPaused()).append("\n");
        for (PlayPage page : getPages()) {
            text.append(prefix);
            if (playingInfo != null && playingInfo.item == page) {
                text.append(" [+]");
            } else if (preparingInfo == null || preparingInfo.item != page) {
                text.append(" [ ]");
            } else {
                text.append(" [-]");
            }
            dumpPageInfo(page, text, false);
        }
    }

    @Override
    protected void onPlayEndByCount(int count) {
        if (this.switchAppEnabled) {
            this.pageSource.broadcastFlag(false);
        }
    }

    /**
     * Keeps only tasks with a positive startOffset and either a mode that
     * TimerangeScheduler.isPlayableType accepts or a non-null range. A null list or null schedules
     * keeps none, which makes recalcPlayPages clear playback. The rotation restarts at the first
     * page.
     */
    void onPlayListChanged(PageTasks list) {
        this.pages.clear();
        if (!(list == null || list.schedules == null)) {
            for (PlayTask task : list.schedules) {
                if (task.startOffset > 0 && (TimerangeScheduler.isPlayableType(task.mode) || task.range != null)) {
                    this.pages.add(task);
                }
            }
        }
        this.pageIndex = 0;
        recalcPlayPages("gap-play-task-changed");
    }
}
