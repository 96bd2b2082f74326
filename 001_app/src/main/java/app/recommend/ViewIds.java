package app.recommend;

public abstract class ViewIds {

    /**
     * These are public static non-final ints. A write to any field is visible to all readers of
     * this class.
     */
    public static int viewId1 = 2131361916;
    public static int viewId2 = 2131361917;
    public static int viewId3 = 2131362072;
    public static int viewId4 = 2131362074;
    public static int viewId5 = 2131362075;
    public static int viewId6 = 2131362076;
    public static int viewId7 = 2131362077;
    public static int viewId8 = 2131362078;
    public static int viewId9 = 2131362089;
    public static int viewId10 = 2131362133;
    public static int viewId11 = 2131362134;
    public static int viewId12 = 2131362147;
    public static int viewId13 = 2131362269;
    public static int viewId14 = 2131362270;
    public static int viewId15 = 2131362272;
    public static int viewId16 = 2131362273;
    public static int viewId17 = 2131362274;
    public static int viewId18 = 2131362311;
    public static int viewId19 = 2131362312;

    // The views of layout cover_product (CoverProduct); pinned to the numbers above in public_p7.xml.
    public static int container = com.dorsazo.player.R.id.cover_container;
    public static int storeButton = com.dorsazo.player.R.id.cover_store_button;
    public static int productImage = com.dorsazo.player.R.id.cover_product_image;
    public static int rotateImage = com.dorsazo.player.R.id.cover_rotate_image;
    public static int ringOne = com.dorsazo.player.R.id.cover_ring_one;
    public static int ringTwo = com.dorsazo.player.R.id.cover_ring_two;
    public static int invertedImage = com.dorsazo.player.R.id.cover_inverted_image;
    public static int bottomImage = com.dorsazo.player.R.id.cover_bottom_image;
    public static int titleText = com.dorsazo.player.R.id.cover_title_text;
    public static int subtitleText = com.dorsazo.player.R.id.cover_subtitle_text;
    public static int peopleCountText = com.dorsazo.player.R.id.cover_people_count_text;
    public static int avatarImage = com.dorsazo.player.R.id.cover_avatar_image;
    public static int nameText = com.dorsazo.player.R.id.cover_name_text;
    public static int genderIcon = com.dorsazo.player.R.id.cover_gender_icon;
    public static int leftFrame = com.dorsazo.player.R.id.cover_left_frame;
    public static int rightFrame = com.dorsazo.player.R.id.cover_right_frame;
    public static int peopleText = com.dorsazo.player.R.id.cover_people_text;
}
