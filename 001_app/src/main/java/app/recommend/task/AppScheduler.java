/*
 * Keeps one shared instance that launches a third-party app for an interactive task and then
 * brings the player activity back. schedule stores the task and launches the app only while one of
 * this process's activities is in the foreground. Activity lifecycle callbacks then drive an int
 * state. When an activity stops while the target app is enabled, the state becomes 4 and the
 * PlaybackTimer starts. A timer timeout calls onAppTimeout with true, while resuming in state 4
 * calls it with false and moves to 5. release reopens the player, reports state 3 to the launch
 * client and forgets the task.
 */
package app.recommend.task;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorsazo.player.base.app.AppContext;
import app.core.Logger2;
import app.interactive.InteractiveTask;
import app.launch.JsMessage;
import app.launch.LaunchClient;
import launcher.ActivityCallbackHelper;
import launcher.LaunchHelper;
import launcher.PlaybackTimer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方 app 启动以及结束时回启播放器的调度逻辑。
 */
public class AppScheduler {
	private long startTime;
	private float delay;
	/**
	 * Values seen here: 1 at first, 4 once the app is opened, 5 once it is closed, 7 when the app
	 * is missing.
	 */
	private int state = 1;
	/**
	 * Set by the lifecycle callbacks: true on start or resume, false on pause, stop or destroy.
	 */
	private boolean foreground;
	private PlaybackTimer timer;
	private Listener listener;
	/**
	 * Its type field is used as the package name for the availability check, the launch and the
	 * reports.
	 */
	private InteractiveTask.ResourceItem pendingTask;
	/**
	 * 超时后通知监听者。
	 */
	private PlaybackTimer.TimeoutListener timeoutCallback = new PlaybackTimer.TimeoutListener() {
		@Override
		public void onTimeout() {
			Logger2.debugFormat("recommend"," ~%s App Scheduler time out", AppScheduler.class.getSimpleName());
			if (listener != null) {
				listener.onAppTimeout(startTime, true);
			}
		}
	};
	/**
	 * volatile so the double-checked locking in getInstance never returns a half-built object.
	 */
	private static volatile AppScheduler instance;

	/**
	 * The listener is used only on the call that creates the instance, and later arguments are
	 * ignored.
	 */
	public static AppScheduler getInstance(Listener l) {
		if (instance != null) {
			return instance;
		}
		synchronized (AppScheduler.class) {
			if (instance == null) {
				instance = new AppScheduler(l);
			}
		}
		return instance;
	}

	private AppScheduler(Listener l) {
		listener = l;
		timer = new PlaybackTimer();
		timer.setListener(timeoutCallback);
		ActivityCallbackHelper.getInstance().register(lifecycleCallbacks);
	}

