/*
 * Holds one mutable static layout resource id for other code to read.
 */
package app.res;

public abstract class LayoutIds {

    public static int resourceId = 2130969075;

}
