/*
 * Keeps one bound connection to a service in a separate module package and hands its binder to
 * each registered ModuleProxy. Registering the first module activates the host. From then on,
 * reconnectIfNeeded decides whether to bind the service, wait, or start an ApkInstallTask. An
 * install starts on package errors 1 or 8 while retries are allowed. That task copies the bundled
 * APK from assets and checks its package name, signature, version and module list. It installs the
 * APK once the shell service reports state 3. Binder death and module-init callbacks are posted to
 * the main executor. Unregistering the last module deactivates the host and unbinds.
 */
package app.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dorsazo.player.base.app.AppContext;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.task.EventArgs2;
import app.task.EventHandler;
import app.task.EventUtils;
import app.task.FetchHandler;
import app.task.ErrorArgs;
import app.download.TaskFactory;

import app.core.BaseService;
import app.core.Logger2;

import app.remote.DataHelper;
import app.remote.InitCallback;

import app.sysservice.MagicShellManager;
import app.sysservice.PackageService;
import app.sysservice.SystemPropertiesService;
import app.sysservice.UserIds;

import app.util3.SystemUtils;

import ashy.earl.common.task.MethodTask;
import ashy.earl.common.task.StatefulTask;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

public class HostProxy {
    /**
     * One install attempt. onStart posts copyApk to the worker executor, and the result returns
     * through didCopyApkEvent into finishCopy. maybeInstallPkg then installs, possibly after
     * waiting for the shell service to reach state 3. The failure and completion paths report to
     * the host through dispatchInstallFinished, which clears installTask and records whether a
     * retry is allowed.
     */
    private static class ApkInstallTask extends StatefulTask {
        /**
         * Adapter through which the copy job calls copyApk on this task. Its File result is read
         * back by didCopyApkEvent.
         */
        private static final FetchHandler copyApkEvent = new FetchHandler(ApkInstallTask.class, "copyApk") {
            @Override
            public Object call(Object target, EventArgs args) {
                return invoke((ApkInstallTask) target, (EmptyEventArgs) args);
            }

            public File invoke(ApkInstallTask task, EmptyEventArgs args) {
                return runCopyApk(task);
            }
        };

        /**
         * Receives the copy outcome: the copied File in arg1 and any thrown error in arg2, both
         * handed to finishCopy.
         */
        private static final AsyncCallback didCopyApkEvent = new AsyncCallback(ApkInstallTask.class, "didCopyApk") {
            @Override
            public Object call(Object target, EventArgs args) {
                return invoke((ApkInstallTask) target, (ErrorArgs) args);
            }

            public Void invoke(ApkInstallTask task, ErrorArgs args) {
                onCopyApkDone(task, (File) args.arg1, (Throwable) args.arg2);
                return null;
            }
        };

        /**
         * The app's version code is added to the copied file name, so copyApk only reuses a copy
         * made by the same app version. For example, version code 120 gives "<pkg>.apk_120".
         */
        private static final String apkSuffix = "_" + AppContext.getVersionCode();
        private final AssetManager assets;
        private final TaskExecutor executor;
        private final HostProxy host;

        private File apkFile;
        private MagicShellManager.Listener stateListener;
        /**
         * Every install result, success or failure, is forwarded to finishInstall with its code
         * and message.
         */
        private PackageService.InstallCallback installCallback = new PackageService.InstallCallback() {
            @Override
            public void onPackageInstalled(String pkg, int code, String error, Bundle extra) {
                onInstallDone(ApkInstallTask.this, code, error);
            }
        };

        public ApkInstallTask(HostProxy host) {
            super("mi");

            this.executor = AppContext.getWorkerExecutor();
            this.host = host;
            this.assets = AppContext.getContext().getAssets();
        }

        static File runCopyApk(ApkInstallTask task) {
            return task.copyApk();
        }

        static void onCopyApkDone(ApkInstallTask task, File apkFile, Throwable error) {
            task.finishCopy(apkFile, error);
        }

