package data;

import com.dorsazo.player.showpad.ShowpadTask;

/**
 * Told each time the showpad play task changes (ShowpadManager.setCallback); the query service
 * pushes the new task to its clients.
 */
public interface ShowpadCallback {
    void onTaskChanged(ShowpadTask task);
}
