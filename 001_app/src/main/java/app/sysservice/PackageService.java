package app.sysservice;

import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EventArgs2;
import app.task.EventHandler;
import app.download.TaskFactory;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.magicshell.IMagicShell;

import app.core.IoUtils;
import app.core.Logger2;

import ipc.InstallObserver;
import ipc.InstallerService;
import ipc.ShellService;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Client for the "package" shell module. The single instance registers itself with
 * MagicShellManager when it is built.
 */
public class PackageService extends ModuleClient {
    /**
     * Receives install notifications from the remote side. Subclasses must implement
     * onPackageInstalled. onUserActionRequired is optional and does nothing by default.
     */
    public abstract static class InstallCallback {
        /**
         * Wrapper that lets a user-action notification be run later on the executor, with the
         * intent as its argument.
         */
        public static final AsyncMethod<InstallCallback, DataEventArgs<Intent>> userActionEvent = new AsyncMethod<InstallCallback, DataEventArgs<Intent>>(InstallCallback.class, "onUserActionRequired") {
            @Override
            public Void invoke(InstallCallback instance, DataEventArgs<Intent> args) {
                instance.onUserActionRequired(args.first);
                return null;
            }
        };
        /**
         * Wrapper for the final install result. It unpacks the four fields of the event args into
         * onPackageInstalled.
         */
        public static final EventHandler<InstallCallback, EventArgs2<String, Integer, String, Bundle>> packageInstalledEvent = new EventHandler<InstallCallback, EventArgs2<String, Integer, String, Bundle>>(InstallCallback.class, "onPackageInstalled") {
            @Override
            public Void invoke(InstallCallback instance, EventArgs2<String, Integer, String, Bundle> args) {
                instance.onPackageInstalled(args.first, args.second, args.third, args.fourth);
                return null;
            }
        };
        /**
         * The stub keeps a strong reference to this callback until release() or the first install
         * result clears it.
         */
        private final InstallCallbackStub stub = new InstallCallbackStub(this, TaskExecutor.getDefault());

        /**
         * Binder handed to the remote installer. Every call returns the same stub.
         */
        public InstallObserver getBinder() {
            return this.stub;
        }

        /**
         * Must run before the binder is passed to the remote side. Otherwise notifications that
         * arrive after an earlier release() are dropped.
         */
        public void bind() {
            this.stub.setCallback(this);
        }

        /**
         * After this, the stub ignores any further notifications.
         */
        public void release() {
            this.stub.clearCallback();
        }

        public void onUserActionRequired(Intent intent) {
        }

        public abstract void onPackageInstalled(String packageName, int resultCode, String message, Bundle extras);

        /**
         * Notifications arrive on binder threads. For that reason the callback field is only read
         * and written under the stub's monitor.
         */
        private static final class InstallCallbackStub extends InstallObserver.Stub {
            private InstallCallback callback;
            private final TaskExecutor executor;

            public InstallCallbackStub(InstallCallback callback, TaskExecutor executor) {
                this.callback = callback;
                this.executor = executor;
            }

            private synchronized void setCallback(InstallCallback callback) {
                this.callback = callback;
            }

            private synchronized void clearCallback() {
                this.callback = null;
            }

            @Override
            public void notifyUserAction(final Intent intent) {
                // Take a snapshot under the lock, so a concurrent clearCallback cannot null the
                // field between the check and the call.
                final InstallCallback callback;
                synchronized (this) {
                    callback = this.callback;
                }
                if (callback == null) {
                    return;
                }
                // Without an executor, the callback runs directly on the binder thread.
                if (this.executor == null) {
                    callback.onUserActionRequired(intent);
                } else {
                    // The callback stays bound here, so user-action notifications may arrive
                    // several times before the result.
                    this.executor.submit(TaskFactory.createUserAction(InstallCallback.userActionEvent, callback, intent));
                }
            }

            @Override
            public void notifyPackageInstalled(final String packageName, final int resultCode, final String message, final Bundle extras) {
                final InstallCallback callback;
                synchronized (this) {
                    callback = this.callback;
                }
                if (callback == null) {
                    return;
                }
                // The install result is delivered only once
                clearCallback();
                // The local snapshot still holds the callback, so it is invoked even though the
                // field has just been cleared.
                if (this.executor == null) {
                    callback.onPackageInstalled(packageName, resultCode, message, extras);
                } else {
                    this.executor.submit(TaskFactory.create(InstallCallback.packageInstalledEvent, callback, packageName, Integer.valueOf(resultCode), message, extras));
                }
            }
        }
    }

