/*
 * Connects to the shell's "control" module as a lazily created singleton. Its superclass
 * constructor registers it with MagicShellManager, so MagicShellManager.init must already have
 * run. Each time the module connects, it sends one setLogListener call, tracked by ready. setDebug
 * forwards a debug flag only when the server version is at least 139.
 */
package app.sysservice;

import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.magicshell.IMagicShell;
import ipc.IControlService;
import ipc.ILogListener;
import ipc.LogRecord;

public class ControlClient extends ModuleClient {
	private final ILogListener.Stub callback = new ILogListener.Stub() {

		@Override
		public void onLog(LogRecord e) {
			if (e != null) {
				ControlClient.getCallback(ControlClient.this);
				throw null;
			}
		}
	};

	public static interface Callback {

	}

	static Callback getCallback(ControlClient client) {
		return null;
	}

	private static volatile ControlClient instance;

	/**
	 * Double-checked locking: the volatile field lets the fast path skip the lock once the
	 * instance exists.
	 */
	public static ControlClient getInstance() {
		if (instance != null) return instance;
		synchronized (ControlClient.class) {
			if (instance == null)
				instance = new ControlClient();
			return instance;
		}
	}

	protected ControlClient() {
		super("control");
	}

	/**
	 * True once setLogListener has succeeded on the current connection; cleared when the service
	 * goes away.
	 */
	private boolean ready;

	/**
	 * Returns false when there is no remote or the call throws, and returns true without calling
	 * again once ready is set.
	 */
	private boolean pushState()
	{
		final IControlService s_service = (IControlService) remote;
		if (s_service == null) return false;
		if (ready) return true;
		try {
			s_service.setLogListener(null, 1);
			ready = true;
		} catch (RemoteException e) {
			return false;
		}
		return true;
	}

	@Override
	protected void onServiceConnected(IMagicShell service) {
		super.onServiceConnected(service);
		// Clearing ready on disconnect lets the next connection send the listener setting again.
		if (service == null) ready = false;
		pushState();
	}

	@Override
	protected IControlService asInterface(IBinder module) {
		return IControlService.Stub.asInterface(module);
	}

	/**
	 * Returns false when the server is too old, the module is not bound, or the remote call
	 * throws.
	 */
	public boolean setDebug(boolean mode) {
		if (!checkVersion("setDebug", 139)) return false;
		final IControlService s_service = (IControlService) remote;
		if (s_service == null) {
			logError("setDebug", "service not available!", null);
			return false;
		}
		try {
			s_service.setDebug(mode);
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}
}
