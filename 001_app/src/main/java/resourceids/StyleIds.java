/*
 * Holds one fixed style resource id used as the style resource.
 */
package resourceids;

public abstract class StyleIds {
    public static int styleRes = 2131755008;
}
