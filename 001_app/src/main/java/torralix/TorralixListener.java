/*
 * Callback for client state changes and layout changes.
 */
package torralix;

import app.rensavel.ChannelManager;

public interface TorralixListener {

    void onClientStateChange(ChannelManager.ClientInfo2 info);

    void onLayoutChanged();
}