        static void onInstallDone(ApkInstallTask task, int code, String error) {
            task.finishInstall(code, error);
        }

        static void onMagicShellReady(ApkInstallTask task) {
            task.maybeInstallPkg();
        }

        /**
         * Deletes the copied APK (a failed delete is only logged) and detaches the shell-state
         * listener. After this, a late state-3 event finds apkFile null and cannot start a second
         * install.
         */
        private void clearTempFiles() {
            if (apkFile == null) return;
            if (apkFile.exists()) {
                if (!apkFile.delete()) {
                    Logger2.errorFormat("unstable","%s~ clearup can't delete:%s", "UnstableHostProxy", apkFile);
                }
            }
            apkFile = null;
            if (stateListener != null) {
                MagicShellManager.getInstance().removeListener(stateListener);
                stateListener = null;
            }
        }

        /**
         * Runs on the worker executor. It copies the asset "<packageName>.apk" into the files dir,
         * unless a copy with the same suffix already exists. The copy is rejected and deleted
         * unless its manifest package matches, it has exactly one signature equal to this app's,
         * and its meta-data version and module list equal the host's. Any rejection returns null.
         * Asset I/O errors are rethrown unchecked, so they reach finishCopy as the error.
         */
        private File copyApk() {
            String[] files;
            try {
                files = assets.list("");
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
            if (files == null || files.length == 0) {
                Logger2.errorFormat("unstable","%s~ copyApk empty asset dir", "UnstableHostProxy");
                return null;
            }
            Context context = AppContext.getContext();
            File targetDir = context.getFilesDir();
            // A null files dir or one that cannot be created ends the attempt with null.
            if (targetDir == null || (!targetDir.exists() && !targetDir.mkdirs())) {
                Logger2.errorFormat("unstable","%s~ copyApk can't create dir: %s", "UnstableHostProxy", targetDir);
                return null;
            }

            String file = host.packageName + ".apk";
            File apk = new File(targetDir, file + apkSuffix);
            // Only the exact asset name counts. If it is absent, nothing is copied, but a leftover
            // copy with the same suffix from an earlier run still passes the exists check below.
            for (String f : files) {
                if (f.equals(file)) {
                    if (!apk.exists()) {
                        boolean copied;
                        try {
                            copied = SystemUtils.copyAssetToFile(context, f, apk);
                        } catch (IOException e) {
                            throw sneakyThrow(e);
                        }
                        if (!copied) {
                            Logger2.errorFormat("unstable","%s~ copyApk can't copy asset %s to %s", "UnstableHostProxy", f, apk);
                            return null;
                        }
                        Logger2.debugFormat("unstable","%s~ copyApk copy asset %s to %s", "UnstableHostProxy", f, apk);
                    }
                    break;
                }
            }
            if (!apk.exists()) {
                Logger2.errorFormat("unstable","%s~ copyApk file not exists:%s", "UnstableHostProxy", apk);
                return null;
            }
            apkFile = apk;

            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
            if (info == null || !info.packageName.equals(host.packageName)) {
                Logger2.errorFormat("unstable","%s~ copyApk pkg mismatch: %s vs %s", "UnstableHostProxy", info == null ? null : info.packageName, host.packageName);
                deleteApkFile(apk);
                return null;
            }
            UnstableManager moduleManager = UnstableManager.getInstance();
            Signature selfSign = moduleManager.getSignature(pm);
            Signature[] sigFiles = info.signatures;
            // A single signer is required. An APK signed by several keys is rejected even if one
            // of them matches this app's signature.
            if (sigFiles == null || sigFiles.length != 1 || !selfSign.equals(sigFiles[0])) {
                Logger2.errorFormat("unstable","%s~ copyApk signature error:%s", "UnstableHostProxy", apk);
                deleteApkFile(apk);
                return null;
            }
            // -1 is the default for a missing key, so an APK without unstable_version is always
            // rejected.
            int version = info.applicationInfo.metaData.getInt("unstable_version", -1);
            if (version == -1 || version != host.version) {
                Logger2.errorFormat("unstable","%s~ copyApk meta version mismatch:%d vs %d", "UnstableHostProxy", version, host.version);
                deleteApkFile(apk);
                return null;
            }
            String moduleNames = info.applicationInfo.metaData.getString("unstable_modules");
            // The list is compared in order after splitting on commas. "a,b" matches modules {a,
            // b} but not {b, a}, and a space after a comma causes a mismatch.
            if (moduleNames == null || !Arrays.equals(host.moduleNames, moduleNames.split(","))) {
                Logger2.errorFormat("unstable","%s~ copyApk meta module mismatch:%s vs %s", "UnstableHostProxy", moduleNames, Arrays.toString(host.moduleNames));
                deleteApkFile(apk);
                return null;
            }
            return apk;
        }

        private void deleteApkFile(File apk) {
            if (apk == null) return;
            if (apk.exists()) {
                if (!apk.delete()) {
                    Logger2.errorFormat("unstable","%s~ clearup can't delete:%s", "UnstableHostProxy", apk);
                }
            }
        }

        /**
         * Removes the copy job registered under id 1 in onStart. A thrown error or a null file
         * fails the task and passes canRetry=false, so the host will not start another install. A
         * valid file moves on to install.
         */
        private void finishCopy(File file, Throwable error) {
            removeTask(1);
            if (error != null) {
                log("did-copy-apk-" + error);
                Logger2.errorFull("unstable",error, "%s~ copy failed!", "UnstableHostProxy");
                markFailed("UnstableHostProxy");
                dispatchInstallFinished(host, this, false);
            } else if (file == null) {
                log("did-copy-apk-null");
                markFailed("UnstableHostProxy");
                dispatchInstallFinished(host, this, false);
            } else {
                log("did-copy-apk-" + file);
                apkFile = file;
                maybeInstallPkg();
            }
        }

        /**
         * Temp files are cleared even if the task has already finished, and in that case nothing
         * is reported. Code 1 counts as success. Any other code fails the task, and the host may
         * retry unless the code is -4. For example, code -4 stores canRetry=false, and later
         * errors 1 or 8 then start no install.
         */
        private void finishInstall(int code, String error) {
            clearTempFiles();
            if (isFinished()) return;
            if (code == 1) {
                log("installed-" + error);
                markSucceeded("UnstableHostProxy");
                dispatchInstallFinished(host, this, true);
            } else {
                log("install-error-" + code + "-" + error);
                markFailed("UnstableHostProxy");
                dispatchInstallFinished(host, this, code != -4);
            }
        }

        /**
         * Does nothing without a copied file. While the shell service is not in state 3, it
         * registers a single listener, reused across waits, that re-enters here on state 3. Once
         * the service is in state 3, it requests an install for the main process and current user,
         * and the outcome arrives through installCallback. A refused request is a failure that
         * still allows a retry.
         */
        private void maybeInstallPkg() {
            if (apkFile == null) return;
            BaseService ms = MagicShellManager.getInstance();
            if (ms.getState() != 3) {
                log("wait-magic-shell-" + BaseService.stateToString(ms.getState()));
                if (stateListener == null) {
                    stateListener = new MagicShellManager.Listener() {
                        @Override
                        public void onStateChanged(int state) {
                            if (state == 3) {
                                onMagicShellReady(ApkInstallTask.this);
                            }
                        }
                    };
                    ms.addListener(stateListener);
                }
                return;
            }

            // persist.sys.debug is set to "1" only when it currently reads "0". Any other value is
            // left as it is.
            if ("0".equals(SystemPropertiesService.get("persist.sys.debug"))) {
                SystemPropertiesService.getInstance().set("persist.sys.debug", "1");
            }
            if (!PackageService.getInstance().installPackage(Uri.fromFile(apkFile), installCallback,
                    1048578,
                    AppContext.getMainProcess(), UserIds.getUserId())) {
                Logger2.errorFormat("unstable","%s~ maybeInstallPkg, can't install %s", "UnstableHostProxy", apkFile);
                log("install-pkg-failed");
                clearTempFiles();
                markFailed("UnstableHostProxy");
                dispatchInstallFinished(host, this, true);
            } else {
                Logger2.debugFormat("unstable","%s~ maybeInstallPkg, installing %s", "UnstableHostProxy", apkFile);
            }
        }

        @Override
        protected void onStart() {
            // The copy job is registered under id 1 so finishCopy can remove it. Asset copying and
            // APK parsing run on the worker executor.
            MethodTask job = new MethodTask(TaskFactory.createFetch(copyApkEvent, this), TaskFactory.createCallback(didCopyApkEvent, this));
            addTask(1, job);
            executor.post(job);
        }

        // rethrows checked exceptions unchanged
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Posted 5000 ms after an accepted bind. It ends a connect attempt that is still pending.
     */
    private static final ActionKey bindTimeoutEvent = new ActionKey(HostProxy.class, "didBindServiceTimeout") {
        @Override
        public Object call(Object target, EventArgs args) {
            return invoke((HostProxy) target, (EmptyEventArgs) args);
        }

        public Void invoke(HostProxy host, EmptyEventArgs args) {
            handleBindTimeout(host);
            return null;
        }
    };

    /**
     * Posted 5000 ms after the system refuses a bind. It re-runs reconnectIfNeeded.
     */
    private static final ActionKey rebindEvent = new ActionKey(HostProxy.class, "rebindServiceIfNeed") {
        @Override
        public Object call(Object target, EventArgs args) {
            return invoke((HostProxy) target, (EmptyEventArgs) args);
        }

        public Void invoke(HostProxy host, EmptyEventArgs args) {
            onRebindTimeout(host);
            return null;
        }
    };

    /**
     * Posted by the death recipient so that binder death is handled on the main executor rather
     * than the binder thread.
     */
    private static final ActionKey serviceDiedEvent = new ActionKey(HostProxy.class, "serviceDied") {
        @Override
        public Object call(Object target, EventArgs args) {
            return invoke((HostProxy) target, (EmptyEventArgs) args);
        }

        public Void invoke(HostProxy host, EmptyEventArgs args) {
            onServiceDied(host);
            return null;
        }
    };

    /**
     * Carries the four onModuleInitFinished arguments from the binder thread to the main executor.
     * The boxed version in arg2 is unboxed by EventUtils.toInt.
     */
    private static final EventHandler initFinishEvent = new EventHandler(HostProxy.class, "initModuleFinish") {
        @Override
        public Object call(Object target, EventArgs args) {
            return invoke((HostProxy) target, (EventArgs2) args);
        }

        public Void invoke(HostProxy host, EventArgs2 args) {
            dispatchInitModuleFinish(host, (String) args.arg1, EventUtils.toInt((Integer) args.arg2),
                    (IBinder) args.arg3, (String) args.arg4);
            return null;
        }
    };

    /**
     * Identity the bundled APK must match. copyApk checks its package name, unstable_version and
     * unstable_modules against these three fields.
     */
    final String packageName;
    final int version;
    final String[] moduleNames;

    private final Context context;
    private final Intent serviceIntent;
    private final TaskExecutor taskExecutor;
    /**
     * Registered modules keyed by name. Going from empty to one entry activates the host, and
     * going back to empty deactivates it.
     */
    private final HashMap modules;

    /**
     * Non-null while an install runs. This blocks a second install, and onInstallFinished ignores
     * results from any other task.
     */
    private ApkInstallTask installTask;
    /**
     * Only the constructor and onInstallFinished assign this. A new task starts only while it is
     * true, so once an install result sets it false, this HostProxy never installs again.
     */
    private boolean canRetry;
    /**
     * Host state values: 1 disconnected, 2 connecting, 3 connected, 4 error. In state 4, errorCode
     * holds the cause.
     */
    private int state;
    private int errorCode;
    private UnstableManager.PackageState pkgInfo;

    private ServiceConnection connection;
    private DataHelper remoteService;
    private IBinder.DeathRecipient deathRecipient;
    private InitCallback.Stub callback;
    private Task bindTimeoutTask;
    private Task rebindTask;
    /**
     * True once the system accepts a bind, so unbind calls unbindService only then.
     */
    private boolean binding;
    /**
     * True while at least one module is registered. reconnectIfNeeded does nothing otherwise.
     */
    private boolean active;

    /**
     * Starts disconnected, with no error and retries allowed. Nothing binds until the first module
     * registers. The ServiceConnection callbacks call straight into this object, while death and
     * init callbacks arrive on binder threads and are posted to the main executor.
     * onServiceDisconnected also goes through onServiceDied.
     */
    HostProxy(String pkg, int version, String... modules) {
        this.taskExecutor = AppContext.getMainExecutor();

        this.modules = new HashMap();
        this.canRetry = true;
        this.state = 1;
        this.errorCode = 0;

        this.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                dispatchServiceConnected(HostProxy.this, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                onServiceDied(HostProxy.this);
            }
        };

        this.deathRecipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                getExecutor(HostProxy.this).post(TaskFactory.create(HostProxy.getServiceDiedEvent(), HostProxy.this));
            }
        };

