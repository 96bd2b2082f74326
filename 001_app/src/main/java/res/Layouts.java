package res;

import com.dorsazo.player.R;

/** Layout ids of the player items. */
public final class Layouts {
    private Layouts() {
    }

    public static final int controlFrame = R.layout.p2_control_frame;
}
