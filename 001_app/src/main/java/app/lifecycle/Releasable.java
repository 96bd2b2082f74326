package app.lifecycle;

/** Something that is finished with when its owner is done (app.player.PlayerController). */
public interface Releasable {
    void finish();
}
