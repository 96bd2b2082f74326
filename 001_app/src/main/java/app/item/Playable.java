package app.item;

/** Something a player can play (app.player.PlayerController). */
public interface Playable {
}