        this.callback = new InitCallback.Stub() {
            @Override
            public void onModuleInitFinished(String name, int version, IBinder binder, String error) {
                getExecutor(HostProxy.this).post(TaskFactory.createWithArgs(HostProxy.getInitFinishEvent(), HostProxy.this, name, version, binder, error));
            }
        };

        this.packageName = pkg;
        this.version = version;
        this.moduleNames = modules;
        this.context = AppContext.getContext();
        this.serviceIntent = new Intent();
        this.serviceIntent.setClassName(pkg, "ashy.earl.unstable.UnstableModuleService");
    }

    /**
     * If the system refuses the bind, it records error 6, enters the error state and schedules one
     * retry in 5000 ms, replacing any pending retry. If the bind is accepted, it enters connecting
     * and arms a 5000 ms timeout, replacing an older one. The timeout only acts if the state is
     * still 2 when it fires.
     */
    private void bindService() {
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            errorCode = 6;
            setState(4);

            cancelRebindTask();
            rebindTask = TaskFactory.create(rebindEvent, this);
            taskExecutor.postDelayed((DelayedTask) rebindTask, 5000L);
        } else {
            binding = true;
            setState(2);

            if (bindTimeoutTask != null) {
                bindTimeoutTask.cancel();
            }
            bindTimeoutTask = TaskFactory.create(bindTimeoutEvent, this);
            taskExecutor.postDelayed((DelayedTask) bindTimeoutTask, 5000L);
        }
    }

    private void cancelRebindTask() {
        if (rebindTask != null) {
            rebindTask.cancel();
            rebindTask = null;
        }
    }

    /**
     * Static bridges through which the event objects and anonymous callbacks reach this object's
     * private members.
     */
    static TaskExecutor getExecutor(HostProxy host) {
        return host.taskExecutor;
    }

    static ActionKey getServiceDiedEvent() {
        return serviceDiedEvent;
    }

    static void handleBindTimeout(HostProxy host) {
        host.onBindTimeout();
    }

    static EventHandler getInitFinishEvent() {
        return initFinishEvent;
    }

    static void dispatchInitModuleFinish(HostProxy host, String moduleName, int version, IBinder remote, String errorInfo) {
        host.onInitModuleFinish(moduleName, version, remote, errorInfo);
    }

    static void dispatchInstallFinished(HostProxy host, ApkInstallTask task, boolean canRetry) {
        host.onInstallFinished(task, canRetry);
    }

    static void onRebindTimeout(HostProxy host) {
        host.reconnectIfNeeded();
    }

    static void dispatchServiceConnected(HostProxy host, IBinder service) {
        host.onServiceBound(service);
    }

    static void onServiceDied(HostProxy host) {
        host.onBinderDied();
    }

    /**
     * Clears the reference first, since the task has fired. It gives up only if still connecting.
     * It then drops to disconnected, so reconnectIfNeeded calls bindService again.
     */
    private void onBindTimeout() {
        bindTimeoutTask = null;
        if (state != 2) return;
        if (Logger2.isLoggable("unstable", Log.DEBUG)) {
            Logger2.debugFormat("unstable","%s~ didBindServiceTimeout, may be reconnect...", packageName);
        }
        setState(1);
        reconnectIfNeeded();
    }

    /**
     * Results for unregistered names are dropped. A result is a failure (code 7) only when it has
     * error text and no binder. Error text with a binder is treated as success.
     */
    private void onInitModuleFinish(String moduleName, int version, IBinder remote, String errorInfo) {
        Logger2.debugFormat("unstable","initModuleFinish, name:%s, version:%d, binder:%s, error:%s",
                moduleName, version, remote, errorInfo);
        ModuleProxy mp = (ModuleProxy) modules.get(moduleName);
        if (mp == null) return;
        if (errorInfo != null && remote == null) {
            mp.onInitFinish(version, null, 7, errorInfo);
        } else {
            mp.onInitFinish(version, remote, 0, null);
        }
    }

    /**
     * A stale task's result is ignored. Otherwise its retry flag is stored and the connection is
     * re-evaluated.
     */
    private void onInstallFinished(ApkInstallTask task, boolean canRetry) {
        if (installTask != task) return;
        installTask = null;
        this.canRetry = canRetry;
        reconnectIfNeeded();
    }

    /**
     * Decision table for the next step. Nothing happens while inactive, connecting (2) or
     * connected (3). In error state, errors 1 and 8 start an install if none is running and
     * canRetry is true, and errors 2 to 5 return without action. Any other error, like
     * disconnected (1), falls through to bindService. For example, error 6 from a refused bind
     * leads to a new bind attempt when the 5 s retry task runs.
     */
    private void reconnectIfNeeded() {
        if (!active) return;
        switch (state) {
            case 2:
            case 3:
                return;
            case 4:
                switch (errorCode) {
                    case 1:
                    case 8:
                        if (installTask != null || !canRetry) return;
                        installTask = new ApkInstallTask(this);
                        installTask.start();
                        return;
                    case 3:
                    case 5:
                    case 4:
                    case 2:
                        return;
                }
        }
        bindService();
    }

    /**
     * Wraps the binder, links the death recipient and registers the init callback. Only after all
     * three succeed does the host become connected and hand the binder to each module, which asks
     * the remote to init it. A RemoteException resets the state directly to 1, skipping setState's
     * log, and reconnects.
     */
    private void onServiceBound(IBinder service) {
        try {
            remoteService = DataHelper.Stub.asInterface(service);
            service.linkToDeath(deathRecipient, 0);
            remoteService.setCallback(callback);
            errorCode = 0;
            setState(3);

            if (modules.isEmpty()) return;
            for (ModuleProxy m : (((Collection<ModuleProxy>) modules.values()))) {
                m.attachBinder(remoteService);
            }
        } catch (RemoteException e) {
            remoteService = null;
            state = 1;
            reconnectIfNeeded();
        }
    }

    /**
     * Reachable from both onServiceDisconnected and the death recipient. The first full run clears
     * remoteService, so a second call returns early. Nothing is done while connecting or while the
     * binder still reports alive. Otherwise each module is detached (released and set to state 1)
     * before reconnecting.
     */
    private void onBinderDied() {
        if (remoteService == null) return;
        if (state != 2) {
            if (remoteService.asBinder().isBinderAlive()) return;
            remoteService = null;

            setState(1);
            for (ModuleProxy mp : ((Collection<ModuleProxy>) modules.values())) {
                mp.attachBinder(null);
            }

            reconnectIfNeeded();
        }
    }

    /**
     * Only logs and stores the value. Unlike ModuleProxy.setState, no listeners are notified.
     */
    private void setState(int newState) {
        if (state == newState) return;
        if (Logger2.isLoggable("unstable", Log.DEBUG)) {
            Logger2.debugFormat("unstable","%s~ state changed: %s -> %s", "UnstableHostProxy", describeState(state), describeState(newState));
        }
        state = newState;
    }

    public static String stateToString(int state) {
        switch (state) {
            case 1: return "disconnected";
            case 2: return "connecting";
            case 3: return "connected";
            case 4: return "error";
            default: return "unknow-"+state;
        }
    }

    /**
     * In the error state, the name of errorCode is appended in brackets.
     */
    private String describeState(int state) {
        if (state == 4) {
            return stateToString(state) + "[" + UnstableManager.PackageState.errorToString(errorCode) + "]";
        }
        return stateToString(state);
    }

    /**
     * Unlinks the death recipient before clearing remoteService, so a later death does not post
     * serviceDied. Also cancels any pending rebind and bind timeout.
     */
    private void unbind() {
        if (remoteService != null) {
            remoteService.asBinder().unlinkToDeath(deathRecipient, 0);
            remoteService = null;
        }
        if (binding) {
            context.unbindService(connection);
            binding = false;
        }
        setState(1);

        cancelRebindTask();
        if (bindTimeoutTask != null) {
            bindTimeoutTask.cancel();
        }
    }

    /**
     * A null module or one whose name is already registered is ignored. The first module activates
     * the host and starts reconnecting. The new module then gets the binder if connected, or an
     * error result with version -1 and errorCode if in error. For example, if the first bind is
     * refused, the module immediately receives error 6. Otherwise it waits for onServiceBound.
     */
    void registerModule(ModuleProxy module) {
        if (module != null && !modules.containsKey(module.name)) {
            modules.put(module.name, module);
            if (modules.size() == 1) {
                active = true;
                reconnectIfNeeded();
            }

            if (state == 3) {
                module.attachBinder(remoteService);
            } else {
                if (state == 4) {
                    module.onInitFinish(-1, null, errorCode, null);
                }
            }
        }
    }

    /**
     * A package state equal to the last one is ignored. A non-zero error puts the host in error
     * and detaches every module. Zero sets disconnected. Either way, reconnectIfNeeded then picks
     * install, bind or wait.
     */
    void onPkgStateChanged(UnstableManager.PackageState newPkgInfo) {
        if (pkgInfo != null && pkgInfo.equals(newPkgInfo)) return;
        if (Logger2.isLoggable("unstable", Log.DEBUG)) {
            Logger2.debugFormat("unstable","%s~ maybePkgStateChanged: %s -> %s", "UnstableHostProxy", pkgInfo, newPkgInfo);
        }
        pkgInfo = newPkgInfo;
        int error = newPkgInfo.error;
        if (error != 0) {
            errorCode = error;
            setState(4);
            for (ModuleProxy mp : ((Collection<ModuleProxy>) modules.values())) {
                mp.attachBinder(null);
            }
        } else {
            setState(1);
        }
        reconnectIfNeeded();
    }

    /**
     * Removing the last module deactivates the host and unbinds. The removed module is always
     * detached, which asks the remote to release it if it held a binder.
     */
    void unregisterModule(ModuleProxy module) {
        if (module != null) {
            modules.remove(module.name);
            if (modules.isEmpty()) {
                active = false;
                unbind();
            }
            module.attachBinder(null);
        }
    }

    String getStateDescription() {
        return describeState(state);
    }
}
