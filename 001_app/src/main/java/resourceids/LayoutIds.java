package resourceids;

/**
 * layoutD skips a value after layoutC (2131558453 to 2131558455), so the ids are not a contiguous
 * range.
 */
public abstract class LayoutIds {
    public static int layoutA = 2131558451;
    public static int layoutB = 2131558452;
    public static int layoutC = 2131558453;
    public static int layoutD = 2131558455;
    public static int layoutE = 2131558456;
    public static int layoutF = 2131558457;
    public static int layoutG = 2131558458;
    public static int layoutH = 2131558459;
    public static int layoutI = 2131558460;
    public static int layoutJ = 2131558462;
}
