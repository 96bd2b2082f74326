/*
 * Callback contract reporting a display block's preparation, typed events with data, and errors
 * with a message.
 */
package app.callback;

import ashy.earl.player_normal.block.DisplayBlock;

public interface BlockCallback {
    public void onPrepare(DisplayBlock block);
    public void onEvent(DisplayBlock block, String type, Object data);
    public void onError(DisplayBlock block, String message, Object data);
}
