/*
 * Table of view id constants. The first group holds fixed integers, and the rest are copied from
 * R.id when the class initializes. None of the fields is final, so none is a compile-time
 * constant.
 */
package resourceids;

public abstract class ViewIds {
    /**
     * Literal ids that stay fixed however the resources are rebuilt. Each one is edited
     * separately, since the values are not consecutive across the group.
     */
    public static int viewA = 2131362040;
    public static int viewB = 2131362041;
    public static int viewC = 2131362042;
    public static int viewD = 2131362043;
    public static int viewE = 2131362044;
    public static int viewF = 2131362045;
    public static int viewG = 2131362050;
    public static int viewH = 2131362059;
    public static int viewI = 2131362065;
    public static int viewJ = 2131362091;
    public static int viewK = 2131362092;
    public static int viewL = 2131362093;
    public static int viewM = 2131362098;
    public static int viewN = 2131362131;
    public static int viewO = 2131362244;
    public static int viewP = 2131362251;
    public static int viewQ = 2131362275;
    public static int viewR = 2131362276;
    public static int viewS = 2131362283;
    public static int viewT = 2131362320;
    public static int viewU = 2131362321;
    /**
     * R-backed ids, named after the view ids with the p6_ prefix dropped. They follow the resource
     * build.
     */
    public static int loveFrameBg = com.dorsazo.player.R.id.p6_love_frame_bg;
    public static int icon = com.dorsazo.player.R.id.p6_icon;
    public static int text = com.dorsazo.player.R.id.p6_text;
    public static int friendConstraint = com.dorsazo.player.R.id.p6_friend_constraint;
    public static int friendBg = com.dorsazo.player.R.id.p6_friend_bg;
    public static int friendImg = com.dorsazo.player.R.id.p6_friend_img;
    public static int friendText = com.dorsazo.player.R.id.p6_friend_text;
    public static int wxIcon = com.dorsazo.player.R.id.p6_wx_icon;
    public static int wxName = com.dorsazo.player.R.id.p6_wx_name;
    public static int qrCode = com.dorsazo.player.R.id.p6_qr_code;
    /**
     * The three slot list ids are indexed 0 to 2 in their names, so code that picks one by index
     * must map the index to the matching field.
     */
    public static int slotList0 = com.dorsazo.player.R.id.p6_slot_list0;
    public static int slotList1 = com.dorsazo.player.R.id.p6_slot_list1;
    public static int slotList2 = com.dorsazo.player.R.id.p6_slot_list2;
    /**
     * The span state ids run from 0 to 3, one field for each state.
     */
    public static int spanState0 = com.dorsazo.player.R.id.p6_span_state0;
    public static int spanState1 = com.dorsazo.player.R.id.p6_span_state1;
    public static int spanState2 = com.dorsazo.player.R.id.p6_span_state2;
    public static int spanState3 = com.dorsazo.player.R.id.p6_span_state3;
    public static int scaleImage = com.dorsazo.player.R.id.p6_scale_image;
    public static int title = com.dorsazo.player.R.id.p6_title;
    public static int subtitle = com.dorsazo.player.R.id.p6_subtitle;
    public static int badge = com.dorsazo.player.R.id.p6_badge;
}
