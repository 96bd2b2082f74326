package texts;

import com.dorsazo.player.R;

/** Texts of the media blocks. */
public final class BlockTexts {
    private BlockTexts() {
    }

    public static final int cameraError = R.string.p2_camera_error;
}
