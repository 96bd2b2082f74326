package app.recommend.task;

import app.core.Logger2;

import ashy.earl.player.ItemPlayer;

import com.dorsazo.player.base.app.AppBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the item players whose web items exchange JS messages. The play activity hands it its
 * cover player on start and again on stop; a player already kept is not added twice.
 */
public class JsMessager extends AppBase {
    private static JsMessager instance;

    private final List<ItemPlayer> players = new ArrayList<>();

    public static synchronized JsMessager getInstance() {
        if (instance == null) {
            instance = new JsMessager();
        }
        return instance;
    }

    @Override
    protected void init() {
        Logger2.debugFormat("app", "%s~ started", "JsMessager");
        markInited();
    }

    public void addListeners(ItemPlayer... items) {
        addPlayers(items);
    }

    public void addPlayers(ItemPlayer... items) {
        for (ItemPlayer player : items) {
            if (!players.contains(player)) {
                players.add(player);
            }
        }
    }
}
