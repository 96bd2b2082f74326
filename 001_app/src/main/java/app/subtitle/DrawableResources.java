/*
 * Two integer resource ids held in mutable static fields.
 */
package app.subtitle;

public abstract class DrawableResources {
	public static int iconRes=2131230899;
	public static int iconAltRes=2131230900;
}
