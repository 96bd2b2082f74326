package text.util;

import com.dorsazo.player.R;

/** Texts of the video items. */
public final class Strings {
    private Strings() {
    }

    public static final int rtspError = R.string.p2_rtsp_error;
}
