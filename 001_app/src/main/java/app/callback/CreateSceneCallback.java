package app.callback;

/** Told when a game's resources are made and its scene can be built. */
public interface CreateSceneCallback {
    void onCreate();
}
