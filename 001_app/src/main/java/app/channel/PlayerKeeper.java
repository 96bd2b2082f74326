/*
 * Watches a player process from inside a binder service and restarts it when it stops responding
 * or dies. The player registers through the binder from getBinder with a keep-alive flag, its pid
 * and a token whose death is watched. After that, stopDaemon calls refresh its heartbeat and
 * reportEvent announces a JVM crash. A check on the main looper restarts the player when no
 * heartbeat has arrived for 15 s. A binder death counts as a crash, reported as native unless a
 * JVM crash came first. A crash restart runs at once, waits 10 s after a burst, or is left to a
 * newer launcher with a 60 s fallback, and subclasses receive crash reports on the shared
 * executor.
 */
package app.channel;

import com.dorsazo.player.base.app.AppContext;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.download.TaskFactory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.common.task.Task;

import app.core.Logger2;

import app.daemon.DaemonService;

import app.screen2.ScreenClient;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.PlayActivity;

public abstract class PlayerKeeper implements IBinder.DeathRecipient {
	/**
	 * A heartbeat this 15 s old or older counts as a dead player. The same value is also the longest
	 * gap between checks.
	 */
	private static final long KEEPALIVE_CHECK_INTERVAL = 15000;
	/**
	 * Crashes at most 30 s apart on the elapsed realtime clock add to the burst count; a longer
	 * gap starts the count again at 1.
	 */
	private static final long CRASH_CHECK_INTERVAL = 30000;
	/**
	 * The count must exceed this, so the fourth crash in a burst is the first to get a delayed
	 * restart.
	 */
	private static final int TOO_QUICKLY_CRASH_COUNT = 3;
	private static final long TOO_QUICKLY_RESTART_PLAYER_DELAY = 10000;
	/**
	 * Fallback delay used when the launcher is new enough to restart the player itself.
	 */
	private static final long LAUNCHABLE_RESTART_PLAYER_DELAY = 60000;

	protected abstract void onJvmCrash(long time, String err);
	protected abstract void onNativeCrash(long time);

	/**
	 * True from a registerClient with keepAlive until a missed heartbeat, a crash or an
	 * unregister; heartbeats and checks are ignored while it is false.
	 */
	private boolean keepRunning;
	private int crashCount;
	/**
	 * lastAliveTime uses uptimeMillis and lastCrashTime uses elapsedRealtime; the two are never
	 * compared with each other.
	 */
	private long lastAliveTime, lastCrashTime;
	// Set when the player reported a JVM crash before its binder died.
	private boolean crashing;

	private IBinder watchedBinder;


	private int playerPid;

	private TaskExecutor scheduler = AppContext.getExecutor();
	/**
	 * Non-null while a delayed restart is queued; onPlayerCrash ignores further crashes until it
	 * runs or is cancelled.
	 */
	private Task pendingRestart;

	/**
	 * Posted to the executor with the crash time and text, so onJvmCrash runs there rather than
	 * inside the binder call.
	 */
	protected static final AsyncCallback onJvmCrashCallback = new AsyncCallback(PlayerKeeper.class, "onJvmCrash") {
		@Override
		public Object call(Object obj, EventArgs args) {
			return invokeTyped((PlayerKeeper) obj, (ErrorArgs) args);
		}

		public Void invokeTyped(PlayerKeeper obj, ErrorArgs args) {
			obj.onJvmCrash(EventUtils.unboxLong((Long) args.first), (String) args.second);
			return null;
		}
	};

	protected static final AsyncMethod nativeCrashCallback = new AsyncMethod(PlayerKeeper.class, "onNativeCrash") {
		@Override
		public Object call(Object obj, EventArgs args) {
			return invokeTyped((PlayerKeeper) obj, (DataEventArgs) args);
		}

		public Void invokeTyped(PlayerKeeper obj, DataEventArgs args) {
			obj.onNativeCrash(EventUtils.unboxLong((Long) args.value));
			return null;
		}
	};

