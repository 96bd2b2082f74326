/*
 * Reads a client's current connection state through its separate state source.
 */
package app.mqtt4;

public abstract class ClientStates {

    public static ConnectionState stateOf(final StatefulClient client) {
        return client.getStateSource().getState();
    }

}
