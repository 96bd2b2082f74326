package config;

/**
 * Settings of the local POS database that PluDbConnector reads products from, used until the
 * screen info or the stored settings give others. The hosts have no default: they come from the
 * screen's "qdm" info or the stored local_ip1..3 settings.
 */
public final class LocalDefaults {
    public static final String TAG = "PluDb";

    public static String ip1 = "";
    public static String ip2 = "";
    public static String ip3 = "";
    public static String mposPort = "3306";
    public static String mposDbName = "mposinfo";
    public static String mposUsername = "root";
    public static String mposPassword = "";
    public static String androidPort = "";

    private LocalDefaults() {
    }
}
