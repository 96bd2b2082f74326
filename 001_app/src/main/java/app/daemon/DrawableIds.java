/*
 * Holds drawable resource ids as static, non-final ints. Three are fixed integer values and two
 * come from the generated R class, so only the R-based ones follow a rebuild of the resources.
 */
package app.daemon;

public abstract class DrawableIds {
    public static int drawableRes1 = 2131231031;
    public static int drawableRes2 = 2131231032;
    public static int drawableRes0 = 2131230998;
    public static int backgroundAnimation = com.dorsazo.player.R.drawable.progress_background_animation;
    public static int loadingBackground = com.dorsazo.player.R.drawable.progress_loading_background;
}
