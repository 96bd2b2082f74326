/*
 * Runs a blocking ServerSocket accept loop on its own task thread and reports results back on the
 * executor that constructed the object. start posts the setup call to a newly created task loop;
 * runServerSocket binds, posts the bind outcome back, then accepts connections and posts each one
 * back. Both result handlers on the owner loop compare a token object that teardown clears, so
 * late results from an old run are closed instead of delivered. Failed binds are retried after 10
 * seconds. start and teardown must be called on the constructing loop, where listener callbacks
 * also run.
 */
package app.screen.net;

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

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import app.core.IoUtils;
import app.core.Logger2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketAccepter {

	/**
	 * States are 1 stopped, 2 starting (including waiting for a bind retry) and 3 listening; any
	 * other value prints with its raw number.
	 */
	public static String stateName(int state) {
		switch (state) {
			case 1:
				return "stop";
			case 2:
				return "starting";
			case 3:
				return "started";
			default:
				return "unknow-" + state;
		}
	}

	public static interface AccepterListener {
		/**
		 * 运行状态变化
		 */
		public void onStateChanged(int state);

		/**
		 * 接收到一个新的来自客户端的连接
		 */
		public void onSocketAccepted(Socket socket, String address, int port);

	}


	/** 启动ServerSocket */
	private static final AsyncCallback setupServerSocketCall = new AsyncCallback(SocketAccepter.class, "setupServerSocket") {
		// arg1 is the run token and arg2 the port, matching the order given to bind2.
		@Override
		public Object invoke(Object target, EventArgs args) {
			SocketAccepter self = (SocketAccepter) target;
			ErrorArgs e = (ErrorArgs) args;
			return self.runServerSocket(e.arg1, EventUtils.toInt((Integer) e.arg2));
		}
	};
	/** ServerSocket 启动完毕 */
	private static final EventHandler didSetupServerSocketCall = new EventHandler(SocketAccepter.class, "didSetupServerSocket") {
		@Override
		public Object invoke(Object target, EventArgs args) {
			SocketAccepter self = (SocketAccepter) target;
			EventArgs2 e = (EventArgs2) args;
			// Arguments arrive as token, socket or null, port, and error or null, in the order
			// posted by runServerSocket.
			return self.handleSetupResult(e.arg1, (ServerSocket) e.arg2, EventUtils.toInt((Integer) e.arg3), (IOException) e.arg4);
		}
	};
	/** 接受到一个新连接 */
	private static final EventHandler didGotNewSocketCall = new EventHandler(SocketAccepter.class, "didGotNewSocket") {
		@Override
		public Object invoke(Object target, EventArgs args) {
			SocketAccepter self = (SocketAccepter) target;
			EventArgs2 e = (EventArgs2) args;
			return self.handleNewSocket(e.arg1, (Socket)e.arg2, (String)e.arg3, EventUtils.toInt((Integer) e.arg4));
		}
	};

	private final String name;
	private final String tag;

	private int state = 1;
	private Task pendingRetry;

	private int port;

	private ServerSocket serverSocket;

	private AccepterListener listener;
	/**
	 * Volatile because the accept thread reads it to decide whether to keep looping while the
	 * owner loop replaces or clears it.
	 */
	private volatile Object token;

	/**
	 * Executor current at construction; public calls must come from it, and results are posted
	 * back to it.
	 */
	private final TaskExecutor loop;
	/**
	 * Created on each start and quit on teardown; runs the blocking bind and accept work.
	 */
	private TaskExecutor taskLoop;

	public SocketAccepter(String tag, String name) {
		port = -1;
		// A null or empty name gives "accepter"; "cam" gives "cam-accepter".
		this.name = name == null || TextUtils.isEmpty(name) ? "accepter" : name + "-accepter";
		this.tag = tag;
		loop = TaskExecutor.current();
	}

	private void assertOnLoop() {
		if(TaskExecutor.current() != loop) {
			throw new IllegalAccessError("Can't access this method on wrong loop, should on " + loop + ", current is:" + TaskExecutor.current());
		}
	}

	/**
	 * 启动监听服务
	 */
	public void start(int port, AccepterListener listener) {
		assertOnLoop();

		// Only a stopped accepter can start; a second start while starting or listening is logged
		// and ignored, keeping the first port.
		if (state != 1) {
			Logger2.errorFormat(tag, "%-15s~ setup already setup on port[%d]", name, this.port);
			return;
		}

		if (Logger2.isLoggable(tag, Log.DEBUG)) {
			Logger2.debugFormat(tag, "%-15s~ setup, port:%d", name, port);
		}

		this.listener = listener;

		this.port = port;

		taskLoop = TaskExecutor.create(name);
		// A fresh token for each start marks which run later results belong to.
		token = new Object();
		Task task = TaskFactory.bind2(setupServerSocketCall, this, token, port).toTask();
		taskLoop.post(task);

		setState(2);
	}

	/**
	 * 停止监听服务
	 */
	public void teardown() {
		assertOnLoop();

		if (state == 1) { return; }

		if (Logger2.isLoggable(tag, Log.DEBUG)) {
			Logger2.debugFormat(tag, "%-15s~ teardown", name);
		}

		// Clearing the token first makes the accept loop and any queued results from this run see
		// a mismatch and discard themselves.
		this.token = null;
		this.port = -1;

		if (pendingRetry != null) {
			pendingRetry.cancel();
			pendingRetry = null;
		}
		taskLoop.quit();
		taskLoop = null;

		// Closing the server socket makes a blocked accept throw, so the loop can re-check the
		// cleared token.
		IoUtils.closeServerSocket(serverSocket);
		serverSocket = null;

		setState(1);
	}

	private void setState(int s) {
		// Repeated state values are not reported, so listeners see only actual transitions.
		if (state == s) { return; }

		if (Logger2.isLoggable(tag, Log.DEBUG)) {
			Logger2.debugFormat(tag, "%-15s~ setState: %s -> %s", name, stateName(state), stateName(s));
		}


		state = s;
		if (listener != null) {
			listener.onStateChanged(s);
		}
	}

	private Void runServerSocket(Object token, int port) {
		// A start or retry that has been superseded does nothing.
		if (token != this.token) { return null; }

		ServerSocket ss;
		try {
			ss = new ServerSocket(port);
		} catch (IOException e) {
			loop.post(TaskFactory.bind4(didSetupServerSocketCall, this, token, null, port, e).toTask());
			return null;
		}

		loop.post(TaskFactory.bind4(didSetupServerSocketCall, this, token, ss, port, null).toTask());

		// Loops while this run's token is current; accept errors are only logged, and the loop
		// continues.
		while (token == this.token) {
			Socket s;
			try {
				s = ss.accept();
				InetSocketAddress address = (InetSocketAddress) s.getRemoteSocketAddress();
				String host = address.getAddress().getHostAddress();
				int rp = address.getPort();
				if (Logger2.isLoggable(tag, Log.DEBUG)) {
					Logger2.debugFormat(tag, "%-15s~ new client socket: %s:%d", name, host, rp);
				}
				loop.post(TaskFactory.bind4(didGotNewSocketCall, this, token, s, host, rp).toTask());
			} catch (IOException e) {
				if (Logger2.isLoggable(tag, Log.DEBUG)) {
					Logger2.debugFormat(tag, "%-15s~ accept client socket error - %s", name, e);
				}
			}
		}

		return null;
	}

	private Void handleSetupResult(Object token, ServerSocket ss, int port, IOException e) {
		// A result from an old run has its socket closed here, since nothing else will hold it.
		if (token != this.token) {
			IoUtils.closeServerSocket(ss);
			return null;
		}

		// The retry that led here, if any, has now run, so there is nothing left to cancel.
		pendingRetry = null;

		boolean retry = false;
		if (e != null) {
			retry = true;
			if (Logger2.isLoggable(tag, Log.DEBUG)) {
				Logger2.debugFormat(tag, "%-15s~ setup server socket on port[%d] error, retry after %dms : %s",
						name, port, 10000 , e);
			}
		}

		if (!retry) {
			serverSocket = ss;
			if (Logger2.isLoggable(tag, Log.DEBUG)) {
				Logger2.debugFormat(tag, "%-15s~ server socket setup on port:%d", name, port);
			}
			setState(3);
		} else {
			setState(2);
			// Reposts the bind on the task loop after 10000 ms using the current port; teardown
			// cancels it through pendingRetry.
			pendingRetry = TaskFactory.bind2(setupServerSocketCall, this, token, this.port).toTask();
			taskLoop.postDelayed((ScheduledTask) pendingRetry, 10000L);
		}
		return null;
	}

	private Void handleNewSocket(Object token, Socket s, String host, int port) {
		// A connection arriving after teardown or a restart is closed rather than handed to the
		// listener.
		if (token != this.token) {
			IoUtils.closeSocket(s);
			return null;
		}

		if (listener != null) {
			// The accepted socket, its host string and its remote port go to the listener as they
			// are.
			listener.onSocketAccepted(s, host, port);
		}
		return null;
	}
}
