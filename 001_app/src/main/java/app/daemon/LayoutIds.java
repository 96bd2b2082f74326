/*
 * Holds layout ids as static, non-final ints. Four are fixed literals and one is taken from the
 * generated R class.
 */
package app.daemon;

public abstract class LayoutIds {
    public static int layoutRes1 = 2131558491;
    public static int layoutRes3 = 2131558494;
    public static int layoutRes0 = 2131558428;
    public static int layoutRes2 = 2131558492;
    public static int activityPlay = com.dorsazo.player.R.layout.activity_play;
}
