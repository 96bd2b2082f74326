/*
 * Plays pages according to time-range schedules. onPlayTaskChanged sorts the incoming schedules
 * into time-range tasks and exclusive pages, and each reschedule asks TimeRangeCalculator which
 * groups are active four seconds ahead. When that result differs from the cached playList, the
 * groups' pages are handed to the base scheduler's playPages. Each pass then queues one delayed
 * CHECK_NEXT task at the calculator's next boundary, and a firing task reschedules again. Clock or
 * time-zone changes reported by TimeChangeWatcher also trigger a reschedule, and at most one check
 * task is pending through pendingCheck.
 */
package ashy.earl.torralix_page.normal.player;

import android.os.SystemClock;

import com.dorsazo.player.base.app.AppContext;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.torralix_page.core.PageItem;

import app.cache2.CacheManager;

import app.task.ActionKey;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import app.rensavel.ChannelManager;

import clock.TimeChangeWatcher;

import schedule.timerange.TimeRangeParser;
import schedule.timerange.TimeRangeUtils;

import app.core.Logger2;

import app.schedule.ScheduleMode;
import app.schedule.TimeRange;

import app.page2.PageContents;
import app.page2.PageTasks;

import torralix.TorralixPlayList.PlayPage;
import torralix.TorralixPlayList.PlayTask;

import timerange.NextTime;
import timerange.TimeGroup;
import timerange.TimePoint;
import timerange.TimeRangeCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

// 时间段计划
public class TimerangeScheduler extends BasePageScheduler {

	private final TaskExecutor taskScheduler;

	private final List<PlayTask> timeranges;
	private final List<PlayPage> exclusivePages;                    // 独占的页面
	private final TimeRangeCalculator timeline;
	/**
	 * The single outstanding delayed check, or null. It is cancelled before any new one is queued.
	 */
	private Task pendingCheck;
	/**
	 * Raw list of TimeGroup whose payloads are PlayTask. It is compared by samePlayList to decide
	 * whether playback must restart.
	 */
	private List playList;                                           // 最后计算的结果被缓存

	private static final ActionKey CHECK_NEXT =
		new ActionKey(TimerangeScheduler.class, "checkNext") {
			// Entry point used by the task framework: it casts the stored target back to the
			// scheduler and runs checkNext.
			@Override
			public Object invoke(Object self, EventArgs _args) {
				EmptyEventArgs args = (EmptyEventArgs) _args;
				TimerangeScheduler d = (TimerangeScheduler) self;
				d.checkNext();
				return null;
			}
		};

	TimerangeScheduler(
		CacheManager cacheManager, ChannelManager channelManager) {
		this(cacheManager, channelManager, "TimerangeScheduler");
	}

	TimerangeScheduler(
		CacheManager cacheManager, ChannelManager channelManager, String name) {
		super(cacheManager, "timerange", name, channelManager);

		timeranges = new ArrayList<>();
		exclusivePages = new ArrayList<>();
		timeline = new TimeRangeCalculator();
		taskScheduler = AppContext.getTaskExecutor();

		// 要记住当前时区
		timeline.setTimeZone(TimeZone.getDefault());

		// The lambda keeps a reference to this scheduler for as long as the watcher holds the
		// listener.
		TimeChangeWatcher.addListener(
			(change) -> onTimeChanged(change));
	}

	private void cancelPendingCheck() {
		if (pendingCheck != null) {
			pendingCheck.cancel();
			pendingCheck = null;
		}
	}

	private void checkNext() {
		Logger2.debugFormat("page", "%s~ checkNext", "TimerangeScheduler");
		// Cleared before rescheduling because this task is the one now running, so
		// cancelPendingCheck inside scheduleNextCheck must not cancel it.
		pendingCheck = null;
		reschedule("check-next");
	}

	// 收集所有组里的页面
	public static List<PlayPage> collectPages(List playList) {
		// Flattens the page lists of all groups in group order. Groups with null or empty task
		// lists add nothing, and each element must be a TimeGroup carrying a PlayTask.
		ArrayList<PlayPage> pages = new ArrayList<>();
		for (Object _group : playList) {
			TimeGroup group =
				(TimeGroup) _group;
			PlayTask pt =
				(PlayTask) group.getPayload();
			if (pt.tasks != null && !pt.tasks.isEmpty())
				pages.addAll(pt.tasks);
		}
		return pages;
	}

