/*
 * Runs a listening socket on its own executor thread and reports results on the main looper.
 * setListener creates the executor and a fresh token, then posts acceptLoop. acceptLoop opens the
 * socket, sends the outcome to onSetupComplete, then keeps accepting clients and sends each one to
 * notifyNewSocket. Each main-thread handler compares the token it receives with the current one,
 * so results from a run that close has ended are closed rather than delivered. The state is 1 when
 * idle, 2 while opening or waiting to retry, and 3 once open.
 */
package app.connection;

import android.os.Looper;

import android.util.Log;
import app.channel3.ChannelAcceptor;
import app.channel3.ChannelState;
import app.core.Logger2;
import app.core.StringUtils;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.CacheTask;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import java.io.IOException;

public abstract class SocketServer implements ChannelAcceptor {

    private static final AsyncMethod setupServerSocketTask = new AsyncMethod(SocketServer.class, "setupServerSocket") {
        @Override
        public Object invoke(Object token, EventArgs arg) {
            return runSetup((SocketServer) token, (DataEventArgs) arg);
        }

        public Void runSetup(SocketServer server, DataEventArgs args) {
            server.acceptLoop(args.first);
            return null;
        }
    };

    private static final AsyncCallback clientAcceptedTask = new AsyncCallback(SocketServer.class, "didGotNewSocket") {
        @Override
        public Object invoke(Object token, EventArgs arg) {
            return handleAccepted((SocketServer) token, (ErrorArgs) arg);
        }

        public Void handleAccepted(SocketServer server, ErrorArgs args) {
            server.notifyNewSocket(args.first, (PacketConnection) args.second);
            return null;
        }
    };

    private static final ReceiveEvent setupDoneTask = new ReceiveEvent(SocketServer.class, "didSetupServerSocket") {
        @Override
        public Object invoke(Object token, EventArgs arg) {
            return handleSetupDone((SocketServer) token, (ReceiveEventArgs) arg);
        }

        public Void handleSetupDone(SocketServer server, ReceiveEventArgs args) {
            server.onSetupComplete(args.first, args.second, (IOException) args.third);
            return null;
        }
    };

    protected final String tag;
    protected final String label;
    private final TaskExecutor handler = TaskExecutor.forLooper(Looper.getMainLooper());
    private int state = 1;
    private ChannelAcceptor.ChannelAcceptorListener listener;
    /**
     * A new Object for each run, set to null by close; it is volatile because acceptLoop reads it
     * from the executor thread to decide when to stop.
     */
    private volatile Object token;
    private Object acceptedResult;
    private Task pendingSetup;
    private TaskExecutor taskQueue;

    protected SocketServer(String tag, String label) {
        this.tag = tag;
        this.label = label;
    }

    private void notifyNewSocket(Object token, PacketConnection socket) {
        // A client accepted by a run that has since ended is closed instead of being handed to the
        // listener.
        if (token != this.token) {
            socket.close();
        } else {
            ChannelAcceptor.ChannelAcceptorListener l = listener;
            if (l != null) {
                l.onChannelAccepted(this, socket);
            }
        }
    }

    private void onSetupComplete(Object token, Object res, IOException error) {
        // A late setup result from an ended run is closed here, because close only sees
        // acceptedResult and never this socket.
        if (token != this.token) {
            closeSocket(res);
            return;
        }
        pendingSetup = null;
        if (error != null) {
            if (Logger2.isLoggable(tag, Log.DEBUG)) {
                Logger2.debugFormat(tag, "%s~ setup server error, retry after %dms : %s", label, 10000, error);
            }
            // On failure the state stays 2 and setup is posted again after 10000 ms with the same
            // token; pendingSetup keeps the task so close can cancel it.
            setState(2);
            CacheTask t = (CacheTask) TaskFactory.methodTask(setupServerSocketTask, this, token);
            pendingSetup = t;
            taskQueue.postDelayed(t, 10000L);
            return;
        }
        acceptedResult = res;
        setState(3);
    }

