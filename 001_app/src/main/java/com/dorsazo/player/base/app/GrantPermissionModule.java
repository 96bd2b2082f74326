/*
 * Finds which of the app's requested permissions are not granted and tries to grant them itself,
 * falling back to the runtime permission dialog of an Activity. init, retryCheck and
 * checkWithActivity each run findMissingPermissions on the background runner, and its result goes
 * to onPermissionsChecked through didCheckPermissionCallback. When nothing remains outside
 * ignoredPermissions, the module optionally starts a service, marks itself initialised and runs
 * the queued callbacks. Otherwise it stores the missing list and shows the dialog through
 * requestPermissions. The granting and requestPending flags keep at most one dialog in progress
 * and let callers pause it.
 */
package com.dorsazo.player.base.app;

import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;
import app.core.ObserverList;

import app.sysservice.MagicShellManager;
import app.sysservice.PackageService;
import app.sysservice.RuntimeService;
import app.sysservice.UserIds;

import app.task.AsyncCallback;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.FetchHandler;
import app.download.TaskFactory;

import ashy.earl.common.task.TaskExecutor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GrantPermissionModule extends AppBase {
    private static volatile GrantPermissionModule instance;
    private final TaskExecutor taskRunner = AppContext.getBackgroundRunner();
    private final MagicShellManager configStore = MagicShellManager.getInstance();
    private final ObserverList pendingCallbacks = new ObserverList();
    private final PackageManager packageManager;
    private Activity activity;
    /**
     * Set by pauseChecks; it blocks both the dialog and checkWithActivity.
     */
    private boolean granting = false;
    /**
     * True from the moment the dialog is shown until retryCheck clears it.
     */
    private boolean requestPending = false;
    private boolean skipShell = false;
    private ArrayList pendingPermissions = new ArrayList<>();
    private ArrayList ignoredPermissions = new ArrayList<>();

    private static final FetchHandler checkPermissionTask =
            new FetchHandler(GrantPermissionModule.class, "checkPermission") {
                @Override
                public Object handle(Object target, EventArgs args) {
                    return run((GrantPermissionModule) target, (EmptyEventArgs) args);
                }

                public List run(GrantPermissionModule module, EmptyEventArgs args) {
                    return fetchMissingPermissions(module);
                }
            };

    /**
     * Static bridges so that the task handlers can reach the private instance methods.
     */
    static List fetchMissingPermissions(GrantPermissionModule module) {
        return module.findMissingPermissions();
    }

    private static final AsyncCallback didCheckPermissionCallback =
            new AsyncCallback(GrantPermissionModule.class, "didCheckPermission") {
                @Override
                public Object handle(Object target, EventArgs args) {
                    return run((GrantPermissionModule) target, (ErrorArgs) args);
                }

                public Void run(GrantPermissionModule module, ErrorArgs args) {
                    handlePermissionResult(module, (List) args.value, (Throwable) args.error);
                    return null;
                }
            };

    static void handlePermissionResult(
            GrantPermissionModule module, List missingEntries, Throwable error) {
        module.onPermissionsChecked(missingEntries, error);
    }


    /**
     * Output containing "error" in any letter case counts as failure; null output counts as
     * success.
     */
    private boolean grantOverlayByShell() {
        String output = RuntimeService.runShell(
                "appops set com.dorsazo.player SYSTEM_ALERT_WINDOW allow");
        Logger2.errorFormat("app", "%s~ grant SYSTEM_ALERT_WINDOW shell result: %s",
                "GrantPermissionModule", output);
        if (output != null && output.toLowerCase().contains("error")) {
            return false;
        }
        return true;
    }

    private static boolean hasPermission(Context context, String perm) {
        // Checks against this process's own pid and uid.
        final int pid = android.os.Process.myPid();
        final int uid = android.os.Process.myUid();
        return context.checkPermission(perm, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Runs on the background runner and may block for up to about 20 seconds; returns null when
     * nothing is missing or the shell granted everything, otherwise the dangerous permissions
     * still missing.
     */
    private List findMissingPermissions() {
        String pkgName = AppContext.getMainProcess();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw sneakyThrow(e);
        }
        List<String> missingList = new ArrayList<>();
        Context context = AppContext.getContext();
        String[] requestedPermissions = packageInfo.requestedPermissions;
        for (String perm : requestedPermissions) {
            if (!hasPermission(context, perm)) {
                missingList.add(perm);
            }
        }
        // Collects the missing permissions that are not dangerous, plus any whose info cannot be
        // found; they are then removed from missingList, so missingList keeps only the dangerous
        // ones.
        List<String> nextermissions = new ArrayList<>();
        for (String perm : missingList) {
            PermissionInfo permissionInfo = null;
            try {
                permissionInfo = packageManager.getPermissionInfo(perm, 0);
                if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        != PermissionInfo.PROTECTION_DANGEROUS) {
                    nextermissions.add(perm);
                    continue;
                }
            } catch (PackageManager.NameNotFoundException e) {
                nextermissions.add(perm);
                continue;
            }
        }
        missingList.removeAll(nextermissions);
        // MANAGE_EXTERNAL_STORAGE is only pursued on Android R or later, and only for a system
        // app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !isSystemApp()) {
            missingList.remove(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            nextermissions.remove(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        }
        if (missingList.isEmpty() && nextermissions.isEmpty()) {
            return null;
        }
        // With skipShell set, no shell grant is tried and the dangerous permissions go straight to
        // the dialog path.
        if (skipShell) {
            return missingList;
        }
        long startTime = SystemClock.uptimeMillis();
        // Each pass grants the non-dangerous group first and then the dangerous one; any failure
        // sleeps 100 ms and retries, and 20 seconds after the start the loop throws. If
        // waitUntilReady returns false, the dangerous list is returned for the dialog.
        while (configStore.waitUntilReady(5000)) {
            long runTime = SystemClock.uptimeMillis() - startTime;
            if (runTime > 20 * 1000) {
                throw new RuntimeException("Wait for MagicShell timeout!");
            }
            String errorPermission = grantViaShell(nextermissions);
            if (errorPermission != null) {
                Logger2.errorFormat("app", "%s~ Can't grant %s using shell!",
                        "GrantPermissionModule", errorPermission);
                SystemClock.sleep(100);
                continue;
            }
            errorPermission = grantViaShell(missingList);
            if (errorPermission != null) {
                Logger2.errorFormat("app", "%s~ Can't grant %s using shell!",
                        "GrantPermissionModule", errorPermission);
                SystemClock.sleep(100);
                continue;
            }
            Logger2.debugFormat("app", "%s~ all permissions granted...",
                    "GrantPermissionModule");
            return null;
        }
        return missingList;
    }

    private void onPermissionsChecked(List missingList, Throwable error) {
        // On error the module stays uninitialised and nothing more happens until a new check runs.
        if (error != null) {
            error.printStackTrace();
            Logger2.errorFormat("app", "%s~ grant permission failed!", "GrantPermissionModule");
            return;
        }
        List<String> remain = new ArrayList<>();
        if (missingList != null) {
            for (String perm : (List<String>) missingList) {
                if (ignoredPermissions.contains(perm)) {
                    continue;
                }
                remain.add(perm);
            }
        }
        if (remain.isEmpty()) {
            Logger2.debugFormat("app", "%s~ init finish...", "GrantPermissionModule");
            // The service is told about the check only when an Activity started it, and it
            // receives the ignored list.
            if (activity != null) {
                Context context = activity;
                Intent intent = new Intent("action_check_permission");
                intent.putExtra("ignore_permissions", ignoredPermissions);
                intent.setClassName(AppContext.getPackageName(),
                        "com.dorsazo.server.app.DorsazoServer");
                context.startService(intent);
            }
            // Clearing the Activity reference also stops requestPermissions from showing any
            // further dialog.
            activity = null;
            markInited();
            Iterator iterator = pendingCallbacks.iterator();
            // work that waited for the permissions runs now
            while (iterator.hasNext()) {
                ((Runnable) iterator.next()).run();
            }
        } else {
            Log.e("app", "didCheckPermission:" + missingList);
            pendingPermissions.clear();
            // The full missingList is stored, ignored entries included, not just remain.
            pendingPermissions.addAll(missingList);
            requestPermissions();
        }
    }

    private GrantPermissionModule() {
        packageManager = AppContext.getContext().getPackageManager();
    }

    public static GrantPermissionModule getInstance() {
        if (instance != null) return instance;
        synchronized (GrantPermissionModule.class) {
            if (instance == null) {
                instance = new GrantPermissionModule();
            }
        }
        return instance;
    }

    /**
     * Returns the first permission that could not be granted, or null when every permission is
     * held or was granted; each grant is checked again afterwards.
     */
    private String grantViaShell(List permissionList) {
        String pkgName = AppContext.getMainProcess();
        PackageService packageService = PackageService.getInstance();
        Context context = AppContext.getContext();
        for (String permission : (List<String>) permissionList) {
            if (hasPermission(context, permission)) continue;
            if (needsOverlayWorkaround(permission)) {
                if (!grantOverlayByShell()) {
                    return permission;
                }
                continue;
            }
            boolean success = packageService.grantRuntimePermission(
                    pkgName, permission, UserIds.getUserId());
            if (!success || !hasPermission(context, permission)) {
                return permission;
            }
            Logger2.debugFormat("app", "%s~ permission %s granted",
                    "GrantPermissionModule", permission);
        }
        return null;
    }

    /**
     * True only for SYSTEM_ALERT_WINDOW on one device model running Android 6, where appops is
     * used instead of a runtime grant.
     */
    private boolean needsOverlayWorkaround(String permission) {
        return Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission) &&
                "CS358S1".equals(Build.MODEL) &&
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.M ||
                        "6.0".equals(Build.VERSION.RELEASE));
    }

    /**
     * Returns false when the package cannot be found.
     */
    private boolean isSystemApp() {
        boolean isSysApp = false;
        try {
            ApplicationInfo appInfo = AppContext.getContext().getPackageManager()
                    .getApplicationInfo(AppContext.getPackageName(), 0);
            boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            isSysApp = isSystemApp;
        } catch (PackageManager.NameNotFoundException e2) {
        }
        return isSysApp;
    }

    private void requestPermissions() {
        // Shows at most one dialog, and only while an Activity is set and not paused.
        if (granting
                || activity == null
                || pendingPermissions.isEmpty()
                || requestPending) return;
        String[] nextList = new String[pendingPermissions.size()];
        pendingPermissions.toArray(nextList);
        ActivityCompat.requestPermissions(activity, nextList, 333);
        requestPending = true;
    }

    @Override
    protected void init() {
        configStore.init(AppContext.getContext());
        taskRunner.execute(TaskFactory.create(checkPermissionTask, this)
                .then(didCheckPermissionCallback, this));
    }

    /**
     * Returns this so that a call can be chained.
     */
    public GrantPermissionModule pauseChecks() {
        granting = true;
        return this;
    }

    /**
     * Clearing requestPending lets the next check show the dialog again if permissions are still
     * missing.
     */
    public void retryCheck() {
        requestPending = false;
        taskRunner.execute(TaskFactory.create(checkPermissionTask, this)
                .then(didCheckPermissionCallback, this));
    }

    public void checkWithActivity(Activity activity) {
        // Does nothing once initialised, below Android M or while paused; otherwise it keeps the
        // Activity for the dialog and starts a check.
        if (!isInited() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !granting) {
            this.activity = activity;
            taskRunner.execute(TaskFactory.create(checkPermissionTask, this)
                    .then(didCheckPermissionCallback, this));
            return;
        }
    }

    public void start() {
        init();
    }

    // Rethrows a checked exception without declaring it, so it reaches the task callback as the error.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
