/*
 * Starts other apps for the recommendation flow and reads focus and input state from the system
 * input service dump. launchApp prefers the package's launcher intent. When the package has none,
 * it falls back to an explicit component from buildIntent. When it has one and a class name is
 * also given, it uses buildIntent with extra data for one package. readFocusedWindowInfo turns the
 * input dump into the two-element array that PlaybackTimer checks, and isAppEnabled looks the
 * package up in the loaded app list.
 */
package launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.appinfo.AppInfoLoader;

import app.appinfo.model.AppInfo;

import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;

import app.envconfig.EnvConfigHelper;

import app.interactive.InteractiveTask.IntentItem;

import app.screenshot.ScreenshotStore;

import app.sysservice.MagicShellManager;

import app.sysservice.ServiceDumper;

import com.dorsazo.player.server.GameHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class LaunchHelper {

    /**
     * Scans the loaded app list linearly. The result is true only when an entry matches the
     * package and is enabled; a disabled match falls through to the end and yields false.
     */
    public static boolean isAppEnabled(String packageName) {
        Iterator<AppInfo> it = AppInfoLoader.load(AppContext.getContext()).iterator();
        while (it.hasNext()) {
            AppInfo next = it.next();
            if (next.packageName.equals(packageName) && next.enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an explicit intent that starts a new task or brings an existing one to the front.
     * Every extra is put as a string, except the "file-type" key for "com.stbrowser", which is
     * parsed as an int and becomes -1 when it is not numeric.
     */
    private static Intent buildIntent(String packageName, String className, List intentItems) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (intentItems != null && intentItems.size() > 0) {
            for (IntentItem intentItem : (List<IntentItem>) intentItems) {
                Logger2.infoFormat("recommend", "~ %s Launch intent key=%s  value= %s", "openForFontDoorActivity", intentItem.intentKey, intentItem.intentValue);
                if ("com.stbrowser".equals(packageName) && "file-type".equals(intentItem.intentKey)) {
                    intent.putExtra(intentItem.intentKey, ParseUtils.parseInt(intentItem.intentValue, -1));
                } else {
                    intent.putExtra(intentItem.intentKey, intentItem.intentValue);
                }
            }
        }
        return intent.setClassName(packageName, className);
    }

    /**
     * Fallback order: an empty package aborts. With no launcher intent, the class name must be
     * present and an explicit intent is used. With a launcher intent and no usable class name, the
     * launcher intent is started. Otherwise buildIntent is used, and only that last path records
     * pending content.
     */
    public static void launchApp(Context context, String packageName, String className, List intentItems) {
        if (TextUtils.isEmpty(packageName)) {
            Logger2.infoFormat("recommend", "~ %s Launch intent package name null", "openForFontDoorActivity");
            return;
        }
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntentForPackage == null) {
            if (TextUtils.isEmpty(className)) {
                Logger2.infoFormat("recommend", "~ %s Launch intent component name null", "openForFontDoorActivity");
                return;
            }
            try {
                // Both names are trimmed only on this path. An ActivityNotFoundException is logged
                // and swallowed, and no pending content is set.
                context.startActivity(buildIntent(packageName.trim(), className.trim(), intentItems));
                return;
            } catch (ActivityNotFoundException e) {
                Logger2.errorFormat("recommend", "~ %s Launch intent activity no find ", "openForFontDoorActivity");
                return;
            }
        }
        // For "com.dorsazo.player" any class name is dropped, so the launcher intent is always
        // used.
        if ("com.dorsazo.player".equals(packageName)) {
            className = null;
        }
        if (TextUtils.isEmpty(className)) {
            // setFlags replaces whatever flags the launcher intent already carried. Extras here
            // are always strings, without the int handling of buildIntent.
            launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (intentItems != null && intentItems.size() > 0) {
                for (IntentItem intentItem : (List<IntentItem>) intentItems) {
                    Logger2.infoFormat("recommend", "~ %s Launch intent key=%s  value= %s", "openForFontDoorActivity", intentItem.intentKey, intentItem.intentValue);
                    launchIntentForPackage.putExtra(intentItem.intentKey, intentItem.intentValue);
                }
            }
            context.startActivity(launchIntentForPackage);
            return;
        }
        try {
            // Names are passed untrimmed here, unlike the branch without a launcher intent.
            Intent buildIntent = buildIntent(packageName, className, intentItems);
            // For "com.dorsazo.sdk", the screenshot path, and the environment data when present,
            // are added only if a screenshot file exists. Without a screenshot, neither extra is
            // sent.
            if ("com.dorsazo.sdk".equals(packageName)) {
                File screenshot = ScreenshotStore.getInstance().getScreenshotFile();
                if (screenshot != null) {
                    buildIntent.putExtra("screenshot", screenshot.getAbsolutePath());
                    EnvConfigHelper.EnvConfig envConfig = EnvConfigHelper.getInstance().getEnvConfig();
                    if (envConfig != null && envConfig.data != null) {
                        buildIntent.putExtra("cs_env_data", envConfig.data);
                    }
                }
            }
            context.startActivity(buildIntent);
            // Runs only after startActivity returned without throwing, so a failed launch leaves
            // the pending content unchanged.
            GameHelper.getInstance().setPendingContent(packageName);
        } catch (ActivityNotFoundException e) {
            Logger2.errorFormat("recommend", "~ %s Launch intent activity no find ", "openForFontDoorActivity");
        }
    }

    /**
     * Parses the input service dump into the focused window's package and the age in ms of the
     * latest motion event; returns null when the dump is not available.
     */
    public static String[] readFocusedWindowInfo() {
        // Returns null unless the shell manager reports state 3, before any dump is requested.
        if (3 != MagicShellManager.getInstance().getState()) {
            return null;
        }
        String[] result = new String[2];
        // An empty or missing dump also yields null, so callers treat it the same as the
        // unavailable shell.
        String inputDump = ServiceDumper.getInstance().dumpToString("input", null);
        if (TextUtils.isEmpty(inputDump)) {
            return null;
        }
        String[] lines = inputDump.split("\n");
        String focusedWindowLine = null;
        ArrayList motionLines = new ArrayList();
        // recentCount limits how many motion lines are collected. It is taken from the text after
        // the first "=" of the RecentQueue line: "RecentQueue: length=3" gives 3. Text there that
        // is not a number throws NumberFormatException.
        int recentCount = 0;
        for (String line : lines) {
            if (line.contains("FocusedWindow:")) {
                focusedWindowLine = line;
            }
            if (line.contains("RecentQueue")) {
                recentCount = Integer.parseInt(line.split("=")[1]);
            }
            // Collection stops at the recentCount-th motion line. When no RecentQueue line came
            // first, recentCount is 0, the size never equals 0 after an add, and every motion line
            // is kept.
            if (line.contains("MotionEvent(") && line.contains("age=")) {
                motionLines.add(line);
                if (motionLines.size() == recentCount) {
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(focusedWindowLine)) {
            if (focusedWindowLine.contains("u0") && focusedWindowLine.contains("/")) {
                // For "u0 pkg/Main}" this yields " pkg", with the space after u0. result[0] stays
                // null when there is no FocusedWindow line.
                result[0] = focusedWindowLine.substring(focusedWindowLine.indexOf("u0") + 2, focusedWindowLine.indexOf("/"));
            } else {
                result[0] = "";
            }
        }
        int size = motionLines.size();
        if (size > 0) {
            String lastMotionLine = (String) motionLines.get(size - 1);
            // The age is the text between "age=" and the first "ms" in the line. For
            // "MotionEvent(... age=1520.3ms" this gives "1520.3". With no motion lines, the age is
            // "0".
            result[1] = lastMotionLine.substring(lastMotionLine.indexOf("age=") + 4, lastMotionLine.indexOf("ms"));
        } else {
            result[1] = "0";
        }
        return result;
    }
}
