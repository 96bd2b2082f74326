/*
 * Holds view ids for the player screen as static, non-final ints. Any code can reassign them at
 * runtime.
 */
package app.daemon;

public abstract class ViewIds {
    /**
     * These literal ids stay as written even if the resource table is regenerated, unlike the
     * R-based ids below.
     */
    public static int viewRes11 = 2131362261;
    public static int viewRes6 = 2131362099;
    public static int viewRes5 = 2131362081;
    public static int viewRes12 = 2131362286;
    public static int viewRes7 = 2131362115;
    public static int viewRes3 = 2131362026;
    public static int viewRes8 = 2131362123;
    public static int viewRes15 = 2131362315;
    public static int viewRes1 = 2131361933;
    public static int viewRes13 = 2131362295;
    public static int viewRes4 = 2131362066;
    public static int viewRes9 = 2131362150;
    public static int viewRes14 = 2131362300;
    public static int viewRes2 = 2131361942;
    public static int viewRes16 = 2131362324;
    public static int viewRes10 = 2131362249;
    public static int viewRes0 = 2131361929;
    /**
     * These ids come from the generated R class. They cover the QR view, the call-number label,
     * the debug and network-status views, and several containers, such as the overlay, status and
     * float containers.
     */
    public static int qrView = com.dorsazo.player.R.id.qr_view;
    public static int callNumberLabel = com.dorsazo.player.R.id.call_number_label;
    public static int normalContainer = com.dorsazo.player.R.id.normal_container;
    public static int interactiveContainer = com.dorsazo.player.R.id.interactive_container;
    public static int danmakuContainer = com.dorsazo.player.R.id.danmaku_container;
    public static int carAlertContainer = com.dorsazo.player.R.id.car_alert_container;
    public static int coverContainer = com.dorsazo.player.R.id.cover_container;
    public static int widgetContainer = com.dorsazo.player.R.id.widget_container;
    public static int overlayContainer = com.dorsazo.player.R.id.overlay_container;
    public static int statusContainer = com.dorsazo.player.R.id.status_container;
    public static int floatContainer = com.dorsazo.player.R.id.float_container;
    public static int debugView = com.dorsazo.player.R.id.debug_view;
    public static int networkStatusView = com.dorsazo.player.R.id.network_status_view;
}
