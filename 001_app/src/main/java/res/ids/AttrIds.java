/*
 * Attribute resource ids kept in non-final, reassignable static int fields.
 */
package res.ids;

public abstract class AttrIds {

    public static int attr002c = 0x7f04002c;
    public static int attr0116 = 0x7f040116;
    public static int attr01b1 = 0x7f0401b1;
}
