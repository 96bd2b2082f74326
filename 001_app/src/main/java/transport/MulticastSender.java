/*
 * Sends byte buffers as datagrams to one fixed multicast group address and port. open creates an
 * unbound MulticastSocket, and close closes it quietly. send reuses a single DatagramPacket whose
 * address and port are set once in the constructor.
 */
package transport;

import ashy.earl.basic.utils.NetworkUtilsEarl;

import app.core.IoUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastSender implements Sender
{
	public int sendCount;
	private final String address;
	private final int port;
	private final DatagramPacket packet;

	private MulticastSocket socket;

	@Override
	public void open()
	{
		// A failure to create the socket is swallowed here, leaving socket as it was.
		try {
			socket = new MulticastSocket();
		} catch (IOException e) {
		}
	}

	@Override
	public void close()
	{
		IoUtils.closeDatagramQuietly(socket);
	}

	@Override
	public void send(byte[] bytes, int len) throws IOException
	{
		// The shared packet keeps a reference to the caller's buffer until the next send replaces
		// it.
		packet.setData(bytes);
		packet.setLength(len);
		socket.send(packet);
	}

	public MulticastSender(String address, int port)
	{
		this.address = address;
		this.port = port;
		this.packet = new DatagramPacket(new byte[0], 0);
		this.packet.setAddress(NetworkUtilsEarl.numericToInetAddress(address));
		this.packet.setPort(port);
	}
}