    private static class StateNotifier {
        private Handler handler;
        private InstallerService.Stub installer;
        private boolean state;

        /**
         * Off the handler's thread, the value is posted as message 2 (argument 1 for true, 0 for
         * false) and returns. The field is written only on the handler thread.
         */
        private void notifyState(boolean state) {
            if (Looper.myLooper() != this.handler.getLooper()) {
                this.handler.obtainMessage(2, Integer.valueOf(state ? 1 : 0)).sendToTarget();
                return;
            }
            synchronized (this) {
                if (this.state != state) {
                    this.state = state;
                }
            }
        }

        public void flush() {
            synchronized (this) {
            }
        }

        public void syncAndFlush() {
            synchronized (this) {
            }
            flush();
        }
    }

    /**
     * Grants execute (search) permission to all users on each directory, walking upward to the
     * root, so another process can reach the file. The walk stops at the first directory that
     * refuses, and directories above that one are left unchanged.
     */
    private static void makeDirsExecutable(File file) {
        if (file != null) {
            if (file.setExecutable(true, false)) {
                makeDirsExecutable(file.getParentFile());
            } else {
                Logger2.debugFormat("ShellClient", "%s - installPackage can't set x: %s", "package", file);
            }
        }
    }

    private static volatile PackageService instance;

    private final StateNotifier notifier = new StateNotifier();

    private PackageService() {
        super("package", false);
        MagicShellManager.getInstance().registerModule(this);
    }

    /**
     * Lazily created singleton. Creation happens under the class lock, so only one instance
     * registers with the manager.
     */
    public static PackageService getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (PackageService.class) {
            if (instance == null) {
                instance = new PackageService();
            }
        }
        return instance;
    }

    /**
     * A null connection means the shell went away.
     */
    @Override
    protected void onServiceConnected(IMagicShell service) {
        if (service == null) {
            this.notifier.syncAndFlush();
        } else {
            this.notifier.flush();
        }
    }

    @Override
    protected ShellService asInterface(IBinder service) {
        return ShellService.Stub.asInterface(service);
    }

    /**
     * Returns false when the shell is not connected or the call throws. Otherwise it returns the
     * remote result.
     */
    public boolean grantRuntimePermission(String packageName, String permissionName, int userId) {
        ShellService remote = (ShellService) this.remote;
        if (remote == null) {
            logError("grantRuntimePermission", "service not available!", null);
            return false;
        }
        try {
            return remote.grantPermission(packageName, permissionName, userId);
        } catch (RemoteException e) {
            logError("grantRuntimePermission", null, e);
            return false;
        }

    }

    public boolean installPackage(Uri packageUri, InstallCallback callback, int flags, String installerPackageName, int userId) {
        ShellService remote;
        if (ContentResolver.SCHEME_FILE.equals(packageUri.getScheme())) {
            String fileName = packageUri.getPath();
            if (!TextUtils.isEmpty(fileName)) {
                remote = (ShellService) this.remote;
                if (remote == null) {
                    logError("installCommon", "service not available!", null);
                    return false;
                }
                try {
                    // Bind before the binder crosses to the remote side, so an early notification
                    // finds the callback set.
                    callback.bind();
                    // On API 28+ or server version 35+, the file is opened here and passed as a
                    // descriptor, so the remote side needs no access to the path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || MagicShellManager.getInstance().getServerVersion() >= 35) {
                        try {
                            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
                            try {
                                return remote.installDescriptor(pfd, callback.getBinder(), flags, installerPackageName, null, userId);
                            } finally {
                                IoUtils.closeQuietly(pfd);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        // The remote side opens the path itself, so the file and its parents must be accessible
                        File file = new File(fileName);
                        // A failure here is only logged; the install is still attempted.
                        if (!file.setReadable(true, false)) {
                            Logger2.debugFormat("ShellClient", "%s - installPackage error - setReadable failed", "package");
                        }
                        makeDirsExecutable(file.getParentFile());
                        return remote.installPathLegacy(fileName, callback.getBinder(), flags, installerPackageName, null, userId);
                    }
                } catch (RemoteException e) {
                    logError("installCommon", null, e);
                    // Unbind so that a late notification for this failed call is dropped.
                    callback.release();
                    return false;
                }

            }
        }
        throw new UnsupportedOperationException("Only file:// URIs are supported: " + packageUri);
    }
}
