package app.item;

/** What every item of a player is (app.player.PlayerItem). */
public interface ItemBase {
}
