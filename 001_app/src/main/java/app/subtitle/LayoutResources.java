/*
 * One integer resource id held in a mutable static field.
 */
package app.subtitle;

public abstract class LayoutResources {
	public static int layoutRes=2131558436;		
}