    /**
     * Heartbeat checks run on the main looper while binder calls arrive on other threads, so
     * shared state is read and written under the object lock.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

	private void cancelAliveCheck() {
        handler.removeCallbacks(aliveCheck);
    }

	private final Runnable aliveCheck = new Runnable() {
		@Override
		public void run() {
			checkAlive();
		}
	};

	private synchronized void checkAlive() {
		if (!keepRunning)
			return;
		// Zero means no heartbeat has been recorded, so the check simply runs again in 15 s.
		if (lastAliveTime == 0) {
			cancelAliveCheck();
			handler.postDelayed(aliveCheck, KEEPALIVE_CHECK_INTERVAL);
		} else {
			long now = SystemClock.uptimeMillis();
			// A heartbeat exactly 15 s old counts as missed: the check scheduled for that moment
			// must not repost itself with a delay of 0.
			if (now - lastAliveTime >= KEEPALIVE_CHECK_INTERVAL) {
				Logger2.errorFormat("app", "%s~ checkAlive, player not alive, try to restart!", "KeepRunningServer");
				// Clearing keepRunning first makes later heartbeats and checks no-ops until the
				// player registers again.
				keepRunning = false;
				if (watchedBinder != null) {
					// Unlinking here stops the killed player's death from also running binderDied
					// and onPlayerCrash.
					watchedBinder.unlinkToDeath(this, 0);
					watchedBinder = null;
				}
				restartPlayer();
			} else {
				cancelAliveCheck();
				// Rechecks exactly when the last heartbeat turns 15 s old: a beat 4 s ago gives a
				// delay of 11000 ms.
				handler.postDelayed(aliveCheck, KEEPALIVE_CHECK_INTERVAL - (now - lastAliveTime));
			}
		}
	}

	private static int getLaunchVersion() {
		try {
			PackageInfo pi = AppContext.getContext().getPackageManager().getPackageInfo("com.dorsazo.launch", 0);
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 when the launcher package is absent, which falls below the version threshold and
			// selects local restarts.
			return -1;
		}
	}

	private synchronized void updateAliveTime() {
		if (!keepRunning)
			return;
		lastAliveTime = SystemClock.uptimeMillis();
	}

	private synchronized void applyKeepRun(boolean b, int pid, IBinder watchBinder) {
		// A keep-alive registration cancels any queued restart, even if keepRunning is already
		// true, since the player has registered again.
		if (b && pendingRestart != null) {
			pendingRestart.cancel();
			pendingRestart = null;
		}
		// Repeating the current flag changes nothing else, so a new pid or token is ignored until
		// the flag flips.
		if (keepRunning == b)
			return;
		Logger2.debugFormat("app", "%s~ keepRun, keepRun:%b, pid:%d, watchBinder:%s", "KeepRunningServer", b, pid, watchBinder);
		keepRunning = b;
		playerPid = pid;
		if (watchedBinder != null) {
			watchedBinder.unlinkToDeath(this, 0);
			watchedBinder = null;
		}
		if (b) {
			if (watchBinder != null) {
				try {
					watchBinder.linkToDeath(this, 0);
					watchedBinder = watchBinder;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Seeding the heartbeat before checkAlive gives the new player a full 15 s before its
			// first miss.
			updateAliveTime();
			checkAlive();
		} else {
			// Unregistering stops the checks but does not restart the player.
			cancelAliveCheck();
		}
	}

    private synchronized void onPlayerCrash() {
		// Only one restart is queued at a time; further crashes while it is pending are ignored
		// and do not touch the burst count.
		if (pendingRestart != null)
			return;
        long now = SystemClock.elapsedRealtime();
		// Example: crashes at 0, 10, 20 and 30 s give counts 1, 2, 3 and 4, and only the fourth
		// exceeds 3 and waits 10 s.
		if (now - lastCrashTime > CRASH_CHECK_INTERVAL) {
			crashCount = 1;
		} else {
			crashCount += 1;
		}

	    if (keepRunning)
		    keepRunning = false;
		lastCrashTime = now;
		// Newer launchers restart the player themselves; restart here only as a fallback.
		if (getLaunchVersion() >= 20019600) {
			if (pendingRestart != null)
				return;
			// The count is reset so that a new burst starts from zero after the fallback restart.
			crashCount = 0;
			Logger2.errorFormat("app", "%s~ player crash let launch restart it, restart after 60s in case launch failed", "KeepRunningServer");
			pendingRestart = TaskFactory.bindNoArg(restartCallback, this);
			scheduler.postDelayed((DelayedTask) pendingRestart, LAUNCHABLE_RESTART_PLAYER_DELAY);
			return;
		}
		if (crashCount > TOO_QUICKLY_CRASH_COUNT) {
			if (pendingRestart != null)
			    return;
		    crashCount = 0;
		    Logger2.errorFormat("app", "%s~ player crash too quickly, delay restart...", "KeepRunningServer");
		    pendingRestart = TaskFactory.bindNoArg(restartCallback, this);
		    scheduler.postDelayed((DelayedTask) pendingRestart, TOO_QUICKLY_RESTART_PLAYER_DELAY);
	    } else {
		    restartPlayer();
	    }
    }

	private static final ActionKey restartCallback = new ActionKey(PlayerKeeper.class, "restartPlayer") {
		@Override
		public Object call(Object obj, EventArgs args) {
			return invokeTyped((PlayerKeeper) obj, (EmptyEventArgs) args);
		}

		public Void invokeTyped(PlayerKeeper obj, EmptyEventArgs args) {
			obj.restartPlayer();
			return null;
		}
	};

	/**
	 * Every restart path clears the pending task so a later crash can schedule another one.
	 */
	private synchronized void restartPlayer() {
		if (pendingRestart != null) {
			pendingRestart.cancel();
			pendingRestart = null;
		}
		ScreenInfo info = ScreenClient.getInstance().getScreenInfo();
		// A screen reported as unbound gets no restart; a null screen info does not block it.
		if (info != null && !info.bind) {
			Logger2.error("KeepRunningServer", "restartPlayer ignored by screen unbind");
			return;
		}
		Logger2.error("KeepRunningServer", "restartPlayer...");
		try {
			// Kills the last registered pid first; any failure is swallowed and the activity is
			// started anyway.
			android.os.Process.killProcess(playerPid);
		} catch (Throwable ignore) {}
        Context ctx = AppContext.getContext();
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
        // an activity.
        ctx.startActivity(new Intent(ctx, PlayActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

	@Override
	public void binderDied() {
		boolean nativeCrash;
		synchronized (this) {
			// A death with no prior reportEvent is taken as a native crash; the flag is consumed
			// so the next death starts fresh.
			nativeCrash = !crashing;
			crashing = false;
			if (watchedBinder != null) {
				watchedBinder.unlinkToDeath(this, 0);
				watchedBinder = null;
			}
		}
		if (nativeCrash) {
			Logger2.errorFormat("app", "%s~ player nativeCrash...", "KeepRunningServer");
			scheduler.post(TaskFactory.bindOneArg(nativeCrashCallback, this, System.currentTimeMillis()));
		}
        // Called outside the synchronized block; onPlayerCrash takes the lock itself.
        onPlayerCrash();
	}
	
	private DaemonService.DaemonStub playerEvents = new DaemonService.DaemonStub() {
        @Override
        public void stopDaemon() {
			updateAliveTime();
        }

        @Override
        public void reportEvent(long time, String err) {
	        synchronized (PlayerKeeper.this) {
		        // Marks the coming binder death as a JVM crash so binderDied does not also report
		        // it as native.
		        crashing = true;
	        }
	        Logger2.errorFormat("app", "%s~ player jvmCrash:\n%s", "KeepRunningServer", err);
			scheduler.post(TaskFactory.bindTwoArgs(onJvmCrashCallback, PlayerKeeper.this, time, err));
        }

		@Override
		public void registerClient(boolean keepAlive, int clientPid, IBinder clientToken) {
			applyKeepRun(keepAlive, clientPid, clientToken);
		}
    };

	public Binder getBinder() {
		return playerEvents;
	}

}
