package errorlog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's recent errors, each a JSON object; PlayerServiceNew.getPlayerState returns them.
 */
public class ErrorHistory {
    private static ErrorHistory instance;

    private final List<JSONObject> history = new ArrayList<>();

    public static synchronized ErrorHistory getInstance() {
        if (instance == null) {
            instance = new ErrorHistory();
        }
        return instance;
    }

    public synchronized List<JSONObject> getHistory() {
        return new ArrayList<>(history);
    }
}
