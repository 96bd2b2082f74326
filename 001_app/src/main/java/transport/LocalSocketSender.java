/*
 * Sends byte buffers as datagrams to a named Android local socket server. open creates the socket,
 * listens for the server's ready broadcast and posts a connect attempt to the app task runner.
 * Each ready broadcast retries the connect while still unconnected. send writes only once
 * connected and silently drops data before that, and close releases the socket and unregisters the
 * receiver.
 */
package transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import ashy.earl.common.task.Task;

import app.core.IoUtils;

import com.dorsazo.player.base.app.AppContext;

import java.io.IOException;

public class LocalSocketSender implements Sender
{
	private LocalSocket socket;
	/**
	 * Volatile because the connect task sets it on the task runner while other callers read it.
	 */
	private volatile boolean connected;

	public final String serverName;
	private final String readyAction;
	private BroadcastReceiver readyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			connectSocket();
		}
	};

	private void connectSocket()
	{
		AppContext.getTaskRunner().post(new Task() {
			@Override
			public void run()
			{
				Log.e("ddd", "Got here: mSocket:" + socket +
					", mConnected:" + connected);
				// The check runs on the task runner, so if close happened after posting, socket is
				// null and the task does nothing. A failed connect is only printed; the next ready
				// broadcast tries again.
				if (socket != null && !connected) {
					try {
						socket.connect(new LocalSocketAddress(serverName));
						connected = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void close()
	{
		// Repeated close calls return here, so the receiver is never unregistered twice.
		if (null == socket) return;
		IoUtils.closeQuietly(socket);
		socket = null;
		connected = false;
		AppContext.getContext().unregisterReceiver(readyReceiver);
	}

	@Override
	public void send(byte[] bytes, int len) throws IOException
	{
		if (null != socket && connected)
			socket.getOutputStream().write(bytes, 0, len);
	}

	@Override
	public void open()
	{
		// A second open while a socket exists does nothing, so the receiver is registered once per
		// open/close pair.
		if (null != socket) return;
		socket = new LocalSocket(LocalSocket.SOCKET_DGRAM);
		AppContext.getContext().registerReceiver(readyReceiver, new IntentFilter(readyAction));
		connectSocket();
	}

	public LocalSocketSender(String name)
	{
		serverName = name;
		// Example: name "player" gives the ready action "sample.dev.server_ready.player".
		readyAction = "sample.dev.server_ready." + name;
	}
}
