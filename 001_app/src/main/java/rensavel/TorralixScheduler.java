/*
 * Drives one TorralixItem through PlayScheduler and relays its lifecycle to a CacheSyncChannel
 * callback. setTorralixEnabled creates and schedules the item, or stops it and clears the field.
 * startTorralix, startTorralixWithFormat and reportProgress pass content and position to the
 * current item, and record the ids and source that later reports use. Each of these three methods
 * reports inactive instead when there is no item. onItemStateChanged reports active on STARTED and
 * drops the item on RELEASED. The play-permission hooks forward whether playing is allowed,
 * together with the schedule's log tag.
 */
package rensavel;

import app.rensavel.ChannelManager;
import app.resource.ResourceInfo;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;
import com.dorsazo.player.base.app.RealtimeReporter;
import java.util.List;
import torralix.content.TorralixContents;

/**
 * Schedules the torralix item and reports its state to the callback.
 */
class TorralixScheduler extends PlayScheduler {

	/**
	 * Last content object given to a start method. reportProgress sends realtime play state only
	 * when this is a TorralixContent.
	 */
	private Object source;
	/**
	 * Ids from the latest start call, attached to every report that itemListener sends.
	 */
	private long scheduleId;
	private long contentId;
	private TorralixItem torralixItem;
	/**
	 * Cached by onOkPlayChanged so that onStart can resend the same tag.
	 */
	private String logTag;
	/**
	 * Forwards item events to the callback. Play end is reported only in server mode, while errors
	 * and prepare-ready are always reported.
	 */
	private TorralixItem.Listener itemListener = new TorralixItem.Listener() {
		@Override
		public void onPlayEnded() {
			if (!config.isServerMode()) {
				return;
			}
			callback.reportPlayEnd(scheduleId, contentId);
		}

		@Override
		public void onError(String message) {
			callback.reportError(scheduleId, contentId, message, 0);
		}

		@Override
		public void onPrepared() {
			callback.reportPrepareReady(scheduleId, contentId);
		}
	};
	private final TorralixPlayManager.CacheSyncChannel callback;
	private final ChannelManager config;

	TorralixScheduler(TorralixPlayManager.CacheSyncChannel callback, ChannelManager config) {
		super("TorralixScheduler");
		this.callback = callback;
		this.config = config;
	}

	@Override
	public void dumpPlayList(StringBuilder builder, String prefix) {
		// A playing entry is marked [+] and a preparing entry [-].
		if (getPlayingInfo() != null) {
			builder.append(prefix);
			builder.append("[+]LinkmoveItem\n");
		} else if (getPreparingInfo() != null) {
			builder.append(prefix);
			builder.append("[-]TorralixItem\n");
		} else {
			builder.append(prefix);
			builder.append("No item\n");
		}
	}

	/**
	 * Enters or leaves torralix mode.
	 */
	void setTorralixEnabled(boolean active) {
		// Does nothing while the scheduler is not allowed to play, so no item is created or
		// stopped then.
		if (!isOkToPlay()) {
			return;
		}
		if (active) {
			PlayItem item = this.torralixItem;
			// An existing item that has not started yet gets no callback here;
			// onItemStateChanged reports it when it does.
			if (item != null) {
				if (item.getState() == PlayItem.STARTED) {
					callback.setTorralixActive(true);
				}
			} else {
				torralixItem = new TorralixItem(config.isServerMode());
				torralixItem.setListener(itemListener);
				// Schedules the new item and marks it preparing with reason "enter-torralix".
				// Active is reported later, when onItemStateChanged sees STARTED.
				newSchedule(torralixItem).setState(2).setStopType(3).notifyPreparing("enter-torralix");
			}
		} else if (this.torralixItem == null) {
			// Disabling with no item still reports inactive, so the callback ends up in the same
			// state either way.
			callback.setTorralixActive(false);
		} else {
			notifyStopPlayNow("exit-torralix");
			// Once the field is null, the RELEASED event for this stopped item fails the identity
			// check in onItemStateChanged and is ignored.
			this.torralixItem.setListener(null);
			this.torralixItem = null;
			callback.setTorralixActive(false);
		}
	}

	void startTorralix(List list, long scheduleId, long contentId, long startTime, Object source) {
		TorralixItem item = this.torralixItem;
		if (item == null) {
			callback.setTorralixActive(false);
			return;
		}
		this.source = source;
		this.scheduleId = scheduleId;
		this.contentId = contentId;
		item.setItems(list, startTime);
	}

	void startTorralixWithFormat(List list, ResourceInfo timeline, long scheduleId, long contentId, Object source) {
		TorralixItem item = this.torralixItem;
		if (item == null) {
			callback.setTorralixActive(false);
			return;
		}
		this.source = source;
		this.scheduleId = scheduleId;
		this.contentId = contentId;
		item.prepareItems(list, timeline);
	}

	void reportProgress(long time) {
		TorralixItem item = this.torralixItem;
		if (item == null) {
			callback.setTorralixActive(false);
			return;
		}
		// Starts the item at the given time before reporting, so the position read below reflects
		// the new playback.
		item.startPlayback(time);
		Object source = this.source;
		if (source instanceof TorralixContents.TorralixContent) {
			TorralixContents.TorralixContent programItem = (TorralixContents.TorralixContent) source;
			long itemId = programItem.vscsId;
			if (itemId != 0L) {
				long groupId = programItem.vscfId;
				// Reports only when both the item id and the group id are nonzero. The position is
				// the item's getPosition divided by 1000.
				if (groupId != 0L) {
					String name = programItem.etag;
					RealtimeReporter.reportPlayState(groupId, name, itemId, "wddzp", name, (float) programItem.duration,
							this.torralixItem.getPosition() / 1000.0F);
				}
			}
		}
	}

	@Override
	protected void onItemStateChanged(PlayItem item, int state, Object extra) {
		super.onItemStateChanged(item, state, extra);
		if (state == PlayItem.STARTED) {
			callback.setTorralixActive(true);
		} else if (state == PlayItem.ERROR) {
			// An item error stops the schedule at once; the item's listener has already reported
			// the message.
			notifyStopPlayNow("error");
		} else if (state == PlayItem.RELEASED) {
			// RELEASED from an item that was already replaced is ignored.
			if (item != this.torralixItem) {
				return;
			}
			callback.setTorralixActive(false);
			TorralixItem current = this.torralixItem;
			if (current != null) {
				current.setListener(null);
				this.torralixItem = null;
			}
		}
	}

	@Override
	protected void onOkPlayChanged(boolean ok, ScheduleInfo info) {
		String logTag;
		// The log tag is kept only when playing is allowed and schedule info is present; otherwise
		// it is cleared.
		if (ok && info != null) {
			logTag = info.schedule.logTag;
		} else {
			logTag = null;
		}
		this.logTag = logTag;
		callback.onPlayAllowedChanged(ok, logTag);
	}

	@Override
	protected void onStart() {
		callback.onPlayAllowedChanged(isOkToPlay(), logTag);
	}

	@Override
	protected void onStop() {
		// Losing the foreground reports play as not allowed, with the reason "other-app".
		callback.onPlayAllowedChanged(false, "other-app");
	}
}
