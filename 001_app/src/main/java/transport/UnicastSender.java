/*
 * Sends byte buffers as datagrams to one fixed unicast address and port. open creates a
 * DatagramSocket, and close closes it quietly. send reuses a single DatagramPacket whose
 * destination is set once in the constructor and logged when it is created.
 */
package transport;

import ashy.earl.basic.utils.NetworkUtilsEarl;

import app.core.IoUtils;
import app.core.Logger2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UnicastSender implements Sender
{
	private final String address;
	private final int port;
	private final DatagramPacket packet;
	private DatagramSocket socket;

	@Override
	public void open()
	{
		// A failure to create the socket is swallowed here, leaving socket as it was.
		try {
			socket = new DatagramSocket();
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
		// The shared packet keeps a reference to the caller's buffer, and only the first len bytes
		// are sent.
		packet.setData(bytes);
		packet.setLength(len);
		socket.send(packet);
	}

	public UnicastSender(String address, int port)
	{
		this.address = address;
		this.port = port;
		this.packet = new DatagramPacket(new byte[0], 0);
		this.packet.setAddress(NetworkUtilsEarl.numericToInetAddress(address));
		this.packet.setPort(port);
		Logger2.debug("UnicastSender", "create UnicastSender[" + address + ":" + port + "]");
	}
}
