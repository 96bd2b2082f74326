/*
 * Keeps a bound connection to a daemon service and tells it whether this app wants to keep
 * running. init stores the application context and starts binding, and the ServiceConnection
 * registers this process with its pid and a local Binder. If the daemon's binder dies, binderDied
 * posts work that forces a rebind. setKeepRunning starts or stops a 5-second self-rescheduling
 * loop on the main thread.
 */
package app.channel;

import com.dorsazo.player.base.app.AppContext;

import app.task.ActionKey;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import ashy.earl.common.task.TaskExecutor;

import app.core.Logger2;

import app.daemon.DaemonService;

import com.dorsazo.player.app.DeamonService;

public class KeepRunningClient implements IBinder.DeathRecipient {
  /**
   * Runs rebind on the task executor rather than on the binder thread that delivers the death
   * notice.
   */
  private static final ActionKey binderDiedTask =
      new ActionKey(KeepRunningClient.class, "binderDiedHandleInMainThread") {
        @Override
        public Object invoke(Object target, EventArgs args) {
          ((KeepRunningClient) target).rebind();
          return null;
        }
      };

  private TaskExecutor taskManager = AppContext.getTaskExecutor();
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Holds one of the BIND_* codes; while it is BIND_DONE or BIND_DOING, no new bind is attempted.
   */
  private int bindState = BIND_NONE;
  private Binder binder = new Binder();
  private static volatile KeepRunningClient instance;
  private boolean keepRunning;
  private DaemonService service;

  private Activity activity;

  private Context context;

  private Runnable keepAliveRunnable;

  private KeepRunningClient() {}

  public static KeepRunningClient getInstance() {
    if (instance == null) {
      synchronized (KeepRunningClient.class) {
        if (instance == null) {
          instance = new KeepRunningClient();
        }
      }
    }
    return instance;
  }

  /**
   * Sets the error state first, because bindServiceIfNeeded returns at once while the state is
   * BIND_DONE or BIND_DOING.
   */
  private void rebind() {
    updateBindState(BIND_ERROR);
    bindServiceIfNeeded();
  }

  public void init(Context context) {
    this.context = context.getApplicationContext();
    bindServiceIfNeeded();
  }

  /**
   * Requires init to have stored a context; otherwise it throws IllegalAccessError.
   */
  private void bindServiceIfNeeded() {
    if (bindState == BIND_DONE || bindState == BIND_DOING) return;

    if (context == null) {
      throw new IllegalAccessError("bindServiceIfNeed before init!");
    }
    // A false result means no connection will arrive, so the state becomes BIND_ERROR instead of
    // BIND_DOING.
    boolean success = context.bindService(new Intent(context, DeamonService.class), connection, Context.BIND_AUTO_CREATE);
    if (!success) {
      updateBindState(BIND_ERROR);
    } else {
      updateBindState(BIND_DOING);
    }
  }

  private void sendKeepAlive() {
    if(service != null) {
      try {
        service.stopDaemon();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    // Reposts itself every 5000 ms until setKeepRunning(false) removes the callback.
    handler.postDelayed(keepAliveRunnable,5000);
  }

  private void updateBindState(int newState) {
    int oldState = bindState;
    if (oldState == newState) {
      return;
    }

    Logger2.debugFormat("app","%s~ bind state changed: %s -> %s",
        "KeepRunningClient",
        bindStateName(oldState),bindStateName(newState));
    bindState = newState;
  }

  public void setKeepRunning(boolean keepRunning,Activity activity) {
    // Repeating the current value only records the given activity.
    if (this.keepRunning == keepRunning) {
      this.activity = activity;
      return;
    }

    // Only the activity that turned keep-running on can turn it off; a release from any other
    // activity is logged and dropped.
    if (!keepRunning && activity != this.activity) {
      Logger2.warnFormat("app","%s~ keepRun:%b ignored by bad caller: %s vs %s",
          "KeepRunningClient",
          false, activity, this.activity);
      return;
    }
    Logger2.debugFormat("app","%s~ keepRun:%b", "KeepRunningClient", keepRunning);
    this.keepRunning = keepRunning;
    if (!keepRunning) {
      this.activity = null;
    } else {
      this.activity = activity;
    }

    // Before the service connects, this step is skipped, and onServiceConnected registers the
    // current flag instead.
    if (service != null) {
      try {
        service.registerClient(keepRunning, Process.myPid(), binder);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    if(keepRunning) {
      // A second enable keeps the loop that is already running; the first tick runs at once.
      if (keepAliveRunnable != null) {
        return;
      }
      keepAliveRunnable = () -> sendKeepAlive();
      keepAliveRunnable.run();
    }
    else {
      if(keepAliveRunnable == null) {
        return;
      }
      handler.removeCallbacks(keepAliveRunnable);
      keepAliveRunnable = null;
    }
  }

  @Override
  public void binderDied() {
    taskManager.post(TaskFactory.create(binderDiedTask, this).build());
  }

  private static String bindStateName(int state) {
    switch (state) {
      case BIND_NONE:
        return "unbind";
      case BIND_DOING:
        return "binding";
      case BIND_DONE:
        return "binded";
      case BIND_ERROR:
        return "bind-error";
    }
    return "unknow-" + state;
  }

  private ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Unlinks from the previous daemon before linking the new one, so a stale binder cannot
      // trigger a rebind.
      if (service != null) {
        service.asBinder().unlinkToDeath(KeepRunningClient.this, 0);
      }
      DaemonService daemon = DaemonService.DaemonStub.asInterface(binder);
      try {
        daemon.asBinder().linkToDeath(KeepRunningClient.this, 0);
        // Registers before storing service, so on a RemoteException the field keeps its old value
        // and the state becomes BIND_ERROR.
        daemon.registerClient(keepRunning, Process.myPid(), KeepRunningClient.this.binder);
        service = daemon;
        updateBindState(BIND_DONE);
      } catch (RemoteException e) {
        e.printStackTrace();
        updateBindState(BIND_ERROR);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clears service so later setKeepRunning calls skip it; bindState is left as it was.
      if (service != null) {
        service.asBinder().unlinkToDeath(KeepRunningClient.this, 0);
        service = null;
      }
    }
  };

  /**
   * The codes run from 1 to 4; bindStateName prints any other value as "unknow-" followed by the
   * number.
   */
  private static final int BIND_NONE = 1;
  private static final int BIND_DONE = 3;
  private static final int BIND_DOING = 2;
  private static final int BIND_ERROR = 4;
}
