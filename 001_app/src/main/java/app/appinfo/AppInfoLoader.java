package app.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import app.appinfo.model.AppInfo;

/**
 * Reads the apps installed on the device from the package manager.
 */
public abstract class AppInfoLoader {
    public static List<AppInfo> load(Context context) {
        PackageManager pm = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            apps.add(new AppInfo(info.packageName, info.enabled));
        }
        return apps;
    }
}
