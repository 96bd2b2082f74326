package app.appinfo.model;

/**
 * An app installed on the device: its package and whether it is enabled.
 */
public class AppInfo {
    public final String packageName;
    public final boolean enabled;

    public AppInfo(String packageName, boolean enabled) {
        this.packageName = packageName;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "AppInfo{" + packageName + (enabled ? "" : ", disabled") + "}";
    }
}
