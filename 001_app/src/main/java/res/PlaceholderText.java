package res;

import com.dorsazo.player.R;

/** Texts shown in place of a stream section that can't play. */
public final class PlaceholderText {
    private PlaceholderText() {
    }

    public static final int noStreamUrl = R.string.p2_no_stream_url;
    public static final int streamUnavailable = R.string.p2_stream_unavailable;
}
