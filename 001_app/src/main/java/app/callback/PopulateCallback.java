package app.callback;

import app.scene.Scene;

/** Told the built scene, to populate it. */
public interface PopulateCallback {
    void onPopulate(Scene scene);
}
