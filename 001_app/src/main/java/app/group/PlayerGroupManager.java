package app.group;

import ashy.earl.player.ItemPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The group of item players the play activity shows while it is started: attached in onStart,
 * detached in onStop.
 */
public class PlayerGroupManager {
    private static PlayerGroupManager instance;

    private final List<ItemPlayer> players = new ArrayList<>();

    public static synchronized PlayerGroupManager getInstance() {
        if (instance == null) {
            instance = new PlayerGroupManager();
        }
        return instance;
    }

    /** A player already in the group is not added twice. */
    public void attachPlayers(ItemPlayer... items) {
        for (ItemPlayer player : items) {
            if (!players.contains(player)) {
                players.add(player);
            }
        }
    }

    public void detachPlayers(ItemPlayer... items) {
        players.removeAll(Arrays.asList(items));
    }
}