	/**
	 * Minimum start over every time point of every group. With no points at all it falls back to
	 * the current time.
	 */
	private long getEarliestTime(List<TimeGroup> playList) {
		long earliest = Long.MAX_VALUE;
		for (TimeGroup group : playList) {
			List<TimePoint> points = group.getPoints();
			if (points == null || points.isEmpty())
				continue;

			for (TimePoint tp : points)
				if (tp.getStart() < earliest)
					earliest = tp.getStart();
		}

		if (earliest == Long.MAX_VALUE)
			earliest = System.currentTimeMillis();

		return earliest;
	}

	/**
	 * Maximum end over all points. With none it falls back to now plus 86400000 ms, one day ahead.
	 */
	private long getLatestTime(List<TimeGroup> playList) {
		long latest = Long.MIN_VALUE;
		for (TimeGroup group : playList) {
			List<TimePoint> points = group.getPoints();
			if (points == null || points.isEmpty())
				continue;

			for (TimePoint tp : points)
				if (tp.getEnd() > latest)
					latest = tp.getEnd();
		}

		if (latest == Long.MIN_VALUE)
			latest = System.currentTimeMillis() + 86400000L;

		return latest;
	}

	private boolean hasExclusive(List<TimeGroup> playList) {
		for (TimeGroup group : playList) {
			PlayTask pt =
				(PlayTask) group.getPayload();
			if (pt.exclusive) return true;
		}
		return false;
	}

	// 判断两个 playlist 是否是一样的
	private boolean samePlayList(
		List<TimeGroup> oldList, List<TimeGroup> newList) {
		// Two nulls or the same list count as equal.
		if (oldList == newList) return true;

		if (oldList == null || newList == null) return false;

		if (oldList.size() != newList.size()) return false;

		// Payloads are compared pairwise in order with PlayTask.equals. Time points are not
		// compared, so a change only in points counts as the same list and does not restart
		// playback.
		for (int i = 0; i < oldList.size(); ++i) {

			final TimeGroup selfGroup =
				oldList.get(i);
			final PlayTask selfPT =
				(PlayTask) selfGroup.getPayload();

			final TimeGroup otherGroup = newList.get(i);
			final PlayTask otherPT =
				(PlayTask) otherGroup.getPayload();

			if (!selfPT.equals(otherPT))
				return false;
		}

		return true;
	}

	// 是否 timerange 支持的类型
	public static boolean isPlayableType(int type) {
		// Modes 2 through 6 are accepted here, while mode 1 is treated as exclusive pages in
		// onPlayTaskChanged.
		return type == 4 ||
			type == 3 ||
			type == 2 ||
			type == 5 ||
			type == 6;
	}

	private void onTimeChanged(TimeChangeWatcher.TimeChangeType which) {
		Logger2.warnFormat("page", "%s~ time changed - which: %s", "TimerangeScheduler", which);

		// Only a time-zone change updates the calculator's zone, but every kind of change forces a
		// recalculation.
		if (which == TimeChangeWatcher.TimeChangeType.Timezone)
			timeline.setTimeZone(TimeZone.getDefault());
		reschedule("time-changed");
	}

