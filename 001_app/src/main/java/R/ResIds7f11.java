/*
 * Holds four public static, non-final int values read by field name.
 */
package R;

public abstract class ResIds7f11
{
  public static int resId7f11001d = 2131820573;
  public static int resId7f11001e = 2131820574;
  public static int resId7f11001f = 2131820575;
  public static int resId7f110020 = 2131820576;
}
