/*
 * Base class for clients of one named module of the shell service. bindService asks the shell for
 * the module binder by name, converts it with asInterface into remote, and then calls
 * onServiceConnected. A null service clears remote. The one-argument constructor registers with
 * MagicShellManager, which may bind at once. That means onServiceConnected can run before a
 * subclass's own field initializers have executed.
 */
package app.sysservice;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.core.Logger2;
import ashy.earl.magicshell.IMagicShell;

public abstract class ModuleClient {
	protected IInterface remote;
	public final String name;
	boolean active = false;
	static boolean DEBUG = false;
	private IMagicShell service;

	/**
	 * Compares against the version read on the last binder connect; it is -1 while disconnected,
	 * so any positive minimum fails then.
	 */
	protected boolean checkVersion(String method, int minVersion) {
		if (MagicShellManager.getInstance().getServerVersion() >= minVersion)
			return true;
		logError(method, "service module version too low, require version:" + minVersion, null);
		return false;
	}

	void attach(Context context) {}

	/**
	 * Logs only when DEBUG is set; otherwise the error is dropped silently.
	 */
	protected void logError(String method, String text, Throwable error) {
		if (DEBUG) {
			Logger2.debugFull("ShellClient", error,
				"%s - %s error - %s",
				name, method, text);
		}
	}

	protected void onServiceConnected(IMagicShell service) {}

	protected void onServiceDisconnected() {}

	/**
	 * If getModule returns null, this returns early: remote keeps its previous value and
	 * onServiceConnected is not called. A RemoteException is printed, and onServiceConnected still
	 * runs with remote unchanged.
	 */
	final void bindService(IMagicShell service) {
		this.service = service;
		if (service == null) {
			remote = null;
		} else {
			try {
				final IBinder module = service.getModule(name);
				if (module == null) return;
				remote = asInterface(module);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		onServiceConnected(service);
	}

	protected ModuleClient(String module) {
		this(module, true);
	}

	protected abstract IInterface asInterface(IBinder module);

	/**
	 * global decides whether registration happens here or is left to the subclass.
	 */
	protected ModuleClient(String module, boolean global) {
		this.name = module;
		if (global)
			MagicShellManager.getInstance().registerModule(this);
	}
}
