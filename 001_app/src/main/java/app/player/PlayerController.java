/*
 * Describes a player that can be played and released. It takes a source, a message, a JSON config,
 * a volume and an input stream fed from a start position, and it reports an id and an int state.
 */
package app.player;

import app.item.Playable;
import app.lifecycle.Releasable;

import java.io.InputStream;

import org.json.JSONObject;

public interface PlayerController extends Playable, Releasable {
    /**
     * Returns a PlayerController, so a call can be chained.
     */
    PlayerController withVolume(int volume);
    String getId();
    void setSource(String src);
    void setMessage(String msg);
    int getState();
    void applyConfig(JSONObject playerConfig);
    void writeStream(InputStream stream, long startPos);
    /**
     * Re-declares finish from an extended interface with the same signature.
     */
    @Override
    public void finish();
}
