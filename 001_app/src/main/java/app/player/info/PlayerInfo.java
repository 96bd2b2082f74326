package app.player.info;

/** The description of the player an item plays in (app.player.PlayerItem.getPlayer). */
public interface PlayerInfo {
}
