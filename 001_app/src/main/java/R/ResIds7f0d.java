/*
 * Holds two public static, non-final int values read by field name.
 */
package R;

public abstract class ResIds7f0d
{
  public static int resId7f0d001f = 2131558431;
  public static int resId7f0d0044 = 2131558468;
}
