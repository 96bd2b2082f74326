/*
 * Listens for TCP clients on a fixed local port and turns each accepted socket into a
 * SocketChannel that shares this server's codec. The base class's untyped socket hooks are cast to
 * ServerSocket here and routed to accept, openServerSocket and closeServer.
 */
package socket;

import app.connection.Codec;
import app.connection.PacketConnection;
import app.connection.SocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerChannel extends SocketServer {

    public final int port;
    protected final Codec handler2;

    public ServerChannel(String prefix, int port, Codec handler) {
        super(prefix, "socket[" + port + "]");
        // The check runs after super has been called, so a port such as 80 or 70000 throws before
        // port or handler2 is assigned.
        if (port < 1024 || port > 65535)
            throw new IllegalArgumentException("port error:" + port);

        this.port = port;
        this.handler2 = handler;
    }

    @Override
    protected PacketConnection acceptClient(Object socket) throws IOException {
        return accept((ServerSocket) socket);
    }

    @Override
    protected void closeSocket(Object socket) {
        closeServer((ServerSocket) socket);
    }

    protected SocketChannel accept(ServerSocket serverSocket) throws IOException {
        Socket sock = serverSocket.accept();
        InetSocketAddress address = (InetSocketAddress) sock.getRemoteSocketAddress();
        String host = address.getAddress().getHostAddress();
        int port = address.getPort();
        // The remote host and port name the new channel, and passing the accepted socket selects
        // the constructor that turns on TCP_NODELAY for it.
        return new SocketChannel(tag, host, port, handler2, sock);
    }

    @Override
    protected ServerSocket openServerSocket() throws IOException {
        return new ServerSocket(port);
    }

    protected void closeServer(ServerSocket serverSocket) {
        try {
            // A failure while closing is dropped so that shutdown goes on without it.
            serverSocket.close();
        } catch (IOException e) {
            // ignore
        }
    }

}
