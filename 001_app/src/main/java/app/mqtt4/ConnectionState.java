/*
 * Lists connection lifecycle states and classifies them: only CONNECTED counts as connected, while
 * the reconnect states also count as active.
 */
package app.mqtt4;

import java.util.EnumSet;

public enum ConnectionState {

    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTED_RECONNECT,
    CONNECTING_RECONNECT;

    /**
     * DISCONNECTED and CONNECTING are absent, so a first attempt is not active until it connects.
     */
    private static final EnumSet ACTIVE_STATES = EnumSet.of(CONNECTED, DISCONNECTED_RECONNECT, CONNECTING_RECONNECT);

    public boolean isConnected() {
        return this == CONNECTED;
    }

    public boolean isActive() {
        return ACTIVE_STATES.contains(this);
    }
}
