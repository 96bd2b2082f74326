package res;

import com.dorsazo.player.R;

/** Error texts of the camera item. */
public final class ErrorTexts {
    private ErrorTexts() {
    }

    public static final int previewError = R.string.p2_preview_error;
}