	// 重新计算未来的播放页面
	private void reschedule(String whatfor) {
		Logger2.debugFormat("page", "reCalPlayPages[%s], size:%d ", whatfor, timeranges.size());
		// With no schedules, playback is stopped and the cache is cleared, and no next check is
		// queued, because the calculator has nothing to scan.
		if (timeranges.isEmpty()) {
			// 在没有计划项的情况下才撤销预留
			// 否则在 scheduleNextCheck 里处理
			cancelPendingCheck();

			playList = null;
			playPages(null, 0, 0, whatfor);
			cancelPendingCheck();
			return;
		}

		// 确保这次运算结果在未来某段时间内是有效的
		final long untilSpan = 4000L;
		final long now = System.currentTimeMillis();
		final long until = now + untilSpan;

		// Groups are computed for four seconds from now, so the result is still valid once
		// playback has started.
		List<TimeGroup> newPlayList =
			buildPlayList(until, timeranges, exclusivePages);

		// Nothing is playable at that moment, but a later range may begin, so the next check is
		// still scheduled.
		if (newPlayList == null) {
			playList = null;
			playPages(null, 0, 0, whatfor);
			scheduleNextCheck(until, whatfor);
			return;
		}

		if (!samePlayList(playList, newPlayList)) {
			playList = newPlayList;
			// This local list shadows the field, which holds the groups; the local holds the
			// flattened pages.
			List<PlayPage> playList = collectPages(this.playList);
			int firstPosition;

			// 如果只有一个页面，播放指针保持为0不变
			if (playList.size() == 1)
				firstPosition = 0;
			// 其他情况
			else
				firstPosition = -1;

			// 开始播放
			long elapsed = until - System.currentTimeMillis();
			// Converts the wall-clock until into the elapsedRealtime base. For example, with about
			// 4000 ms left, playback starts roughly 4 s after the current elapsedRealtime.
			long startTime = elapsed + SystemClock.elapsedRealtime();
			playPages(
				playList, firstPosition, Integer.MAX_VALUE,
				4, startTime, whatfor);
		}

		// 安排下次检查的时间
		scheduleNextCheck(until, whatfor);
	}

	// 安排下次的重算时间
	private void scheduleNextCheck(long until, String whatfor) {
		cancelPendingCheck();

		// 扫描接下来的一段时间，确定检查点
		// 下次检查点前不会再计算内容，除非有数据事件发生
		NextTime nt = timeline.findNextCheck(until, timeranges);
		// A missing next time is turned into -1, which means no check is queued.
		final long time = null != nt ? nt.getTime() : -1;
		Logger2.debugFormat("page", "scheduleNextCheck(now:%s - %s): %s", TimeRangeParser.formatDateTime(until),
			whatfor, TimeRangeParser.formatDateTime(time));

		if (time == -1)
			return;

		pendingCheck = TaskFactory.create(CHECK_NEXT, this);
		// The delay is measured from until, not now, so the task fires about 4 s before the
		// boundary. For example, with a boundary at 12:00:00 and until at 11:50:04, the delay is 9
		// min 56 s; the task runs at 11:59:56, and that pass computes for 12:00:00.
		taskScheduler.schedule(
			(DelayedTask) pendingCheck, time - until);
	}

