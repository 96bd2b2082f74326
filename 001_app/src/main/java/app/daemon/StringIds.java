/*
 * Holds string resource ids as fixed integer literals in static, non-final fields. Any code can
 * reassign them, and a rebuild of the resources does not update them.
 */
package app.daemon;

public abstract class StringIds {
    public static int stringRes4 = 2131820645;
    public static int stringRes2 = 2131820579;
    public static int stringRes0 = 2131820577;
    public static int stringRes6 = 2131820648;
    public static int stringRes7 = 2131820649;
    public static int stringRes1 = 2131820578;
    public static int stringRes5 = 2131820646;
    public static int stringRes3 = 2131820580;
}
