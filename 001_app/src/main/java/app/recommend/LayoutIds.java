package app.recommend;

public abstract class LayoutIds {

    /**
     * Public static and not final, so both values can be reassigned anywhere.
     */
    public static int layoutId1 = 2131558432;
    public static int layoutId2 = 2131558489;

    public static int coverProduct = com.dorsazo.player.R.layout.cover_product;
}
