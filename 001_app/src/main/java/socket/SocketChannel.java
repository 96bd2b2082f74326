/*
 * Client TCP connection to host:port that reconnects on its own after failures. onFailed records
 * state 2 with a reason; if the network monitor reports connectivity, it schedules startClient to
 * run 10000 ms later, and otherwise it waits for a network-connected callback, which restarts the
 * client only while the state is still 2. setListener registers the network listener and close
 * removes it, and close also cancels any pending retry. Sockets accepted by a server arrive
 * already connected through the package-private constructor, while openConnection creates outbound
 * ones with a 3000 ms connect timeout.
 */
package socket;

import android.util.Log;
import app.task.ActionKey;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import app.channel3.ChannelEndpoint;

import ashy.earl.common.task.Task;

import app.core.IoUtils;
import app.core.Logger2;
import app.core.NetworkMonitor;

import app.connection.Codec;
import app.connection.PacketConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketChannel extends PacketConnection {

    // Reconnects the channel when a scheduled retry fires.
    private static final ActionKey CONNECT_TASK = new ActionKey(SocketChannel.class, "makeConnection") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return connect((SocketChannel) target, (EmptyEventArgs) args);
        }

        // Returns null only to satisfy the Void return type; the work is the startClient call.
        public Void connect(SocketChannel self, EmptyEventArgs args) {
            self.startClient();
            return null;
        }
    };

    public final String host;
    public final int port;
    private final String uri;
    private final NetworkMonitor network = NetworkMonitor.getInstance();

    public SocketChannel(String prefix, String host, int port, Codec handler) {
        this(prefix, host, port, handler, null);
    }

    /**
     * The socket is null for outbound clients built by the public constructor, and non-null for
     * sockets a server has accepted, which get TCP_NODELAY here because openConnection only covers
     * sockets it creates itself.
     */
    SocketChannel(String prefix, String host, int port, Codec handler, Socket socket) {
        super(prefix, "socket[" + host + ":" + port + "]", handler, socket);

        this.host = host;
        this.port = port;
        if (socket != null)
            setNoDelay(socket);
        // Built once, because host and port are final.
        this.uri = "socket://" + this.host + ":" + this.port;
    }

    private static void setNoDelay(Socket sock) {
        try {
            sock.setTcpNoDelay(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * The lambda is held in a field so that close removes the same instance that setListener
     * added.
     */
    private final NetworkMonitor.NetworkChangeListener networkListener = (connected, type, name) -> onNetworkChanged(connected, type, name);

    private void onNetworkChanged(boolean connected, String type, String name) {
        if (connected) {
            // Reconnects only from state 2, the value onFailed sets, so a network callback leaves
            // channels in any other state alone.
            if (getState() == 2) {
                startClient();
            }
        }
    }

    private Task retryTask;

    @Override
    protected void onFailed(int code, String message) {
        setState(2, describeReason(code) + "/" + message);

        if (network.isConnected()) {
            if (Logger2.isLoggable("channel", Log.DEBUG))
                Logger2.debugFormat("channel", "%s~ error: %s/%s, retry after %dms", name, describeReason(code), message, 10000);

            // Cancelling the earlier retry means repeated failures leave a single timed reconnect
            // pending, not one per failure.
            if (retryTask != null) retryTask.cancel();
            retryTask = TaskFactory.create(CONNECT_TASK, this);
            DelayedTask task = (DelayedTask) retryTask;
            // The retry is posted on mainHandler and calls startClient through CONNECT_TASK 10000
            // ms later.
            mainHandler.postDelayed(task, 10000L);
        } else {
            if (Logger2.isLoggable("channel", Log.DEBUG))
                Logger2.debugFormat("channel", "%s~ error: %s/%s, hold on by no network", name, describeReason(code), message);
        }
    }

    @Override
    protected void startClient() {
        // The base start runs first; the pending timed retry is then dropped, because a start from
        // the network callback or from elsewhere replaces it.
        super.startClient();

        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
    }

    protected void closeSocket(Socket socket) {
        IoUtils.close(socket);
    }

    @Override
    protected Socket openConnection() throws IOException {
        Socket socket = new Socket();
        setNoDelay(socket);
        // TCP_NODELAY is set before connecting, and the connect gives up after 3000 ms.
        socket.connect(new InetSocketAddress(host, port), 3000);
        return socket;
    }

    protected InputStream openInputStream(Socket socket) throws IOException {
        return socket.getInputStream();
    }

    protected OutputStream openOutputStream(Socket socket) throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() {
        // Unregistering and cancelling the retry after the base close keeps the network callback
        // and the timer from calling startClient on a closed channel.
        super.close();

        NetworkMonitor.getInstance().removeListener(networkListener);
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
    }

    @Override
    public void setListener(ChannelEndpoint.ChannelEndpointListener listener) {
        super.setListener(listener);

        // Network callbacks begin only once a listener is set, so a channel that never gets one is
        // not restarted when the network returns.
        NetworkMonitor.getInstance().addListener(networkListener);
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    protected void closeStream(Object socket) {
        closeSocket((Socket) socket);
    }

    @Override
    public String toString() {
        return "SocketChannel{" +
                host + ":" + port +
                '}';
    }

    @Override
    protected InputStream getInputStream(Object socket) throws IOException {
        return openInputStream((Socket) socket);
    }

    @Override
    protected OutputStream getOutputStream(Object socket) throws IOException {
        return openOutputStream((Socket) socket);
    }

}
