/*
 * Exposes one current connection state, the source ClientStates.stateOf reads from.
 */
package app.mqtt4;

public interface HasConnectionState {

    ConnectionState getState();

}
