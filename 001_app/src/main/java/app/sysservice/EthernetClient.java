/*
 * Relays ethernet events from the shell's "ethernet" module to local Listener objects. The binder
 * stub posts each event to the app executor through TaskFactory, using one of four static
 * AsyncCallbacks. Each callback unpacks the interface name and value from ErrorArgs and calls the
 * matching notify method, which loops over listeners. Default-interface events reuse the same
 * callbacks with the name "eth0". updateListening keeps the remote registration in line with
 * whether listeners is empty, and listening records whether the stub is currently registered.
 */
package app.sysservice;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.download.TaskFactory;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.magicshell.IMagicShell;

import ipc.IEthernetListener;
import ipc.IEthernetService;

import ipconfig.IpConfiguration;

import com.dorsazo.player.base.app.AppContext;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EthernetClient extends ModuleClient {
	private final TaskExecutor executor = AppContext.getExecutor();

	private static final AsyncCallback availabilityChanged = new AsyncCallback(EthernetClient.class, "onAvailabilityChanged") {
		@Override
		public Object invoke(Object target, EventArgs args) {
			// The cast relies on the posted args arriving as ErrorArgs whose first field is the
			// interface name and whose second field is the value.
			return apply((EthernetClient) target, (ErrorArgs) args);
		}

		public Void apply(EthernetClient sender, ErrorArgs e) {
			// The interface name and flag arrive in the order the stub passes them to
			// TaskFactory.create.
			sender.notifyAvailabilityChanged((String) e.first, EventUtils.toBoolean((Boolean) e.second));
			return null;
		}
	};

	private static final AsyncCallback linkStateChanged  = new AsyncCallback(EthernetClient.class, "onLinkStateChanged") {
		@Override
		public Object invoke(Object target, EventArgs args) {
			return apply((EthernetClient) target, (ErrorArgs) args);
		}

		public Void apply(EthernetClient sender, ErrorArgs e) {
			sender.notifyLinkStateChanged((String) e.first, EventUtils.toBoolean((Boolean) e.second));
			return null;
		}
	};

	private static final AsyncCallback enableChanged = new AsyncCallback(EthernetClient.class, "onEnableChanged") {
		@Override
		public Object invoke(Object target, EventArgs args) {
			return apply((EthernetClient) target, (ErrorArgs) args);
		}

		public Void apply(EthernetClient sender, ErrorArgs e) {
			sender.notifyEnableChanged((String) e.first, EventUtils.toBoolean((Boolean) e.second));
			return null;
		}
	};

	private static final AsyncCallback connectStateChanged = new AsyncCallback(EthernetClient.class, "onConnectStateChanged") {
		@Override
		public Object invoke(Object target, EventArgs args) {
			return apply((EthernetClient) target, (ErrorArgs) args);
		}

		public Void apply(EthernetClient sender, ErrorArgs e) {
			// Connect state is an int, unlike the other three events, so it goes through
			// EventUtils.toInt.
			sender.notifyConnectStateChanged((String) e.first, EventUtils.toInt((Integer) e.second));
			return null;
		}
	};

	/**
	 * These stub methods run on binder threads; posting each event to the executor means listeners
	 * are always called on the executor thread, never the binder thread.
	 */
	private final IEthernetListener.Stub callback = new IEthernetListener.Stub() {
		@Override
		public void onConnectStateChanged(String ifname, int connectState) {
			executor.post(TaskFactory.create(connectStateChanged, EthernetClient.this, ifname, connectState));
		}

		@Override
		public void onEnableChanged(String ifname, boolean enable) {
			executor.post(TaskFactory.create(enableChanged, EthernetClient.this, ifname, enable));
		}

		@Override
		public void onAvailabilityChanged(String ifname, boolean available) {
			executor.post(TaskFactory.create(availabilityChanged, EthernetClient.this, ifname, available));
		}

		@Override
		public void onLinkStateChanged(String ifname, boolean running) {
			executor.post(TaskFactory.create(linkStateChanged, EthernetClient.this, ifname, running));
		}

		@Override
		public void onDefaultConnectStateChanged(int connectState) {
			// Default-interface events carry no name, so "eth0" is supplied, and they reach
			// listeners exactly like per-interface events.
			executor.post(TaskFactory.create(connectStateChanged, EthernetClient.this, "eth0", connectState));
		}

		@Override
		public void onDefaultAvailabilityChanged(boolean available) {
			executor.post(TaskFactory.create(availabilityChanged, EthernetClient.this, "eth0", available));
		}

		@Override
		public void onDefaultEnableChanged(boolean enable) {
			executor.post(TaskFactory.create(enableChanged, EthernetClient.this, "eth0", enable));
		}

		@Override
		public void onDefaultLinkStateChanged(boolean running) {
			executor.post(TaskFactory.create(linkStateChanged, EthernetClient.this, "eth0", running));
		}
	};

	private static volatile EthernetClient instance;

	public static EthernetClient getInstance() {
		if (instance != null) return instance;
		synchronized (EthernetClient.class) {
			if (instance == null)
				instance = new EthernetClient();
			return instance;
		}
	}

	/**
	 * Receives the ethernet events on the app executor.
	 */
	public interface Listener {
		void onAvailabilityChanged(String ifname, boolean available);

		void onLinkStateChanged(String ifname, boolean running);

		void onEnableChanged(String ifname, boolean enable);

		void onConnectStateChanged(String ifname, int state);
	}

	/**
	 * Raw list of Listener objects; each notify method casts every element back to Listener.
	 */
	private final List listeners = new ArrayList();

	/**
	 * Passes false so the base constructor does not register; registration happens here, after
	 * this class's field initializers (executor, callback) have run, so a connection already open
	 * at that point finds them set.
	 */
	private EthernetClient() {
		super("ethernet", false);
		MagicShellManager.getInstance().registerModule(this);
	}

	private void notifyAvailabilityChanged(String ifname, boolean available) {
		// An empty list returns before an iterator is created.
		if (listeners.isEmpty()) return;
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			((Listener) iterator.next()).onAvailabilityChanged(ifname, available);
		}
	}

	private void notifyLinkStateChanged(String ifname, boolean running) {
		if (listeners.isEmpty()) return;
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			((Listener) iterator.next()).onLinkStateChanged(ifname, running);
		}
	}

	private void notifyEnableChanged(String ifname, boolean enable) {
		if (listeners.isEmpty()) return;
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			((Listener) iterator.next()).onEnableChanged(ifname, enable);
		}
	}

	private void notifyConnectStateChanged(String ifname, int state) {
		if (listeners.isEmpty()) return;
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
			((Listener) iterator.next()).onConnectStateChanged(ifname, state);
		}
	}

	/**
	 * Whether callback is registered with the remote service; reset without any remote call when
	 * the service disconnects.
	 */
	private boolean listening;

	/**
	 * With no listeners, the stub is unregistered if it was registered. The finally block clears
	 * listening even if removeListener throws, so a failed removal still counts as not listening.
	 * With listeners, it registers once. Server version 17 or later uses addListenerForEvents with
	 * 3; older servers use addListener after a warning. listening is set only after the add
	 * succeeds, so a failed add is retried on the next call.
	 */
	private boolean updateListening(final IEthernetService s_service) {
		if (listeners.isEmpty()) {
			if (!listening)
				return true;
			try {
				s_service.removeListener(callback);
				return true;
			} catch (RemoteException e) {
				return false;
			} finally {
				listening = false;
			}
		}
		if (listening)
			return true;
		try {
			if (MagicShellManager.getInstance().getServerVersion() >= 17){
				s_service.addListenerForEvents(callback, 3);
			}else {
				Log.w("ShellClient", "Please update magic shell server for ethernet link state change listener!");
				s_service.addListener(callback);
			}
			listening = true;
		} catch (RemoteException e) {
			return false;
		}
		return true;
	}

	@Override
	protected void onServiceConnected(IMagicShell service) {
		// A null service means the binder is gone, so only the flag is reset.
		if (service == null) {
			listening = false;
		} else {
			// remote has just been set by bindService.
			updateListening((IEthernetService) remote);
		}
	}

	@Override
	protected IEthernetService asInterface(IBinder module) {
		return IEthernetService.Stub.asInterface(module);
	}

	/**
	 * Returns null when the module is not bound. If the call throws NullPointerException or
	 * RemoteException, it returns a new default IpConfiguration instead, so callers can tell "no
	 * service" from a failed call.
	 */
	public IpConfiguration getConfiguration() {
		final IEthernetService s_service = (IEthernetService) remote;
		if (s_service == null) {
			logError("getConfiguration", "service not available!", null);
			return null;
		}
		try {
			return s_service.getConfiguration();
		} catch (NullPointerException | RemoteException  e) {
			return new IpConfiguration();
		}
	}
}
