package res;

/** Icons of the player controls (the platform's media icons). */
public final class Drawables {
    private Drawables() {
    }

    public static final int playIcon = android.R.drawable.ic_media_play;
    public static final int pauseIcon = android.R.drawable.ic_media_pause;
}
