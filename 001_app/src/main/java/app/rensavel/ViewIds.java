/*
 * Holds one mutable static int, initialised from a generated resource id.
 */
package app.rensavel;

public abstract class ViewIds {
    public static int viewId = com.dorsazo.player.R.layout.acc;
}
