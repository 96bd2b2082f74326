/*
 * View resource ids held in public static non-final int fields, so they are not compile-time
 * constants: they cannot serve as switch case labels, and any code may reassign one, changing it
 * for every later reader.
 */
package res.ids;

public abstract class ViewIds {

    /**
     * Values from here through id0034 rise by one per field, so an id in this run equals id0014
     * plus its offset.
     */
    public static int id0014 = 0x7f0a0014;
    public static int id0015 = 0x7f0a0015;
    public static int id0016 = 0x7f0a0016;
    public static int id0017 = 0x7f0a0017;
    public static int id0018 = 0x7f0a0018;
    public static int id0019 = 0x7f0a0019;
    public static int id001a = 0x7f0a001a;
    public static int id001b = 0x7f0a001b;
    public static int id001c = 0x7f0a001c;
    public static int id001d = 0x7f0a001d;
    public static int id001e = 0x7f0a001e;
    public static int id001f = 0x7f0a001f;
    public static int id0020 = 0x7f0a0020;
    public static int id0021 = 0x7f0a0021;
    public static int id0022 = 0x7f0a0022;
    public static int id0023 = 0x7f0a0023;
    public static int id0024 = 0x7f0a0024;
    public static int id0025 = 0x7f0a0025;
    public static int id0026 = 0x7f0a0026;
    public static int id0027 = 0x7f0a0027;
    public static int id0028 = 0x7f0a0028;
    public static int id0029 = 0x7f0a0029;
    public static int id002a = 0x7f0a002a;
    public static int id002b = 0x7f0a002b;
    public static int id002c = 0x7f0a002c;
    public static int id002d = 0x7f0a002d;

    public static int id002e = 0x7f0a002e;
    public static int id002f = 0x7f0a002f;
    public static int id0030 = 0x7f0a0030;
    public static int id0031 = 0x7f0a0031;
    public static int id0032 = 0x7f0a0032;
    public static int id0033 = 0x7f0a0033;
    public static int id0034 = 0x7f0a0034;
    /**
     * From here the values are not contiguous, so no id in this group may be derived from another
     * by adding an offset.
     */
    public static int id01b7 = 0x7f0a01b7;
    public static int id01b8 = 0x7f0a01b8;
    public static int id01b9 = 0x7f0a01b9;
    public static int id01ba = 0x7f0a01ba;
    public static int id01bb = 0x7f0a01bb;
    public static int id01be = 0x7f0a01be;
    public static int id01bf = 0x7f0a01bf;
    public static int id01c1 = 0x7f0a01c1;
    public static int id01c2 = 0x7f0a01c2;
    public static int id01c3 = 0x7f0a01c3;
}
