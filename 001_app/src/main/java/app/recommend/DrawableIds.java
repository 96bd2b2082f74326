package app.recommend;

public abstract class DrawableIds {

    /**
     * Public static and not final, so both values can be reassigned anywhere.
     */
    public static int drawableId1 = 2131623936;
    public static int drawableId2 = 2131623941;
    public static int iconMale = com.dorsazo.player.R.drawable.cover_icon_male;
    public static int iconFemale = com.dorsazo.player.R.drawable.cover_icon_female;
}
