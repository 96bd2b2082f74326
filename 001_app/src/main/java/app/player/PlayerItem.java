/*
 * Describes a playable item: it extends ItemBase with a title, a URL, player info and settings.
 */
package app.player;

import app.item.ItemBase;
import app.player.info.PlayerInfo;
import util.PlayerSettings;

public interface PlayerItem extends ItemBase {
    String getTitle();
    String getUrl();
    PlayerInfo getPlayer();
    PlayerSettings getSettings();
}
