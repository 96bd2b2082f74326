package res;

import com.dorsazo.player.R;

/** View ids inside the player items' layouts. */
public final class Ids {
    private Ids() {
    }

    public static final int controls = R.id.p2_controls;
    public static final int overlay = R.id.p2_overlay;
    public static final int progressBar = R.id.p2_progress_bar;
    public static final int stateIcon = R.id.p2_state_icon;
    public static final int statusText = R.id.p2_status_text;
    public static final int timeText = R.id.p2_time_text;
}
