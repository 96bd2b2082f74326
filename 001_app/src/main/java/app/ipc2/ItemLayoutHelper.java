package app.ipc2;

import android.widget.FrameLayout;

/**
 * Holds the player's float container (the layer above the players and overlays) while the play
 * activity lives, for items that lay out floating views there.
 */
public class ItemLayoutHelper {
    private static ItemLayoutHelper instance;

    private FrameLayout container;

    public static synchronized ItemLayoutHelper getInstance() {
        if (instance == null) {
            instance = new ItemLayoutHelper();
        }
        return instance;
    }

    public void attach(FrameLayout container) {
        this.container = container;
    }

    /** Only the container attached is let go; its floating views go with it. */
    public void detach(FrameLayout container) {
        if (this.container != container) {
            return;
        }
        container.removeAllViews();
        this.container = null;
    }

    /** The float container, or null while no play activity is attached. */
    public FrameLayout getContainer() {
        return container;
    }
}
