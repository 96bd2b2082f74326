/*
 * Singleton BaseService that binds to the shell service and hands the connection to ModuleClient
 * instances registered by name. On binder connect it reads the server version, then binds every
 * active module. On disconnect it resets the version and unbinds modules with null. When the state
 * becomes 3, it wakes blocked waiters and runs queued tasks. State 3 with a positive serverVersion
 * counts as ready for waitUntilReady and runWhenAvailable. init must run before any module
 * registers.
 */
package app.sysservice;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import app.core.BaseService;
import app.core.StringUtils;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.magicshell.IMagicShell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class MagicShellManager extends BaseService {
	public static interface Listener extends BaseService.StateListener {

	}

	private Context appContext;
	private int pendingState = -1;
	private String label = null;
	private boolean flag = false;
	/**
	 * Tasks queued by runWhenAvailable when called on the service executor before readiness; run
	 * first-in first-out by drainPendingTasks.
	 */
	private LinkedList pendingTasks = new LinkedList();
	private Runnable readyHook = null;
	/**
	 * -1 until a binder connects and after it disconnects; a positive value is part of the
	 * readiness test.
	 */
	private int serverVersion = -1;

	public int getServerVersion() {
		synchronized (this) {
			return serverVersion;
		}
	}

	/**
	 * Does nothing once installed; keeps the application context so registered modules can be
	 * attached to it.
	 */
	public void init(Context context) {
		if (isInstalled()) return;
		this.appContext = context.getApplicationContext();
		install(context);
	}

	@Override
	protected IMagicShell onBinderConnected(IBinder binder) throws RemoteException {
		final IMagicShell s_service = IMagicShell.Stub.asInterface(binder);
		// The version is stored before modules bind, so their onServiceConnected and checkVersion
		// calls already see it.
		serverVersion = s_service.getVersion();
		for (ModuleClient  c : modules.values()) {
			if (c.active)
				c.bindService(s_service);
		}
		return s_service;
	}

	/**
	 * Throws IllegalAccessError before init and IllegalStateException for a name already
	 * registered. If the service is already connected, the module is bound at once. Marking it
	 * active means later binder connects and disconnects include it.
	 */
	void registerModule(ModuleClient client) {
		if (!isInstalled()) throw new IllegalAccessError("getModule before installMagicShell!");
		synchronized (this) {
			if (modules.put(client.name, client) != null)
				throw new IllegalStateException("module[" + client.name + "] already register");
			client.attach(appContext);
			final IMagicShell s_service = (IMagicShell) getService();
			if (s_service != null) {
				client.bindService(s_service);
			}
			if (!client.active) client.active = true;
		}
	}

	public static MagicShellManager getInstance() {
		if (instance != null) return instance;
		synchronized (MagicShellManager.class) {
			if (instance == null)
				instance = new MagicShellManager();
			return instance;
		}
	}

	/**
	 * Sets the flag on the shell, then on the control module; that second result is ignored, so
	 * this returns false only when there is no service or the shell call throws.
	 */
	public boolean setDebug(boolean mode) {
		final IMagicShell s_service = (IMagicShell) getService();
		if (s_service == null) return false;
		try {
			s_service.setDebug(mode);
			ControlClient.getInstance().setDebug(mode);
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * readyHook runs first. If no server version has been read, it returns without waking anyone
	 * and tasks stay queued. Otherwise notifyAll wakes threads blocked in waitUntilReady or
	 * runWhenAvailable, and queued tasks then run outside the lock.
	 */
	private void drainPendingTasks() {
		Runnable hook = readyHook;
		if (hook != null) hook.run();
		synchronized (this) {
			if (getServerVersion() <= 0) return;
			notifyAll();
		}
		Runnable task;
		while ((task = (Runnable) pendingTasks.pollFirst()) != null) {
			task.run();
		}
	}

	@Override
	protected void onStateChanged(int state) {
		if (state == 3)
			drainPendingTasks();
	}

	@Override
	protected void onBinderDisconnected() {
		// Resetting the version makes the readiness checks fail until the next connect.
		serverVersion = -1;
		for (ModuleClient c : modules.values()) {
			if (c.active)
				c.bindService(null);
		}
	}

	@Override
	protected void onServiceLost() {
		// Iterates over a copy, so a module callback that changes the map cannot disturb the loop.
		for (ModuleClient c : new ArrayList<>(modules.values())) {
			c.onServiceDisconnected();
		}
	}

	/**
	 * Must not run on the main thread. Returns true only at state 3 with a positive serverVersion.
	 * A negative timeout waits until notified; zero returns false at once when not ready. A
	 * positive timeout waits the remaining time, for example 500 ms with 200 ms elapsed waits 300
	 * ms more. States 4 to 7 return false; any other state re-checks at once.
	 */
	public boolean waitUntilReady(long timeout) {
		StringUtils.assertNotMainThread();
		long startTime = SystemClock.uptimeMillis();
		while (true) {
			synchronized (this) {
				switch (getState()) {
					case 3:
						if (serverVersion > 0) {
							return true;
						}
						// Not ready yet: wait the same way as while connecting.
					case 1:
					case 2:
						try {
							// A negative timeout waits without limit.
							if (timeout < 0) {
								wait();
							} else if (timeout == 0) {
								return false;
							} else {
								long elapsed = SystemClock.uptimeMillis() - startTime;
								long waitTime = timeout - elapsed;
								if (waitTime <= 0)
									return false;
								else
									wait(waitTime);
							}
						} catch (InterruptedException e) {
							// Restores the interrupt flag before giving up so the caller can see
							// it.
							Thread.currentThread().interrupt();
							return false;
						}
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						return false;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Reads the static instance directly, so getInstance must already have run. When ready, a
	 * caller off the service executor runs the task inline, and a caller on it posts the task.
	 * When not ready, a caller on the executor queues the task and gets false; it runs later from
	 * drainPendingTasks. Other callers block in waitUntilReady(-1).
	 */
	public static boolean runWhenAvailable(final Runnable task) {
		MagicShellManager sheller = instance;
		if (sheller.getState() == 3 && sheller.getServerVersion() > 0) {
			if (TaskExecutor.current() != sheller.taskExecutor) {
				task.run();
			} else {
				sheller.taskExecutor.post(new Task() {
					@Override
					public void run() {
						task.run();
					}
				});
			}
			return true;
		}
		// On the service thread the task is queued until the connection is ready.
		if (TaskExecutor.current() == sheller.taskExecutor) {
			sheller.pendingTasks.add(task);
			return false;
		} else if (sheller.waitUntilReady(-1)) {
			task.run();
			return true;
		} else {
			boolean failed;
			// Reached when waitUntilReady gave up. This loop waits again and ignores interrupts.
			// continue jumps to the while test, so failed = false exits and runs the task. States
			// 4 to 7 return false, and every other path keeps looping.
			do {
				synchronized (sheller) {
					switch (sheller.getState()) {
						case 1:
						case 2:
							try {
								sheller.wait();
							} catch (InterruptedException e) {
							}
							break;
						case 3:
							if (sheller.getServerVersion() > 0) {
								failed = false;
								continue;
							}
							failed = true;
							continue;
						case 4:
						case 5:
						case 6:
						case 7:
							return false;
						default:
							break;
					}
					failed = true;
				}
			} while (failed);
			task.run();
			return true;
		}
	}

	private MagicShellManager() {
		super("ashy.earl.magicshell", "ashy.earl.magicshell.MagicShellService", "ShellClient");
	}

	private static volatile MagicShellManager instance;
	/**
	 * Module clients keyed by module name; registerModule updates it under this object's lock.
	 */
	private final HashMap<String, ModuleClient> modules = new HashMap<>();
}