    // Runs on the acceptor thread until the token changes on teardown
    private void acceptLoop(Object token) {
        // Skips all work if close ran between posting this task and running it.
        if (token != this.token) {
            return;
        }
        Object socket;
        try {
            socket = openServerSocket();
            // The main thread stores the socket for close, while this thread keeps its own
            // reference for accepting clients.
            handler.post(TaskFactory.receiveTask(setupDoneTask, this, token, socket, null));
        } catch (IOException e) {
            handler.post(TaskFactory.receiveTask(setupDoneTask, this, token, null, e));
            return;
        }
        // Each pass re-reads the volatile field, so the loop stops at the next check after close
        // clears it.
        while (token == this.token) {
            try {
                PacketConnection q = acceptClient(socket);
                if (Logger2.isLoggable(tag, Log.DEBUG)) {
                    Logger2.debugFormat(tag, "%s~ new client: %s", label, q);
                }
                handler.post(TaskFactory.callbackTask(clientAcceptedTask, this, token, q));
            } catch (IOException e) {
                // If accept fails after close, this thread closes its socket as well before the
                // loop condition ends the loop.
                if (token != this.token) {
                    closeSocket(socket);
                }
                if (Logger2.isLoggable(tag, Log.DEBUG)) {
                    Logger2.debugFormat(tag, "%s~ accept client error - %s", label, e);
                }
            }
        }
    }

    @Override
    public void close() {
        StringUtils.assertMainThread();
        if (state == 1) {
            Logger2.errorFormat(tag, "%s~ teardown already teardown!", label);
            return;
        }
        if (Logger2.isLoggable(tag, Log.DEBUG)) {
            Logger2.debugFormat(tag, "%s~ teardown...", label);
        }
        // State changes before listener is cleared, so the listener still receives the move to 1;
        // the later setState(1) then changes nothing.
        setState(1);
        listener = null;
        // Clearing the token stops acceptLoop and makes any result still queued for the main
        // thread be closed when it arrives.
        token = null;
        Task t = pendingSetup;
        if (t != null) {
            t.cancel();
            pendingSetup = null;
        }
        taskQueue.quit();
        taskQueue = null;
        closeSocket(acceptedResult);
        acceptedResult = null;
        setState(1);
    }

    @Override
    public void setListener(ChannelAcceptor.ChannelAcceptorListener listener) {
        StringUtils.assertMainThread();
        // Only an idle server can be started; a call in any other state is logged and ignored.
        if (state != 1) {
            Logger2.errorFormat(tag, "%s~ setup already startup!", label);
            return;
        }
        if (Logger2.isLoggable(tag, Log.DEBUG)) {
            Logger2.debugFormat(tag, "%s~ startup...", label);
        }
        this.listener = listener;
        taskQueue = TaskExecutor.create("acceptor-" + tag);
        this.token = new Object();
        TaskExecutor queue = taskQueue;
        // The token is passed by value, so the task keeps the run it was started with even after
        // the field changes.
        queue.post(TaskFactory.methodTask(setupServerSocketTask, this, this.token));
        setState(2);
    }

    protected abstract Object openServerSocket() throws IOException;

    protected abstract PacketConnection acceptClient(Object serverSocket) throws IOException;

    protected abstract void closeSocket(Object cb);

    protected void setState(int state) {
        // Repeated values are dropped, so the listener only hears actual transitions.
        if (this.state != state) {
            if (Logger2.isLoggable(tag, Log.DEBUG)) {
                Logger2.debugFormat(tag, "%s~ setState: %s -> %s",
                        label, ChannelState.stateName(this.state), ChannelState.stateName(state));
            }
            this.state = state;
            ChannelAcceptor.ChannelAcceptorListener cb = this.listener;
            if (cb != null) {
                cb.onAcceptorEvent(this, state, null);
            }
        }
    }
}
