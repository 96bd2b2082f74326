/*
 * Opens an external browse activity in response to key presses, end of playback or a timer, and
 * keeps the showpad task list in sync with the server. The nested task controller restores the
 * last saved ShowpadTask, then fetches a new one whenever the screen binding, the dispatch version
 * or an IM control message says the content may be stale. Each new task is saved, its sections are
 * marked as kept or queued in the "showpad" cache, and the task is passed on to the callback.
 * Pushed "update_dianbo_gcs" messages replay the queued sections with template data, and a delayed
 * message reopens the showpad afterwards. start() must run after init(), because it chains the
 * controller's own startup first.
 */
package com.dorsazo.player.showpad;

import app.net.ResultCallback;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.ResourceSetParams;

import app.cover2.PlayItemCodec;
import app.cover2.Section;

import app.data.PlayerScreenInfo;
import data.ShowpadCallback;

import app.dispatch.DispatchListener;
import app.dispatch.DispatchListenerAdapter;
import app.dispatch.DispatchService;

import app.dorsazo.client.HistoryStore;

import app.json.JsonConverter;
import app.json.JsonUtils;

import app.monitor.LoaderListenerAdapter;

import app.dalsanix.DalsaNixScheduler;
import app.dalsanix.OldPlayerManager;

import app.core.Logger2;

import com.dorsazo.player.base.app.AppContext;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import com.dorsazo.data.DispatchVersion;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.CacheReporter;
import com.dorsazo.player.base.app.InputEventDispatcher;
import com.dorsazo.player.base.app.OneShotFlag;
import com.dorsazo.player.base.app.PlayerConfig;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.showpad.ShowpadTask.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.im.ImClient;
import app.im.MessageListener;

/**
 * Singleton reached through getInstance(); init() and start() come from the AppBase lifecycle.
 */
public class ShowpadManager extends AppBase {
	private static volatile ShowpadManager instance;
	private final PlayerConfig config = PlayerConfig.getInstance();
	private final OldPlayerManager player = OldPlayerManager.getInstance();
	/**
	 * Mirrors config flag 1 and is refreshed by the config listener registered in init(); while
	 * false, key events pass through.
	 */
	private boolean enabled;
	// showpad playback ready.
	private boolean ready;
	// get pad duration time
	private int playDuration;
	// get pad template data
	private String tplData;
	/**
	 * May be null; task changes are dropped until setCallback() is called.
	 */
	private ShowpadCallback callback;
	// set while pushed content is being played
	private boolean pendingUpdate = false;
	// queued content tasks.
	private List<Section> tasks = new ArrayList<>();

	/**
	 * Forwards each task the controller applies to the current callback, read at call time so a
	 * later setCallback() takes effect.
	 */
	private ShowpadTaskController taskController = new ShowpadTaskController() {
		@Override
		protected void onTaskChanged(ShowpadTask task) {
			if (callback != null) {
				callback.onTaskChanged(task);
			}
		}
	};

	// inputListener, detector menu press and back press.
	private InputEventDispatcher.InputListener keyHandler = new InputEventDispatcher.InputListener() {
		@Override
		public boolean onKeyEvent(KeyEvent event) {
			// Checked first, so MENU and BACK reach other listeners whenever the showpad is
			// disabled.
			if (!enabled) return false;

			// Only key-down is handled, so one press opens the showpad once instead of again on
			// key-up.
			if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

			final int kc = event.getKeyCode();
			switch (kc) {
			case KeyEvent.KEYCODE_MENU:
				openShowpad(1);
				return true;

			// BACK is consumed only after playback has stopped (ready set by onPlayStopped);
			// otherwise it falls through as unhandled.
			case KeyEvent.KEYCODE_BACK:
				if (!ready)
					return false;

				openShowpad(2);
				return true;
			}
			return false;
		}

		@Override
		public boolean onMotionEvent(MotionEvent event) {
			return false;
		}
	};

