/*
 * Common open, send and close contract shared by the local-socket, multicast and unicast senders.
 */
package transport;

import java.io.IOException;

public interface Sender
{
	void close();
	void send(byte[] bytes, int len) throws IOException;
	void open();
}
