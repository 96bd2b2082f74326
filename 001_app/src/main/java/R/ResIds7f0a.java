/*
 * Holds seven public static int values read by field name; because they are not final, any
 * assignment can change them.
 */
package R;

public abstract class ResIds7f0a
{
  public static int resId7f0a013f = 2131362111;
  public static int resId7f0a0142 = 2131362114;
  public static int resId7f0a0167 = 2131362151;
  public static int resId7f0a0168 = 2131362152;
  public static int resId7f0a0177 = 2131362167;
  public static int resId7f0a01b4 = 2131362228;
  public static int resId7f0a01b5 = 2131362229;
}
