/*
 * Turns a list of interactive contents into sections and plays them through the inherited cache
 * player under one shared time budget. startPlay either starts fresh, which zeroes the used time
 * and arms pendingStart and stopped, or, while something is already playing, keeps the time
 * already used. Item state changes drive three hooks. PREPARING may report onPrepared, STARTED
 * arms or re-arms the message-12 timer, and PLAY_END adds the run just finished to
 * alreadyPlayTime. The handler timer, alreadyPlayTime and startRealtime are shared by these hooks,
 * so each STARTED must set startRealtime before the matching PLAY_END measures it.
 */
package app.recommend.task;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import app.cache2.CacheManager;
import app.core.Logger2;
import app.cover2.Section;
import app.interactive.InteractiveContents;
import app.resource.ResourceKey;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.CachePlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a task's sections within a budget of playSeconds. Message 12 ends the budget: it stops
 * playback and reports onPlayEnd with 0x05.
 */
public class AlphaTemplateScheduler extends CachePlayer {
	/**
	 * Budget in seconds, turned into milliseconds by truncation; for example 7.5 gives 7500ms.
	 */
	private float playSeconds;
	private long taskId;

	/**
	 * Sum in milliseconds of every item run that has ended; only a fresh startPlay resets it to 0.
	 */
	private long alreadyPlayTime;
	/**
	 * elapsedRealtime taken at the last STARTED and read at the next PLAY_END to measure that run.
	 */
	private long startRealtime;

	private boolean stopped = false;
	private boolean pendingStart = false;
	private PlayStateListener listener;

	/**
	 * Rebuilt on each startPlay and emptied by stopPlay or when the budget has run out.
	 */
	private List<Section> sectionUrls = new ArrayList<>();

	private final CacheManager cacheManager;
	private Handler handler;

	public AlphaTemplateScheduler(CacheManager cacheManager) {
		super(AlphaTemplateScheduler.class.getSimpleName());
		this.cacheManager = cacheManager;
		handler = new Handler(callback);
	}

