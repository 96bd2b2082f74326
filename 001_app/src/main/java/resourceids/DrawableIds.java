/*
 * Table of drawable resource ids in public static int fields. The first two groups hold fixed
 * integers written into the class. The last group reads the generated R class, so its values
 * follow whatever ids the resource build assigns. None of the fields is final.
 */
package resourceids;

public abstract class DrawableIds {
    /**
     * These literals stay as written when resources are rebuilt, unlike the R-backed fields below.
     * Because the fields are not final, they are not compile-time constants and cannot serve as
     * case labels.
     */
    public static int drawableUpperA = 2131230951;
    public static int drawableUpperB = 2131230952;
    public static int drawableUpperC = 2131230953;
    public static int drawableUpperD = 2131230954;
    public static int drawableUpperE = 2131230955;
    public static int drawableUpperF = 2131230956;
    public static int drawableUpperG = 2131230957;
    public static int drawableUpperH = 2131230958;
    public static int drawableUpperI = 2131230959;
    public static int drawableUpperJ = 2131230960;
    public static int drawableUpperK = 2131230961;
    public static int drawableUpperL = 2131230962;
    public static int drawableUpperM = 2131230963;
    public static int drawableUpperN = 2131230964;
    public static int drawableUpperO = 2131230965;
    public static int drawableUpperP = 2131230966;
    public static int drawableUpperQ = 2131230999;
    public static int drawableUpperR = 2131231000;
    public static int drawableUpperS = 2131231001;
    public static int drawableUpperT = 2131231003;
    /**
     * A second literal group. It is not shown to follow the letter order of its field names with
     * consecutive values, so each id must be changed on its own.
     */
    public static int drawableLowerA = 2131230827;
    public static int drawableLowerB = 2131230828;
    public static int drawableLowerC = 2131230829;
    public static int drawableLowerD = 2131230830;
    public static int drawableLowerE = 2131230921;
    public static int drawableLowerF = 2131230922;
    public static int drawableLowerG = 2131230927;
    public static int drawableLowerH = 2131230928;
    public static int drawableLowerI = 2131230930;
    public static int drawableLowerJ = 2131230932;
    public static int drawableLowerK = 2131230934;
    public static int drawableLowerL = 2131230935;
    public static int drawableLowerM = 2131230937;
    public static int drawableLowerN = 2131230938;
    public static int drawableLowerO = 2131230939;
    public static int drawableLowerP = 2131230940;
    public static int drawableLowerQ = 2131230941;
    public static int drawableLowerR = 2131230942;
    public static int drawableLowerS = 2131230943;
    public static int drawableLowerT = 2131230944;
    public static int drawableLowerU = 2131230945;
    public static int drawableLowerV = 2131230946;
    public static int drawableLowerW = 2131230947;
    public static int drawableLowerX = 2131230948;
    public static int drawableLowerY = 2131230949;
    public static int drawableLowerZ = 2131230950;
    /**
     * Each field copies an R.drawable id when the class initializes. The names match the resource
     * names with the p6_ prefix dropped, so renaming a drawable requires changing the reference
     * here as well.
     */
    public static int danmakuTextBg = com.dorsazo.player.R.drawable.p6_danmaku_text_bg;
    public static int friendImageBg = com.dorsazo.player.R.drawable.p6_friend_image_bg;
    public static int friendImageTextBg = com.dorsazo.player.R.drawable.p6_friend_image_text_bg;
    public static int friendTextBg = com.dorsazo.player.R.drawable.p6_friend_text_bg;
    public static int starbucksFriendImageBg = com.dorsazo.player.R.drawable.p6_starbucks_friend_image_bg;
    public static int starbucksFriendImageTextBg = com.dorsazo.player.R.drawable.p6_starbucks_friend_image_text_bg;
    public static int starbucksFriendTextBg = com.dorsazo.player.R.drawable.p6_starbucks_friend_text_bg;
    public static int starbucksTopicBg = com.dorsazo.player.R.drawable.p6_starbucks_topic_bg;
    public static int topicBg = com.dorsazo.player.R.drawable.p6_topic_bg;
    public static int friendBackground = com.dorsazo.player.R.drawable.p6_friend_background;
    public static int placeholder = com.dorsazo.player.R.drawable.p6_placeholder;
    public static int friendDefaultImage = com.dorsazo.player.R.drawable.p6_friend_default_image;
    public static int carAlert = com.dorsazo.player.R.drawable.p6_car_alert;
    public static int callService = com.dorsazo.player.R.drawable.p6_call_service;
    public static int slotBackground = com.dorsazo.player.R.drawable.p6_slot_background;
    public static int slotBackgroundTop = com.dorsazo.player.R.drawable.p6_slot_background_top;
    public static int slotBackgroundBottom = com.dorsazo.player.R.drawable.p6_slot_background_bottom;
    /**
     * Any code may reassign these fields at runtime, and later readers then get the new id.
     */
    public static int ic_recommend_tag = com.dorsazo.player.R.drawable.p6_ic_recommend_tag;
}
