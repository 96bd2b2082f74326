/*
 * Reads and writes a persisted boolean system property that switches live playing on or off.
 * Values are stored as the strings "true" and "false".
 */
package ashy.earl.demo.kfclive;

import app.sysservice.SystemPropertiesService;

public class HdlSystemPropertiesUtils {
    public static final String START_LIVE = "true";
    public static final String STOP_LIVE = "false";
    private static final String KEY = "persist.sys.haidilao.isliving";
    private static final SystemPropertiesService systemPropertiesModule = SystemPropertiesService.getInstance();

    /**
     * An unset property counts as enabled.
     */
    public static boolean getPersistSysHdlIsStartLiving() {
        return SystemPropertiesService.getBoolean(KEY, true);
    }

    public static void setPersistSysHdlIsStartLiving(String enable) {
        systemPropertiesModule.set(KEY, enable);
    }
}
