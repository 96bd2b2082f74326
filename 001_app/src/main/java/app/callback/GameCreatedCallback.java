package app.callback;

/** Told when a game's scene is populated and the game is created. */
public interface GameCreatedCallback {
    void onCreated();
}
