/*
 * Holds two fixed string resource ids for an app title and a summary.
 */
package resourceids;

public abstract class StringIds {
    public static int appTitleRes = 2131099694;
    public static int appSummaryRes = 2131099695;
}
