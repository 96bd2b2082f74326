package app.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dorsazo.player.base.app.AppContext;

import app.core.Logger2;
import app.util3.SystemUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * The hosts of unstable modules. A module is served by an app whose APK is bundled in the assets
 * as "&lt;pkg&gt;.apk"; its manifest meta-data "unstable_version" and "unstable_modules" name the
 * version and the modules it serves. getHost gives a module's HostProxy, made on first use; each
 * host is told the state of its installed package when made and on every package change.
 */
public class UnstableManager {

    /**
     * The installed state of a host's package: error 0 usable, 1 not installed, 2 signed by
     * another key, 3 newer than the bundled one, 4 serving other modules, 5 no unstable meta-data,
     * 8 older than the bundled one. (6 and 7 are the host's own: bind and init failures.)
     */
    public static class PackageState {
        public final String pkg;
        public final int version;
        public final int error;

        public PackageState(String pkg, int version, int error) {
            this.pkg = pkg;
            this.version = version;
            this.error = error;
        }

        public static String errorToString(int error) {
            switch (error) {
                case 0: return "ok";
                case 1: return "not-installed";
                case 2: return "signature-mismatch";
                case 3: return "version-too-new";
                case 4: return "modules-mismatch";
                case 5: return "no-meta-data";
                case 6: return "bind-failed";
                case 7: return "init-failed";
                case 8: return "version-too-old";
                default: return "unknow-" + error;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PackageState)) return false;
            PackageState that = (PackageState) o;
            return version == that.version && error == that.error && Objects.equals(pkg, that.pkg);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pkg, version, error);
        }

        @Override
        public String toString() {
            return "PackageState{" + pkg + ", version=" + version + ", " + errorToString(error) + '}';
        }
    }

    private static UnstableManager instance;

    public static synchronized UnstableManager getInstance() {
        if (instance == null) {
            instance = new UnstableManager();
        }
        return instance;
    }

    private final Context context = AppContext.getContext();
    private final HashMap<String, HostProxy> hostsByModule = new HashMap<>();
    private final HashMap<String, HostProxy> hostsByPackage = new HashMap<>();
    private boolean scanned;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getData() == null) return;
            HostProxy host = hostsByPackage.get(intent.getData().getSchemeSpecificPart());
            if (host != null) {
                host.onPkgStateChanged(stateOf(host));
            }
        }
    };

    /** The signature this app is signed with; module apps must carry the same one. */
    public Signature getSignature(PackageManager pm) {
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return info.signatures[0];
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host of the module, or null when no bundled app serves it. */
    public synchronized HostProxy getHost(String module) {
        if (!scanned) {
            scanned = true;
            scanAssets();
        }
        return hostsByModule.get(module);
    }

    private void scanAssets() {
        String[] files;
        try {
            files = context.getAssets().list("");
        } catch (Exception e) {
            Logger2.errorFull("unstable", e, "%s~ can't list assets", "UnstableManager");
            return;
        }
        if (files == null) return;
        PackageManager pm = context.getPackageManager();
        for (String f : files) {
            if (!f.endsWith(".apk")) continue;
            File apk = new File(context.getCacheDir(), f);
            try {
                if (!SystemUtils.copyAssetToFile(context, f, apk)) continue;
            } catch (Exception e) {
                Logger2.errorFull("unstable", e, "%s~ can't read asset %s", "UnstableManager", f);
                continue;
            }
            PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_META_DATA);
            apk.delete();
            Bundle meta = info == null || info.applicationInfo == null ? null : info.applicationInfo.metaData;
            if (meta == null || meta.getString("unstable_modules") == null) continue;
            HostProxy host = new HostProxy(info.packageName, meta.getInt("unstable_version", -1),
                    meta.getString("unstable_modules").split(","));
            hostsByPackage.put(host.packageName, host);
            for (String module : host.moduleNames) {
                hostsByModule.put(module, host);
            }
            host.onPkgStateChanged(stateOf(host));
        }
        if (hostsByPackage.isEmpty()) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    /** The state of the host's installed package against the bundled one. */
    PackageState stateOf(HostProxy host) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(host.packageName, PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageState(host.packageName, -1, 1);
        }
        Bundle meta = info.applicationInfo == null ? null : info.applicationInfo.metaData;
        int version = meta == null ? -1 : meta.getInt("unstable_version", -1);
        int error;
        if (info.signatures == null || info.signatures.length != 1 || !getSignature(pm).equals(info.signatures[0])) {
            error = 2;
        } else if (meta == null || version == -1) {
            error = 5;
        } else if (version > host.version) {
            error = 3;
        } else if (version < host.version) {
            error = 8;
        } else if (meta.getString("unstable_modules") == null
                || !Arrays.equals(host.moduleNames, meta.getString("unstable_modules").split(","))) {
            error = 4;
        } else {
            error = 0;
        }
        return new PackageState(host.packageName, version, error);
    }
}