	@Override
	public void dumpPlayList(StringBuilder sb, String linePrefix) {
		if (timeranges.isEmpty()) {
			sb.append(linePrefix);
			sb.append("No pages\n");
			return;
		}

		sb.append(linePrefix);
		sb.append("Timerange schedules:\n");

		// 每个计划
		for (PlayTask task : timeranges) {
			sb.append(linePrefix);
			sb.append(" id[");
			// The "id" label prints the task's startMs value.
			sb.append(task.startMs);
			sb.append("], exclusive[");
			sb.append(task.exclusive);

			sb.append("] ");
			sb.append(ScheduleMode.toName(task.mode));

			sb.append(" - ");

			if (task.range != null) {
				sb.append("L[");
				sb.append(TimeRangeParser.formatClock(task.range.start));
				sb.append("~");
				sb.append(TimeRangeParser.formatClock(task.range.end));
				sb.append("] - ");
			}

			if (task.timeRanges == null || task.timeRanges.isEmpty()) {
				sb.append("no range!\n");
			} else {

				sb.append('[');
				for (TimeRange dr : task.timeRanges) {
					if (dr.fullDay) sb.append("fullday-");
					sb.append(TimeRangeUtils.formatTime(dr.start, task.mode));
					sb.append("~");
					sb.append(TimeRangeUtils.formatTime(dr.end, task.mode));
					sb.append(", ");
				}
				sb.append("]\n");
			}

			if (task.tasks == null || task.tasks.isEmpty()) {
				sb.append(linePrefix);
				sb.append("  No pages\n");
			} else {
				for (PlayPage page : task.tasks) {
					sb.append(linePrefix);
					sb.append("  ");
					dumpPageInfo(page, sb);
					sb.append('\n');
				}
			}
		}

		sb.append(linePrefix);
		sb.append("cal pages(May be include fullday pages):\n");
		if (playList == null || collectPages(playList).isEmpty()) {
			sb.append(linePrefix);
			sb.append("  No current playing list!\n");

			long ntime = -1;
			// The dump asks for the next check from the current time, not from the four-second
			// lookahead.
			NextTime nt = timeline.findNextCheck(
				System.currentTimeMillis(), timeranges);
			if (nt != null) ntime = nt.getTime();

			sb.append(linePrefix);
			sb.append("  Next check time: ");
			sb.append(TimeRangeParser.formatDateTime(ntime));
			sb.append("\n");
			return;
		}

		final boolean exclusive = hasExclusive(playList);
		final long earliest = getEarliestTime(playList);
		final long latest = getLatestTime(playList);

		sb.append(linePrefix);
		sb.append("exclusive:");
		sb.append(exclusive);
		sb.append(", time:");
		sb.append(TimeRangeParser.formatDateTime(earliest));
		sb.append(" - ");
		sb.append(TimeRangeParser.formatDateTime(latest));
		sb.append("\n");

		final PageItem.ScheduleInfo playing = this.getPlayingInfo();
		final PageItem.ScheduleInfo preparing = this.getPreparingInfo();

		for (PlayPage page : collectPages(playList)) {
			sb.append(linePrefix);

			if (playing != null && playing.item == page) {
				sb.append(" [+]");
			}

			else if (preparing != null && preparing.item == page) {
				sb.append(" [-]");
			}

			else {
				sb.append(" [ ]");
			}

			dumpPageInfo(page, sb, false);
			sb.append('\n');
		}

		long ntime = -1;
		NextTime nt =
			timeline.findNextCheck(
				System.currentTimeMillis(), timeranges);
		if (nt != null) ntime = nt.getTime();

		sb.append(linePrefix);
		sb.append("  Next check time: ");
		sb.append(TimeRangeParser.formatDateTime(ntime));
		sb.append("\n");
	}

	// 计算 until 时刻的播放组，没有可播放的组时返回 null
	public List buildPlayList(
		long until, List<PlayTask> timeranges, List<PlayPage> exclusivePages) {
		if (timeranges == null || timeranges.isEmpty())
			return null;

		List<TimeGroup> groups =
			timeline.computeGroups(until, timeranges);

		// 没有数据的情况
		if (groups.isEmpty())
			return null;

		// 没有独占页面 => 原样返回
		if (exclusivePages == null || exclusivePages.isEmpty())
			return groups;

		// 里面已经有独占 task
		for (TimeGroup group : groups) {
			PlayTask pt =
				(PlayTask) group.getPayload();
			if (pt.exclusive) return groups;
		}

		// 添加独占到顶层
		groups = new ArrayList<TimeGroup>(groups);

		PlayTask exclusive =
			new PlayTask(
				1,
				0,                       // 默认 id
				false,
				exclusivePages,
				null,
				null,
				0,
				0
			);

		// The synthetic group has no time points or next times, so it is ignored by
		// getEarliestTime and getLatestTime.
		groups.add(new TimeGroup(exclusive,
			Collections.<TimePoint>emptyList(), Collections.<NextTime>emptyList()));

		return groups;
	}

	void onPlayTaskChanged(PageTasks data) {
		// Both lists are rebuilt from scratch on every update, and null data leaves them empty, so
		// the reschedule below stops playback.
		exclusivePages.clear();
		timeranges.clear();
		if (null != data && null != data.schedules) {

			for (PlayTask t : data.schedules) {
				// 过滤有 offset 的计划
				if (t.startOffset > 0)
					continue;

				// A schedule with a non-null range is accepted even when its mode is not a
				// playable type. Mode 1 without a range only contributes its pages, and any other
				// mode is dropped.
				if (isPlayableType(t.mode) || t.range != null)
					timeranges.add(t);

				else if (t.mode == 1) {
					if (null != t.tasks)
						exclusivePages.addAll(t.tasks);
				}
			}
		}
		reschedule("play-task-changed");
	}

	void onContentsChanged(PageContents data) {
		// Missing data or missing contents clears the contents by passing null.
		if (data == null || data.contents == null)
			setContents(null);
		else
			setContents(data.contents);
	}
}
