package app.imclient;

import android.app.Activity;

/**
 * Knows the play activity while it lives: registered in its onCreate, let go in its onDestroy.
 */
public class ImClientManager {
    private static ImClientManager instance;

    private Activity activity;

    public static synchronized ImClientManager getInstance() {
        if (instance == null) {
            instance = new ImClientManager();
        }
        return instance;
    }

    public void register(Activity activity) {
        this.activity = activity;
    }

    public void stop() {
        activity = null;
    }
}
