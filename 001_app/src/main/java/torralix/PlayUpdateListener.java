/*
 * Callback receiving the last play id, its rid and a timestamp.
 */
package torralix;

public interface PlayUpdateListener {

    void onPlayUpdate(long lastPlayId, String lastPlayRid, long timeStamp);
}
