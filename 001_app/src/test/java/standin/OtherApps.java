package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;

/**
 * Installs other apps the player talks to into the test's package manager, each with one service
 * that bindService reaches: a stand-in from stubs/ created as that app's service.
 */
public class OtherApps {
    public static final String LAUNCHER = "com.dorsazo.launch";
    public static final String LAUNCH_SERVICE = "com.dorsazo.launch.server.LaunchService";
    public static final String ACTIVATE = "com.dorsazo.cyratro.activate";
    public static final String UDP_SERVICE = "com.dorsazo.cyratro.activate.control.service.UDPService";

    /** The package (enabled, of that version) and its service bound to the stand-in. */
    public static <T extends Service> T install(Application app, String pkg, int versionCode,
                                                String serviceClass, Class<T> standIn) {
        installPackage(app, pkg, versionCode);
        T service = Robolectric.buildService(standIn).create().get();
        Intent intent = new Intent().setClassName(pkg, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(pkg, serviceClass), service.onBind(intent));
        return service;
    }

    public static void installPackage(Application app, String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