	// handler,for open showpad.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				openShowpad(3);
			}
		}
	};

	private MessageListener messageListener = new MessageListener() {
		@Override
		public void onNewMsg(String from, String msg) {
			Logger2.info("OldShowpadManager", "from:" + from + ",msg:" + msg);
			if (TextUtils.isEmpty(msg)) {
				return;
			}

			// Messages that ImClient.parseControlMsg cannot turn into a JSON object, or that have
			// no "cmd", are ignored.
			JSONObject jsonObject = ImClient.parseControlMsg(msg);
			if (jsonObject == null) {
				return;
			}

			String cmd = jsonObject.optString("cmd");
			if (TextUtils.isEmpty(cmd)) {
				return;
			}

			if ("update_dianbo_gcs".equals(cmd)) {
				String playMode = jsonObject.optString("play_mode");
				// Stored even when no interactive task is queued; a missing key gives 0, which
				// makes the delayed reopen below fire at once.
				playDuration = jsonObject.optInt("play_duration");
				JSONObject data = jsonObject.optJSONObject("tpl_data");
				tplData = data != null ? data.toString() : "";

				// Only acts when the first queued section has interactEvent 2; the queue is
				// copied, cleared and re-added so addTasks() replays it with pendingUpdate already
				// true.
				if (tasks != null && tasks.size() > 0 &&
						tasks.get(0).interactEvent == 2) {
					pendingUpdate = true;
					List<Section> queued = new ArrayList<>(tasks);
					tasks.clear();
					addTasks(queued);
					refreshPushData();
					handler.removeMessages(1);
					// Schedules the reopen play_duration seconds later, e.g. play_duration 30
					// gives a 30000 ms delay before openShowpad(3).
					handler.sendEmptyMessageDelayed(1, playDuration * 1000);
				}
			}
		}

		@Override
		public void onStateChanged(int newState) {
		}
	};

	// listener,for play scheduler event.
	private DalsaNixScheduler.PlayCallback playerListener = new DalsaNixScheduler.PlayCallback() {
		@Override
		public void onPlayStarted() {
			// During a pushed update, the template data is sent again to the sections that have
			// just started.
			if (isPendingUpdate()) {
				refreshPushData();
			}
			if (tasks != null && tasks.size() > 0) {
				for (Section section : tasks) {
					// Each queued section with interactEvent 2 sends the screen id to the
					// preparing web item, so the same call can run once per matching section.
					if (section.interactEvent == 2) {
						long screenId = ScreenManager.getInstance().getScreenId();
						PlayScheduler playScheduler = player.getPlayScheduler();
						if (playScheduler == null) {
							return;
						}
						ScheduleInfo preparingInfo = playScheduler.getPreparingInfo();
						if (preparingInfo != null) {
							SectionItem sectionItem = (SectionItem) preparingInfo.item;
							if (sectionItem != null) {
								sectionItem.runJsOnWeb("window.notifyScreenId(" + screenId + ")");
							}
						}
					}
				}
			}

		}

		@Override
		public void onPlayStopped() {
			// Stopping playback arms the BACK key handled in keyHandler.
			setReady(true);
		}

		@Override
		public void onPlayEnded(int reason) {
			// Natural end of playback reopens the showpad, except during a pushed update, where
			// the delayed handler message does that instead.
			if (!isPendingUpdate()) {
				setReady(false);
				openShowpad(3);
			}
		}
	};

	// open showpad as param.
	private void launchShowpad(int openFlag) {
		// Reads the config directly rather than the cached enabled flag, so the handler and player
		// paths are also blocked when the showpad is disabled.
		if (!config.isEnabled(1)) {
			return;
		}
		// Leaving a pushed update discards its queue and template data and stops the player, so
		// the next playback starts without pending state.
		if (pendingUpdate) {
			pendingUpdate = false;
			tasks.clear();
			playDuration = 0;
			tplData = "";
			player.stopPlay();
			setReady(false);
		}
		Intent intent = new Intent();
		intent.putExtra("openFlag", openFlag);
		intent.setComponent(new ComponentName("com.dorsazo.browse",
												"com.dorsazo.browse.MainActivity"));
		intent.setAction(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			AppContext.getContext().startActivity(intent);
			// The one-shot flag is raised only when the activity actually started; a missing
			// activity is logged and nothing else changes.
			OneShotFlag.getInstance().raise();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Logger2.errorFormat("showpad", "%s~ Show pad not found!", "OldShowpadManager");
		}
	}

	private boolean isPendingUpdate() {
		return pendingUpdate;
	}

	private boolean isEnabled() { return enabled; }
	private PlayerConfig getConfig() { return config; }

	private void setReady(boolean ready) { this.ready = ready; }

	private void refreshPushData() { pushImData(); }
	private void openShowpad(int openFlag) { launchShowpad(openFlag); }

	/**
	 * Double-checked locking on the class; the volatile field makes sure other threads see a fully
	 * built instance.
	 */
	public static ShowpadManager getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (ShowpadManager.class) {
			if (instance == null) {
				instance = new ShowpadManager();
			}
		}
		return instance;
	}

	// push the template data to the playing and preparing web sections.
	private void pushImData() {
		PlayScheduler playScheduler = player.getPlayScheduler();
		if (playScheduler == null) {
			return;
		}

		if (tasks != null && tasks.size() > 0 &&
				tasks.get(0).interactEvent == 2) {
			// Both the playing and the preparing item get the same call, so whichever section is
			// on screen next already has the data.
			String jsParams = constructJsParams(tplData);

			ScheduleInfo playInfo = playScheduler.getPlayingInfo();
			ScheduleInfo preInfo = playScheduler.getPreparingInfo();
			if (playInfo != null) {
				SectionItem sectionItem = (SectionItem) playInfo.item;
				if (sectionItem != null) {
					sectionItem.runJsOnWeb("window.pushImData(" + jsParams + ")");
				}
			}
			if (preInfo != null) {
				SectionItem sectionItem = (SectionItem) preInfo.item;
				if (sectionItem != null) {
					sectionItem.runJsOnWeb("window.pushImData(" + jsParams + ")");
				}
			}
		}

	}

	// class for ShowpadTaskController.
	private static abstract class ShowpadTaskController extends AppBase {
		/**
		 * Task JSON codec; subTasks are decoded and encoded with this same converter, so nesting
		 * is handled recursively, and sections go through PlayItemCodec.
		 */
		private static final JsonConverter taskConverter = new JsonConverter() {
			@Override
			public JSONObject toJson(Object obj) {
				return encodeTask((Task) obj);
			}

			@Override
			public Task fromJson(JSONObject json) {
				return new Task(
						json.optLong("taskId"),
						json.optString("taskName"),
						JsonUtils.fromJsonArray(json.optJSONArray("subTasks"), taskConverter),
						JsonUtils.fromJsonArray(json.optJSONArray("sections"),
												PlayItemCodec.playItemSerializer));
			}

			public JSONObject encodeTask(Task t) {
				try {
					return new JSONObject()
							.put("taskId", t.taskId)
							.put("taskName", t.taskName)
							.put("subTasks", JsonUtils.listToJsonArray(t.subTasks, taskConverter))
							.put("sections", JsonUtils.listToJsonArray(t.sections,
																		PlayItemCodec.playItemSerializer));
				} catch (JSONException ex) {
					// JSONObject.put only throws for invalid values such as NaN doubles, so this
					// is rethrown unchecked.
					throw new RuntimeException(ex);
				}
			}
		};
		private static final JsonConverter showpadConverter = new JsonConverter() {
			@Override
			public JSONObject toJson(Object obj) {
				return encodeShowpad((ShowpadTask) obj);
			}

			@Override
			public ShowpadTask fromJson(JSONObject json) {
				// A missing "expiredDuration" falls back to 5000; other missing strings become
				// empty and a missing apiVersion becomes 0.
				return new ShowpadTask(
						json.optString("shopLogo"),
						json.optString("shopName"),
						(float) json.optDouble("expiredDuration", 5000),
						JsonUtils.fromJsonArray(json.optJSONArray("tasks"), taskConverter),
						json.optString("version"),
						json.optLong("apiVersion")
				);
			}

			public JSONObject encodeShowpad(ShowpadTask t) {
				try {
					return new JSONObject()
							.put("shopLogo", t.shopLogo)
							.put("shopName", t.shopName)
							.put("expiredDuration", t.expiredDuration)
							.put("version", t.version)
							.put("apiVersion", t.apiVersion)
							.put("tasks", JsonUtils.listToJsonArray(t.tasks, taskConverter));
				} catch (JSONException ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		/**
		 * Receives the result of the "showpad_content" restore registered in init() and passes its
		 * result and error to onInitDone on the controller instance.
		 */
		private static final AsyncCallback initCacheKey =
				new AsyncCallback(ShowpadTaskController.class, "didGotInitTask") {
					@Override
					public Object invoke(Object instance, EventArgs event) {
						return invokeInit((ShowpadTaskController) instance,
								(ErrorArgs) event);
					}
					public Void invokeInit(ShowpadTaskController instance, ErrorArgs event) {
						instance.onInitDone((ShowpadTask) event.result,
								(Throwable) event.error);
						return null;
					}
				};

		private final ScreenManager settings = ScreenManager.getInstance();
		private final DispatchService appSettings = DispatchService.getInstance();
		private final HistoryStore screenState = HistoryStore.getInstance();
		private final HistoryStore.SyncCache syncCache = new HistoryStore.SyncCache(showpadConverter);
		private final ScreenManager.ScreenInfoListener taskCallback =
				info -> onScreenChanged(info);
		/**
		 * Reports every load state change of a "showpad" resource to the tracker, keyed by its
		 * request URI.
		 */
		private CacheManager.CacheListener dispatchListener = new LoaderListenerAdapter() {
			@Override
			public void onLoadStateChanged(CacheManager2.ResourceSetLoad op, int state) {
				getTracker().setCacheState("showpad", op.request.uri,
						CacheManager.toDeletePolicy(state));
			}
		};
		private final DispatchListener versionListener = new DispatchListenerAdapter() {
			@Override
			public void onVersionChanged(DispatchVersion version) {
				checkVersion(version);
			}
		};
		private final MessageListener msgListener = new MessageListener() {
			@Override
			public void onNewMsg(String from, String body) {
				JSONObject jsonObject = ImClient.parseControlMsg(body);
				if (jsonObject == null) {
					return;
				}

				String cmd=jsonObject.optString("cmd");
				if (!"content_updated".equals(cmd)) {
					return;
				}

				//content_updated message.
				String scheType=jsonObject.optString("sche_type");
				// Only content updates with sche_type "dm_cf" force a new request; the flag is set
				// first because checkIfNeed() does nothing while needRecheck is false.
				if (!"dm_cf".equals(scheType)) {
					return;
				}

				Logger2.debugFormat("showpad", "%s~ newIm Message content update", "ContentData");
				// Sets needRecheck, so the updated content is requested.
				needRecheck = true;
				triggerCheck();
			}

			@Override
			public void onStateChanged(int newState) {
				if (newState == 5) {
					// force a recheck of the api on state 5
					needRecheck = true;
					triggerCheck();
				}
			}
		};
		/**
		 * Runs at most one request at a time and only for a bound screen with a positive id;
		 * losing the binding cancels any request in flight.
		 */
		private void checkIfNeed() {
			Logger2.debugFormat("player","%s~ checkIfNeed mApiTask:%s , mNeedRecheckApi : %s",
					"OldShowpadManager", apiTask, needRecheck);
			PlayerScreenInfo info = settings.getScreenInfo();
			if (info == null ||  !info.serverInfo.bind
					|| info.serverInfo.id <= 0) {
				if (apiTask != null) {
					apiTask.cancel();
				}
				apiTask = null;
				return;
			}
			if (apiTask != null || !needRecheck) {
				return;
			}
			DispatchVersion versions = appSettings.getVersion();
			if (versions == null) {
				return;
			}
			DispatchVersion.Version version = versions.get("get_ds_interactive_tasks_dianbo");
			Logger2.debugFormat("player","%s~ checkIfNeed version:%s",
					"OldShowpadManager",version);

			if(playTask!=null){
				Logger2.debugFormat("player","%s~ checkIfNeed mPlayTask.version :  "+playTask.apiVersion,
						"OldShowpadManager");
			}else {
				Logger2.debugFormat("player","%s~ checkIfNeed mPlayTask is null  ",
						"OldShowpadManager");
			}
			// Skips the request when the saved task is at least as new as the dispatch version;
			// e.g. apiVersion 7 against version 7 skips, against 8 requests. needRecheck stays
			// true then, so a later version change can still trigger it.
			if (playTask != null && version != null && version.version != 0 &&
					playTask.apiVersion >= version.version) {
				return;
			}
			ResultCallback callback = (result, error) -> onApiCallback((ShowpadTask) result, ( NetCoreException) error);
			Logger2.debugFormat("player","%s~ checkIfNeed  end : %s",
					"OldShowpadManager","end");
			apiTask = new TaskListRequest(settings.getScreenId()).makeRequest(callback);
			// Cleared only once a request is actually sent.
			needRecheck = false;
		}
		private void onApiCallback(ShowpadTask result, NetCoreException error) {
			Logger2.debugFormat("player","%s~ checkIfNeed callback e:%s , PlayTask : %s ",
					"OldShowpadManager",error,result);
			// Cleared before anything else so the checkIfNeed() below can start a follow-up
			// request; on error needRecheck is already false, so no retry happens until something
			// sets it again.
			apiTask = null;
			if (error != null) {
				return;
			}
			loadTasks(result);
			checkIfNeed();
			// Relies on ShowpadTask.equals, so an unchanged result is neither saved again nor sent
			// to the cache.
			if (this.playTask != null && this.playTask.equals(result)) {
				return;
			}
			applyTaskChange(result,false);
		}
		private void triggerCheck() {
			checkIfNeed();
		}
		private void checkVersion(DispatchVersion version) {
			Logger2.debugFormat("player","%s~ DispatchListener onVersionChanged() version :  %s",
					"OldShowpadManager",version);
			if (version == null) {
				return;
			}
			DispatchVersion.Version menuVersion = version.get("get_ds_interactive_tasks_dianbo");
			// A positive version only forces a recheck when no task is loaded or the loaded one is
			// older; a missing or non-positive version just runs the usual check.
			if (menuVersion != null && menuVersion.version > 0) {
				if (playTask == null || playTask.apiVersion < menuVersion.version) {
					needRecheck = true;
					checkIfNeed();
				}
				return;
			}
			checkIfNeed();
		}

		private void onScreenChanged(PlayerScreenInfo screen) {
			checkIfNeed();
		}
		private ScreenManager getSettings() { return settings; }
		private DispatchService getAppSettings() { return appSettings; }
		private CacheManager getLoader() { return loader; }
		private CacheReporter getTracker() { return tracker; }
		private ShowpadTask playTask;
		private ashy.earl.common.task.Task apiTask;
		private boolean needRecheck;
		private final CacheManager loader = CacheManager2.getInstance().getOwnerCache("showpad");
		private final CacheReporter tracker = CacheReporter.getInstance();

		protected abstract void onTaskChanged(ShowpadTask task);

		private void onInitDone(ShowpadTask result, Throwable error) {
			if (error != null) {
				// A failed restore is fatal: the listeners are not registered and the controller
				// never marks itself initialized.
				throw new RuntimeException(error);
			}
			loader.addListener(dispatchListener);
			getSettings().addScreenInfoListener(taskCallback);
			getAppSettings().addListener(versionListener);
			ImClient.getInstance().addListener(msgListener);

			Logger2.debugFormat("player", "%s~ init finish", "OldShowpadManager");

			// The restored task is applied with restored=true so it is not written back, then a
			// first server check is forced with needRecheck set.
			loadTasks(result);
			applyTaskChange(result, true);
			needRecheck = true;
			checkIfNeed();
			// Called last, so anything started after this controller sees the listeners and
			// restored task already in place.
			markInited();
		}
		/**
		 * Makes the task current, stores it unless it was restored, updates the
		 * cache entries of its sections and notifies the change.
		 */
		private void applyTaskChange(ShowpadTask newTask,boolean restored) {
			// Set before saving and caching so getPlayTask() already returns the new task while
			// the callback runs.
			this.playTask = newTask;
			Logger2.debugFormat("player","%s~ taskChanged:%s","OldShowpadManager",newTask);
			if(!restored){
				screenState.save("showpad_content", syncCache, newTask, null);
			}

			CacheManager.CacheEdit cm = loader.edit();
			getTracker().clearState("showpad");
			// An empty or null task still commits deleteUnused, so the cache drops every showpad
			// entry; otherwise the keep and add marks come first so deleteUnused keeps those
			// sections.
			if (newTask == null || newTask.tasks == null || newTask.tasks.isEmpty()) {
				cm.deleteUnused().commit();
			} else {
				applySections(newTask.tasks, cm);
				cm.deleteUnused().commit();
			}
			onTaskChanged(newTask);
		}
		/**
		 * Lets the codec reuse cached items for the sections of the task.
		 */
		private void loadTasks(ShowpadTask task) {
			if (task != null && task.tasks != null && !task.tasks.isEmpty()) {
				preloadSections(task.tasks);
			}
		}
		private void preloadSections(List<Task> tasks) {
			if (tasks == null) {
				return;
			}
			// Walks sub tasks depth-first so nested sections also get their cached items reused.
			for (final Task task : tasks) {
				PlayItemCodec.reuseCachedItems(task.sections);
				preloadSections(task.subTasks);
			}
		}

		/**
		 * Keeps sections that are already cached and queues the others for loading,
		 * recursing into sub tasks.
		 */
		private void applySections(List<Task> tasks, CacheManager.CacheEdit cm) {
			if (tasks == null || tasks.isEmpty()) {
				return;
			}
			final CacheReporter tracker = getTracker();

			for (Task task : tasks) {
				if (task.subTasks != null) {
					// Sub tasks are handled before this task's own sections, all into the same
					// cache edit.
					applySections(task.subTasks, cm);
				}
				if (task.sections == null || task.sections.isEmpty()) {
					continue;
				}
				for (Section s : (List<Section>) task.sections) {
					// Tracker state 2 marks a section already cached and kept; state 1 marks one
					// queued for loading.
					if (cm.isCacheComplete(s.cacheName, s.cacheVersion)) {
						cm.markKeep(s.cacheName, s.cacheVersion);

						tracker.addOrUpdateEntry("showpad",
								s.cacheName, s.cacheVersion,
								s.scheduleId, s.sectionId, s.sectionType,
								2);
					} else {
						ResourceSetParams item = PlayItemCodec.toPlayerTask(s);
						// Sections the codec cannot turn into load parameters are skipped and
						// never reach the tracker.
						if (item == null) {
							continue;
						}
						cm.addParam(item, 2);
						tracker.addOrUpdateEntry("showpad",
								s.cacheName, s.cacheVersion,
								s.scheduleId, s.sectionId, s.sectionType,
								1);
					}
				}
			}
		}

		@Override
		protected void init() {
			// The registered task calls initCacheKey with the restored value, which ends in
			// onInitDone.
			screenState.register("showpad_content", syncCache,
					TaskFactory.create(initCacheKey, this));
		}
		public void start() {
			// Initialization waits for the screen manager, the cache manager and the tracker.
			initAfter(getSettings(), CacheManager2.getInstance(),
					getTracker());
		}

		public ShowpadTask getPlayTask() {
			return playTask;
		}
	}

	@Override
	protected void init() {
		Logger2.debugFormat("showpad", "%s~ init...", "OldShowpadManager");

		enabled = config.isEnabled(1);
		config.addListener(new PlayerConfig.ConfigListener() {
			@Override
			public void onConfigChanged(int field) {
				switch (field) {
				case 1:
					// Only field 1 is watched; it toggles key handling at runtime.
					enabled = getConfig().isEnabled(1);
					Logger2.debugFormat("showpad", "%s~ showpad enable config changed:%b",
										"OldShowpadManager", isEnabled());
					break;
				}
			}
		});
		markInited();
		// Registered after markInited, so keys are only handled once the manager counts as
		// initialized.
		InputEventDispatcher.getInstance().addListener(keyHandler);
	}

	public void start() {
		taskController.start();
		// The manager's own start is chained after the controller has initialized.
		initAfter(taskController);
		ImClient.getInstance().addListener(messageListener);
	}

	/**
	 * Turns template data into a JavaScript string literal: {"a":1} becomes "{\"a\":1}" with the
	 * quotes included. Empty or null input gives an empty string, so the call becomes
	 * window.pushImData().
	 */
	String constructJsParams(String tplData){
		if (TextUtils.isEmpty(tplData)) {
			tplData = "";
		}
		String jsParams = tplData;
		if (!jsParams.isEmpty()) {
			// U+2028 and U+2029 are legal in JSON strings but end a line inside JavaScript string
			// literals in older engines, so they are escaped by hand after quoting.
			jsParams = JSONObject.quote(jsParams)
					.replace("\u2028", "\\u2028")
					.replace("\u2029", "\\u2029");
		}

		Logger2.debug("OldShowpadManager", "constructJsParams:" + jsParams);

		return new StringBuilder().append(jsParams).toString();
	}

	public void submitTask(ShowpadTask task) {
		if (task == null) {
			return;
		}
		// Pushed tasks are saved, since restored is false, and the callback is notified even when
		// the task equals the current one.
		taskController.applyTaskChange(task, false);
	}

	/**
	 * Can be used to get current task to review.
	 */
	ShowpadTask getCurrentTask() {
		return taskController.getPlayTask();
	}

	void setCallback(ShowpadCallback callback) {
		this.callback = callback;
	}

	/**
	 * Appends to the queue and hands the whole list to the player, together with the showpad cache
	 * and the current pendingUpdate flag; playerListener then receives the playback events.
	 */
	void addTasks(List task) {
		tasks.addAll(task);
		player.playSectionsWithTask(task, taskController.getLoader(), pendingUpdate, playerListener);
	}

}
