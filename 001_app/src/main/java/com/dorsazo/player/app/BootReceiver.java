/*
 * Clears three stored call-number keys when the device finishes booting. It then either turns
 * keep-running off, when any of several companion packages is installed and enabled, or opens
 * PlayActivity in a new task. The static bootHandled flag, which markBootHandled can also set,
 * lets the activity start at most once per process. The package checks read PackageManager and
 * treat a missing package as not ready.
 */
package com.dorsazo.player.app;

import app.dorsazo.client.HistoryStore;

import app.channel.KeepRunningClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.core.Logger2;

import com.dorsazo.player.PlayActivity;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Static, so it lasts as long as the process; once true, later boot broadcasts in the same
     * process skip starting the activity.
     */
    private static boolean bootHandled;

    /**
     * Removes these keys from HistoryStore on every boot, so values saved before a restart are not
     * reused.
     */
    private void clearCallNumberData() {
        Log.d("lk_player","[BootReceiver] clearSpeekCallnumberData");
        HistoryStore.getInstance().remove("no1_ready");
        HistoryStore.getInstance().remove("no2_wait");
        HistoryStore.getInstance().remove("no2_ready");
    }

    /**
     * True only when com.dorsazo.launch is installed, has versionCode 130 or higher and is
     * enabled; a missing package returns false.
     */
    public static boolean isLaunchAppReady(Context context) {
        PackageInfo packageInfo;
        ApplicationInfo applicationInfo;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo("com.dorsazo.launch", 0);
            applicationInfo = pm.getApplicationInfo("com.dorsazo.launch", 0);
            return packageInfo.versionCode >= 130 && applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Returns true at the first of three packages that is installed, enabled and at versionCode 1
     * or above; any one of them is enough.
     */
    public static boolean isAutoHdmiAppPresent(Context context) {
        if (isPackageReady(context, "com.dorsazo.normal.launch", 1)){
            return true;
        }
        if (isPackageReady(context, "com.dorsazo.AutoHDMI", 1)){
            return true;
        }
        if (isPackageReady(context, "com.dorsazo.autohdmi", 1)){
            return true;
        }
        return false;
    }

    /**
     * Same test as isLaunchAppReady with a minimum versionCode of 1, so any installed and enabled
     * copy counts.
     */
    public static boolean isActivateAppReady(Context context) {
        PackageInfo packageInfo;
        ApplicationInfo applicationInfo;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo("com.dorsazo.cyratro.activate", 0);
            applicationInfo = pm.getApplicationInfo("com.dorsazo.cyratro.activate", 0);
            return packageInfo.versionCode >= 1 && applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * getPackageInfo and getApplicationInfo both throw NameNotFoundException for an absent
     * package, which maps to false. Example: versionCode 0 with minVersion 1 gives false even when
     * enabled.
     */
    private static boolean isPackageReady(Context context, String packageName, int minVersion) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            return packageInfo.versionCode >= minVersion && applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Lets other code mark the boot start as done, so onReceive will not open the activity.
     */
    public static void markBootHandled() {
        bootHandled = true;
    }

    @Override
    public void onReceive(Context context, Intent data) {
        if(data == null) {
            return;
        }
        // Any other action is ignored, so call-number data is cleared only on boot completion.
        if(!Intent.ACTION_BOOT_COMPLETED.equals(data.getAction())){
            return;
        }

        clearCallNumberData();
        String place = "player";
        Logger2.debug(place, "Boot receive...");

        // When any companion app is ready, the player stops asking to be kept running and does not
        // start itself; the else branch launches it instead.
        if (isLaunchAppReady(context) || isActivateAppReady(context)||isAutoHdmiAppPresent(context)) {
            String place2 = "app";
            Logger2.info(place2,"start when boot is disabled by launcher exist!!!");
            KeepRunningClient.getInstance().setKeepRunning(false, null);
        } else {
            // The flag is checked and set only on the launch path, so the disabled path never uses
            // it up.
            if (bootHandled) {
                return;
            }
            bootHandled = true;

            Intent intent = new Intent(context, PlayActivity.class);
            // Needed because a receiver Context is not an Activity, and starting an activity from
            // it requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
