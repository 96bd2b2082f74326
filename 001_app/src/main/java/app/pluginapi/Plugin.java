package app.pluginapi;

/**
 * A plug-in loaded from its own apk: its class loader, its entry object and its version.
 */
public interface Plugin {
    ClassLoader getClassLoader();

    Object getEntry();

    int getVersionCode();

    String getVersionName();
}
