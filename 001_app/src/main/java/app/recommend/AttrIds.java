package app.recommend;

public abstract class AttrIds {

    public static int stateUnset = 0;
    public static int stateOne = 1;
    public static int stateTwo = 2;

    /**
     * Shared mutable array, so element writes are visible to every reader.
     */
    public static int[] attrIds = {
            2130968578,
            2130968621,
            2130969100
    };
}
