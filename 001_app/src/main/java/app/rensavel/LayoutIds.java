/*
 * Holds one mutable static int, initialised from a generated resource id.
 */
package app.rensavel;

public abstract class LayoutIds {
    public static int layoutId = com.dorsazo.player.R.id.iv;
}
