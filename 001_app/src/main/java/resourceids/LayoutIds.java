/*
 * Table of layout resource ids. The first group holds fixed integers, and the rest copy ids from
 * the generated R class.
 */
package resourceids;

public abstract class LayoutIds {
    /**
     * Literal ids stay fixed when resources are rebuilt. The fields are neither final nor
     * compile-time constants.
     */
    public static int layoutA = 2131558451;
    public static int layoutB = 2131558452;
    public static int layoutC = 2131558453;
    public static int layoutD = 2131558455;
    public static int layoutE = 2131558456;
    public static int layoutF = 2131558457;
    public static int layoutG = 2131558458;
    public static int layoutH = 2131558459;
    public static int layoutI = 2131558460;
    public static int layoutJ = 2131558462;
    /**
     * These follow the resource build, and each name matches its layout name with the p6_ prefix
     * dropped.
     */
    public static int danmakuItem = com.dorsazo.player.R.layout.p6_danmaku_item;
    public static int wxQrLayout = com.dorsazo.player.R.layout.p6_wx_qr;
    public static int itemCall = com.dorsazo.player.R.layout.p6_item_call;
    public static int itemStarbucksReady0 = com.dorsazo.player.R.layout.p6_item_starbucks_ready0;
    public static int itemStarbucksReady1 = com.dorsazo.player.R.layout.p6_item_starbucks_ready1;
    public static int layoutKfc = com.dorsazo.player.R.layout.p6_layout_kfc;
    public static int layoutMdl = com.dorsazo.player.R.layout.p6_layout_mdl;
    public static int layoutHuaxing = com.dorsazo.player.R.layout.p6_layout_huaxing;
    public static int layoutStarbucks = com.dorsazo.player.R.layout.p6_layout_starbucks;
    public static int layoutStarbucks25k = com.dorsazo.player.R.layout.p6_layout_starbucks_25k;
}