	private Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 12) {
				stopPlay();
				if (null != listener) {

					listener.onPlayEnd(AlphaTemplateScheduler.this,taskId, 0x05);
				}
			}
			// Returning false lets the Handler's own handleMessage run as well, which a plain
			// Handler leaves empty.
			return false;
		}
	};

	private void onItemPlayEnd(PlayItem item) {
		long current = SystemClock.elapsedRealtime();
		// For example, an item started at 10000ms and ended at 13500ms adds 3500ms.
		alreadyPlayTime += current - startRealtime;
		Logger2.debugFormat("recommend","%s~[onItemPlayEnd] mAlreadyPlayTime to: %dms", "AlphaTemplateScheduler",alreadyPlayTime);
	}

	private void onItemPreparing(PlayItem item) {
		// Reports onPrepared only once per start or stop, because stopped is cleared right after.
		if (stopped) {
			if (null != listener) {
				listener.onPrepared(this, taskId, 0x05);
			}
			stopped = false;
		}
	}

	private void onItemStarted(PlayItem item) {
		if (pendingStart) {
			// A fresh start gets the full budget, not the remainder, because alreadyPlayTime was
			// just reset.
			long playMillis = (long) (playSeconds * 1000);
			Logger2.debugFormat("recommend","%s~ onStart shrink play time to: %dms", "AlphaTemplateScheduler", playMillis);
			if(listener != null){
				listener.onPlayStart(this,taskId,0x05);
			}
			handler.removeMessages(12);
			handler.sendEmptyMessageDelayed(12, playMillis);
			pendingStart = false;
		} else {
			// For example, a 10s budget with 4000ms used arms the timer for 6000ms; at zero or
			// below the earlier message stays queued and ends the budget.
			long playMillis = (long) (playSeconds * 1000) - alreadyPlayTime;
			Logger2.debugFormat("recommend","%s~ onNext shrink play time to: %dms", "AlphaTemplateScheduler", playMillis);
			if (playMillis > 0) {
				handler.removeMessages(12);
				handler.sendEmptyMessageDelayed(12, playMillis);
			}
		}
		startRealtime = SystemClock.elapsedRealtime();
	}

	@Override
	protected PlayItem buildPlayItem(ResourceKey item, long delayInMillis) {
		// Every key passed in must be a Section, or the cast throws ClassCastException.
		return buildPlayItem((Section) item, delayInMillis);
	}

	@Override
	protected void onItemStateChanged(PlayItem item, int state, Object params) {
		super.onItemStateChanged(item, state, params);
		switch (state) {
		case PlayItem.PLAY_END:
			onItemPlayEnd(item);
			break;
		case PlayItem.PREPARING:
			onItemPreparing(item);
			break;
		case PlayItem.STARTED:
			onItemStarted(item);
			break;
		}
	}

	@Override
	protected void onOkPlayChanged(boolean ok, ScheduleInfo i) {
		super.onOkPlayChanged(ok, i);
		if (!ok) {
			// Errors are reported only while something is playing. onPlayError gets a null
			// scheduler.
			if (getCurrentInfo() != null) {
				stopPlayNow("alpha-tpl-task error interrupt to end");
				if (listener != null) {
					listener.onPlayError(null, taskId, 0x05);
				}
			}
		}
	}

	public void stopPlay() {
		stopPlayNow("alpha template force stop");
		sectionUrls.clear();
		// These flags make the next started item take a fresh full budget and report onPrepared
		// again.
		pendingStart = true;
		stopped = true;
	}

	public ScheduleInfo getCurrentInfo() {
		return getPlayingInfo();
	}

	@Override
	protected PlayItem buildPlayItem(Section section, long delayInMillis) {
		return new AlphaTemplatePlayItem(section,cacheManager, false, delayInMillis);
	}

	public long getTaskId() {
		return taskId;
	}

	public void setListener(PlayStateListener instListener) {
		listener = instListener;
	}

	public void startPlay(List<InteractiveContents.SingleContent> mContentList, long taskID, float playTime) {
		sectionUrls.clear();
		if (mContentList == null || mContentList.isEmpty()) {
			Logger2.debugFormat("recommend","%s~[%s] resource null  ", "AlphaTemplateScheduler","AlphaTemplate");
			return;// 防空处理
		}
		this.playSeconds = playTime;
		this.taskId = taskID;
		for (InteractiveContents.SingleContent singleContent : mContentList) {
			sectionUrls.add(singleContent.section);
		}
		// Drops any pending end message before a new one is posted, so the old budget cannot end
		// the new list.
		handler.removeMessages(12);
		// While playing, the budget already used carries over. If nothing is left, all playback
		// stops and onPlayEnd is reported with a null scheduler.
		if (getPlayingInfo() != null) {
			long playMillis = (long) (playSeconds * 1000) - alreadyPlayTime;
			Logger2.debugFormat("recommend", "%s~ onNext shrink play time to: %dms", "AlphaTemplateScheduler", playMillis);
			if (playMillis > 0) {
				handler.sendEmptyMessageDelayed(12, playMillis);
				playSections(sectionUrls, cacheManager, "alpha-tpl-task-changed");
			} else {
				// Here alreadyPlayTime is not reset, so the next startPlay while playing would
				// also find no time left.
				notifyStopPlayNow("alpha-tpl-task for time out stop-all");
				sectionUrls.clear();
				if (null != listener) {
					listener.onPlayEnd(null, taskId, 0x05);
				}
			}
		} else {
			// With nothing playing, the first STARTED item arms the timer with the full budget.
			playSections(sectionUrls, cacheManager, "alpha-tpl-task-changed");
			pendingStart = true;
			stopped = true;
			alreadyPlayTime = 0;
		}
	}
}