	private boolean isDisabled(String pkg) {
		try {
			ApplicationInfo info = AppContext.getContext()
					.getPackageManager().getApplicationInfo(pkg, 0);
			// An unknown package counts as not disabled here; isInstalled rejects it first.
			return info.enabled == false;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	private boolean isInstalled(String pkg) {
		try {
			AppContext.getContext()
					.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	private boolean isAvailable(String pkg) {
		if (!isInstalled(pkg)) {
			return false;
		}
		return !isDisabled(pkg);
	}

	private void launchPlayer() {
		Intent intent = new Intent();
		intent.setClassName("com.dorsazo.player", "com.dorsazo.player.PlayActivity");
		// NEW_TASK is needed because the launch uses the application context rather than an
		// activity; REORDER_TO_FRONT brings an existing instance forward.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		AppContext.getContext().startActivity(intent);
	}

	private void reportState(int state, String pkg) {
		JsMessage message = new JsMessage();
		message.setMethod("onDelayTask");
		JSONObject object = new JSONObject();
		try {
			// For example, state 2 with a package p sends params {"state":2,"ignore_package":"p"}
			// under the method onDelayTask.
			object.put("state", state);
			object.put("ignore_package", pkg);
			message.setParams(object.toString());
			LaunchClient.getInstance().sendParams(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void launchPendingApp() {
		if (!isAvailable(pendingTask.type)) {
			// State 7 makes a later release do nothing.
			state = 7;
			if (listener != null) {
				listener.onAppMissing(startTime);
			}
			return;
		}
		reportState(2, pendingTask.type);
		Context c = AppContext.getContext();
		LaunchHelper.launchApp(c, pendingTask.type, pendingTask.url, pendingTask.items);
	}

	private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			foreground = false;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			foreground = false;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			Log.d("AppScheduler", "onActivityResumed state = [" + stateName(state) + "]");
			foreground = true;
			// Only a resume after the app was opened counts as the app being closed before the
			// timer ran out.
			if (state != 4) {
				return;
			}
			if (listener != null) {
				listener.onAppTimeout(startTime, false);
			}
			timer.cancelMessages();
			state = 5;
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			Log.d("AppScheduler", "onActivityStarted state = [" + stateName(state) + "]");
			foreground = true;
		}

		@Override
		public void onActivityStopped(Activity activity) {
			foreground = false;
			if (pendingTask == null) {
				return;
			}
			// Does nothing if already in state 4, so a second stop does not restart the timer or
			// report the app as opened twice.
			if (state == 4) {
				return;
			}
			if (LaunchHelper.isAppEnabled(pendingTask.type)) {
				Log.d("AppScheduler", "onActivityPaused " + " open app success [" + pendingTask.type + "]delayTime=" + delay);
				state = 4;
				// Set again because release clears the timer's listener.
				timer.setListener(timeoutCallback);
				timer.setDelay(delay);
				timer.scheduleMessage();
				if (listener != null) {
					listener.onAppOpened(startTime);
				}
			}
		}
	};

	private String stateName(int value) {
		switch (value) {
		case 0x07:
			return "app error";
		case 0x04:
			return "app opened";
		case 0x05:
			return "app close";
		}
		return "init aidl";
	}

	public void release() {
		// Does nothing in states 1 and 7; in any other state it reopens the player even when no
		// task is pending.
		if (state != 1 && state != 7) {
			timer.clearListener();
			launchPlayer();
			state = 5;
			if (pendingTask != null) {
				reportState(3, pendingTask.type);
				pendingTask = null;
			}
		}
	}

	/**
	 * 获得消息立即执行。
	 *
	 * @param result
	 *            包含一个执行动作的结构。
	 */
	public void schedule(InteractiveTask.ResourceItem result, float delay, long start) {
		if (result == null) {
			return;
		}
		List<InteractiveTask.IntentItem> places = result.items;
		// When the same intent items arrive while the app is open, only the timer is restarted,
		// with the stored delay; in any other state the task is launched again.
		if (pendingTask != null && places.equals(pendingTask.items)) {
			Logger2.debugFormat("recommend","~%s same intent data state %s",
					AppScheduler.class.getSimpleName(), stateName(state));
			if (state == 4) {
				timer.setDelay(this.delay);
				timer.scheduleMessage();
				return;
			}
		}
		// The task is dropped rather than kept when the player is not in the foreground.
		if (!foreground) {
			Logger2.debugFormat("recommend","~%s player no top", AppScheduler.class.getSimpleName());
			return;
		}
		this.pendingTask = result;
		this.delay = delay;
		this.startTime = start;
		launchPendingApp();
	}

	public interface Listener {
		/**
		 * on 第三方应用启动失败
		 *
		 * @param startTime 启动时间
		 */
		void onAppMissing(long startTime);

		/**
		 * 第三方调用成功
		 *
		 * @param startTime 调用时间
		 */
		void onAppOpened(long startTime);

		/**
		 * 计时
		 *
		 * @param startTime  启动时间
		 * @param timeoutFlg 超时不响应
		 */
		void onAppTimeout(long startTime, boolean timeoutFlg);
	}
}
