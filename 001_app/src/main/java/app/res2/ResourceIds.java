/*
 * Holds static int constants and int arrays as public, non-final fields. typeDefault has no
 * initializer, so Java gives it 0, and the other type values are 1, 2 and 3.
 */
package app.res2;

public abstract class ResourceIds {
    public static int typeDefault;
    public static int typeOne = 1;
    public static int typeTwo = 2;
    public static int typeThree = 3;

    public static int[] attrIdsA = {
        2130968629,
        2130968761,
        2130968762,
        2130968780,
        2130968945,
    };

    public static int[] attrIdsB = {
        2130968700,
        2130968846,
        2130969010,
        2130969245
    };

    public static int[] attrIdsC = {
        2130968685,
        2130969051,
        2130969052,
        2130969053,
        2130969054,
        2130969055,
        2130969056,
        2130969067,
    };
}
