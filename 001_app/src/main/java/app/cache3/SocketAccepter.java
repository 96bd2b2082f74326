/*
 * Listens for TCP connections on one port and hands each accepted socket to a listener on the
 * owner loop. start() creates a dedicated executor and posts a setup task there; acceptLoop binds
 * the ServerSocket, posts the bind result to the owner loop, then blocks accepting clients. A
 * failed bind is retried every 10 s on that executor. runToken is replaced on start and cleared on
 * teardown, so results from a stopped run are closed rather than delivered.
 */
package app.cache3;

import android.util.Log;
import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventArgs2;
import app.task.EventHandler;
import app.task.EventUtils;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import android.text.TextUtils;

import app.core.IoUtils;
import app.core.Logger2;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketAccepter {

    private static final int        STATE_STOPED    = 1;

    private static final int        STATE_STARTING  = 2;

    private static final int        STATE_STARTED   = 3;

    private final String            tag;
    private final String            name;
    private final Class   clazz;
    /**
     * Loop that callers, callbacks and state changes use; the accept executor only blocks in
     * accept and posts results here.
     */
    private final TaskExecutor      ownerLoop;
    /**
     * -1 whenever stopped; start sets it and the retry path reuses it.
     */
    private int                     port            = -1;

    private int                     state           = STATE_STOPED;
    private TaskExecutor            loop;
    /**
     * Pending delayed bind retry, kept so teardown can cancel it before the executor quits.
     */
    private Task              retryTask;
    /**
     * Volatile because acceptLoop checks it on the accept thread to know when to exit.
     */
    private volatile Object         runToken;

    private ServerSocket            serverSocket;

    private AccepterListener        listener;

    /**
     * Runs acceptLoop on the accept executor, where it stays blocked for the server socket's
     * lifetime.
     */
    private static final AsyncCallback setupCall  = new AsyncCallback(SocketAccepter.class, "setupServerSocket") {

        @Override
        public Object invoke(Object thisObject, EventArgs args) {
            return handle((SocketAccepter) thisObject, (ErrorArgs) args);
        }

        @SuppressWarnings("unused")
        public Void handle(SocketAccepter accepter, ErrorArgs params) {
            accepter.acceptLoop(params.first, EventUtils.toInt((Integer) params.second));
            return null;
        }

    };

    /**
     * Moves an accepted client socket with its remote IP and port onto the owner loop.
     */
    private static final EventHandler didGotSocketCall = new EventHandler(SocketAccepter.class, "didGotNewSocket") {

        @Override
        public Object invoke(Object thisObject, EventArgs args) {
            return handle((SocketAccepter) thisObject, (EventArgs2) args);
        }

        @SuppressWarnings("unused")
        public Void handle(SocketAccepter accepter, EventArgs2 params) {
            accepter.notifyClientSocket(params.first, (Socket) params.second, (String) params.third,
                    EventUtils.toInt((Integer) params.fourth));
            return null;
        }

    };

    /**
     * Reports the bind outcome (server socket or IOException) to the owner loop.
     */
    private static final EventHandler didSetupCall  = new EventHandler(SocketAccepter.class, "didSetupServerSocket") {

        @Override
        public Object invoke(Object thisObject, EventArgs args) {
            return handle((SocketAccepter) thisObject, (EventArgs2) args);
        }

        @SuppressWarnings("unused")
        public Void handle(SocketAccepter accepter, EventArgs2 params) {
            accepter.onSetupResult(params.first, (ServerSocket) params.second, EventUtils.toInt((Integer) params.third),
                    (IOException) params.fourth);
            return null;
        }

    };

    /**
     * A client that arrives after teardown is closed here; otherwise ownership passes to the
     * listener, and without a listener the socket is left open.
     */
    private void notifyClientSocket(Object token, Socket socket, String ip, int port) {
        if (token != runToken) {
            IoUtils.closeSocket(socket);
            return;
        }
        if (listener != null) {
            listener.onNewSocket(socket, ip, port);
        }
    }

    private void onSetupResult(Object token, ServerSocket serverSocket, int port, IOException error) {
        // Closes a server socket bound by a run that was stopped meanwhile.
        if (token != runToken) {
            IoUtils.closeServerSocket(serverSocket);
            return;
        }
        retryTask = null;
        // Stays in STATE_STARTING and schedules a new bind after 10 s on the accept executor,
        // using the stored port.
        if (error != null) {
            if (Logger2.isLoggable(tag, Log.DEBUG)) {
                Logger2.debugFormat(tag, "%-15s~ setup server socket on port[%d] error, retry after %dms : %s", name, port,
                        10000, error);
            }
            setState(STATE_STARTING);
            ScheduledTask task = TaskFactory.createTask(setupCall, this, runToken, this.port).build();
            retryTask = task;
            loop.postDelayed(task, 10000L);
            return;
        }

        this.serverSocket = serverSocket;
        if (Logger2.isLoggable(tag, Log.DEBUG)) {
            Logger2.debugFormat(tag, "%-15s~ server socket setup on port:%d", name, port);
        }
        setState(STATE_STARTED);
    }

    /**
     * Each real change is pushed to the listener, so start and teardown both notify it.
     */
    private void setState(int newState) {

        if (state == newState) {
            return;
        }
        if (Logger2.isLoggable(tag, Log.DEBUG)) {
            Logger2.debugFormat(tag, "%-15s~ setState: %s -> %s", name, stateName(state), stateName(newState));
        }
        this.state = newState;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    /**
     * Binds and reports, then loops on accept until the token changes. Accept errors are logged
     * and the loop continues; after teardown closes the socket, accept throws and the token check
     * exits.
     */
    private void acceptLoop(Object token, int port) {
        if (token != runToken) {
            return;
        }

        ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(port);
            ScheduledTask task = TaskFactory.createTask(didSetupCall, this, token, serverSocket, port, null).build();
            ownerLoop.post(task);
        } catch (IOException e) {
            ScheduledTask task = TaskFactory.createTask(didSetupCall, this, token, null, port, e).build();
            ownerLoop.post(task);
            return;
        }

        // Runs until teardown clears the token; closing the server socket unblocks accept()
        do {
            if (token != runToken) {
                break;
            }
            try {
                Socket client = serverSocket.accept();
                InetSocketAddress sa = (InetSocketAddress) client.getRemoteSocketAddress();
                String ip = sa.getAddress().getHostAddress();
                int port1 = sa.getPort();
                if (Logger2.isLoggable(tag, Log.DEBUG)) {
                    Logger2.debugFormat(tag, "%-15s~ new client socket: %s:%d", name, ip, port1);
                }
                ScheduledTask task = TaskFactory.createTask(didGotSocketCall, this, token, client, ip, port1).build();
                ownerLoop.post(task);
            } catch (IOException e) {
                if (Logger2.isLoggable(tag, Log.DEBUG)) {
                    Logger2.debugFormat(tag, "%-15s~ accept client socket error - %s", name, e);
                }
            }
        } while (true);
    }

    public SocketAccepter(String tag, String name, Class clazz, TaskExecutor ownerLoop) {
        // A null or empty name gives "accepter"; otherwise "-accepter" is appended, and the result
        // also names the executor.
        this.name = !TextUtils.isEmpty(name) ? name + "-accepter" : "accepter";
        this.tag = tag;
        this.clazz = clazz;
        this.ownerLoop = ownerLoop;
    }

    /**
     * Uses the calling thread's current executor as the owner loop.
     */
    public SocketAccepter(String tag, String name, Class clazz) {
        this.name = !TextUtils.isEmpty(name) ? name + "-accepter" : "accepter";
        this.tag = tag;
        this.clazz = clazz;
        this.ownerLoop = TaskExecutor.current();
    }

    public static String stateName(int state_) {
        switch (state_) {
        case STATE_STOPED:
            return "stop";
        case STATE_STARTING:
            return "starting";
        case STATE_STARTED:
            return "started";
        default:
            return "unknow-" + state_;
        }
    }

    private void assertOnLoop() {
        if (TaskExecutor.current() != ownerLoop) {
            throw new IllegalAccessError("Can't access this method on wrong loop, should on " + ownerLoop + ", current is:"
                    + TaskExecutor.current());
        }
    }

    /**
     * Only valid on the owner loop and from the stopped state; a second start logs an error and
     * keeps the first port. The bind happens asynchronously, so STATE_STARTED comes later via
     * onSetupResult.
     */
    public void start(int port, AccepterListener listener) {
        assertOnLoop();

        if (state != STATE_STOPED) {
            Logger2.errorFormat(tag, "%-15s~ setup already setup on port[%d]", name, this.port);
            return;
        }

        if (Logger2.isLoggable(tag, Log.DEBUG)) {
            Logger2.debugFormat(tag, "%-15s~ setup, port:%d", name, port);
        }

        this.listener = listener;
        this.port = port;
        this.loop = TaskExecutor.create(name);
        this.runToken = new Object();
        ScheduledTask task = TaskFactory.createTask(setupCall, this, runToken, port).build();
        this.loop.post(task);
        setState(STATE_STARTING);
    }

    /**
     * Clears the token first, cancels any pending retry, quits the executor and closes the server
     * socket, which unblocks a pending accept.
     */
    public void teardown() {
        assertOnLoop();
        if (state == STATE_STOPED) {
            return;
        }
        if (Logger2.isLoggable(tag, Log.DEBUG)) {
            Logger2.debugFormat(tag, "%-15s~ teardown", name);
        }

        this.runToken = null;
        this.port = -1;
        if (retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
        this.loop.quit();
        this.loop = null;
        IoUtils.closeServerSocket(serverSocket);
        serverSocket = null;
        setState(STATE_STOPED);
    }

    /**
     * Both callbacks run on the owner loop; onStateChanged receives the STATE_ constants.
     */
    public static interface AccepterListener {

        public void onStateChanged(int newState);

        public void onNewSocket(Socket socket, String ip, int port);

    }

}
