/*
 * Two integer resource ids held in mutable static fields.
 */
package app.subtitle;

public abstract class StyleResources {
	public static int themeRes=2131689472;
	public static int themeAltRes=2131689473;	
}
