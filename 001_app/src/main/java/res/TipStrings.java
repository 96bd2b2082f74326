package res;

import com.dorsazo.player.R;

/** Tips shown in place of a video that can't play. */
public final class TipStrings {
    private TipStrings() {
    }

    public static final int videoUnavailable = R.string.p2_video_unavailable;
    public static final int videoUrlEmpty = R.string.p2_video_url_empty;
}
