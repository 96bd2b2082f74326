/*
 * Connect builder that also exposes the connection and a client buffer.
 */
package connection;

import app.mqtt.buffer.ClientBuffer;

import app.mqtt4.ConnectBuilder;

public interface Transport extends ConnectBuilder {
    Connection2 getConnection();

    ClientBuffer getBuffer();
}
