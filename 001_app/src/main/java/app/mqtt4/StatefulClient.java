/*
 * Describes a client that reports its connection state directly and through a separate source.
 */
package app.mqtt4;

public interface StatefulClient {

    ConnectionState getState();

    HasConnectionState getStateSource();
}
