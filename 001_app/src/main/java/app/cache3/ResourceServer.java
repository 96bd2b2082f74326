/*
 * Serves cached files to peers over sockets, one request per connection. An accepted socket goes
 * to the sender executor, where readRequest parses a RequestHeader, rewrites its url with the
 * current screen id and asks CacheHelper to look the entry up. The lookup result comes back
 * through onNewRequest, which queues prepareResponse on the sender executor. prepareResponse picks
 * a 404, 304, 206 or 200 reply, and writeResponse sends the header and any file bytes. A closing
 * task on the work executor then drops and closes the socket. A token object created by start and
 * cleared by stop lets each stage discard sockets from an earlier run.
 */
package app.cache3;

import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.download.TaskFactory;

import android.text.TextUtils;
import android.util.Log;

import app.cache3.HeaderIo.RequestHeader;
import app.cache3.HeaderIo.ResponseHeader;
import app.core.IoUtils;
import app.core.Logger2;
import app.core.StringUtils;
import app.monitor.CommonUtils;
import app.screen.net.CommandRegistry;
import com.dorsazo.player.base.app.AppContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ashy.earl.common.task.TaskExecutor;

public class ResourceServer {

	/**
	 * Makes repeated start or stop calls no-ops; both methods call StringUtils.assertMainThread
	 * first.
	 */
	private boolean running;
	/**
	 * Volatile because start and stop write it while executor threads compare it; stages capture
	 * the value when work is queued and compare it again later.
	 */
	private volatile Object token;
	/**
	 * Holds sockets whose lookup has finished and whose response is queued or being written. The
	 * list is also the lock that orders onNewRequest against closeAllPending.
	 */
	private List pendingSockets = new ArrayList();
	// 1: stoped, 2: starting, 3: started
	private int state = 1;
	/**
	 * New sockets go straight to submitRead, and state 3 reported by the accepter is what moves
	 * this server from starting to started.
	 */
	private SocketAccepter.AccepterListener listener = new SocketAccepter.AccepterListener() {
		@Override
		public void onNewSocket(Socket socket, String tag, int initial) {
			submitRead(socket);
		}

		@Override
		public void onStateChanged(int state) {
			if (state == 3) {
				markStarted();
			}
		}
	};
	/**
	 * Read from the system property cache3.file.port, falling back to 23350 when it is unset.
	 */
	private static final int PORT = Integer.getInteger("cache3.file.port", 23350);
	private SocketAccepter server = new SocketAccepter(
			"master",
			"ResourceServer",
			MasterManager.class
	);

	/**
	 * Each static operation object unpacks its event arguments into the parameters of one instance
	 * method, so queued tasks can call back into this server.
	 */
	private static final AsyncCallback readRequestOp = new AsyncCallback(ResourceServer.class, "readRequest") {
		@Override
		public Object invoke(Object o, EventArgs e) {
			ErrorArgs args = (ErrorArgs) e;
			((ResourceServer) o).readRequest(args.first, (Socket) args.second);
			return null;
		}
	};

	private static final AsyncCallback didGetNewRequestOp = new AsyncCallback(ResourceServer.class, "didGotNewRequest") {
		@Override
		public Object invoke(Object o, EventArgs e) {
			ErrorArgs args = (ErrorArgs) e;
			((ResourceServer) o).onNewRequest((CacheEntry) args.first, args.second);
			return null;
		}
	};

	private static final ReceiveEvent sendResponseOp = new ReceiveEvent(ResourceServer.class, "sendResponse") {
		@Override
		public Object invoke(Object o, EventArgs e) {
			ReceiveEventArgs args = (ReceiveEventArgs) e;
			((ResourceServer) o).prepareResponse((RequestHeader) args.first, (CacheEntry) args.second, (Socket) args.third);
			return null;
		}
	};

	private static final AsyncMethod didSendResponseOp = new AsyncMethod(ResourceServer.class, "didSendResponse") {
		@Override
		public Object invoke(Object o, EventArgs e) {
			DataEventArgs args = (DataEventArgs) e;
			((ResourceServer) o).closeSocket((Socket) args.first);
			return null;
		}
	};

	private void markStarted() {
		setState(3);
	}

	private void onNewRequest(CacheEntry record, Object userData) {
		// The token check and the add happen under the same lock that closeAllPending uses, and
		// stop clears the token before calling closeAllPending. A socket is therefore either added
		// in time to be closed there, or sees the mismatch here and is closed directly.
		PendingRequest pending = (PendingRequest) userData;
		synchronized (pendingSockets) {
			if (pending.token != token) {
				CommandRegistry.unregister(pending.socket);
				IoUtils.closeSocketQuietly(pending.socket);
				return;
			}
			pendingSockets.add(pending.socket);
		}
		// Response writing moves back to the four-thread sender executor instead of running on the
		// thread that called onNewRequest.
		this.senderExecutor.submit(TaskFactory.createSendResponse(sendResponseOp, this, pending.request, record, pending.socket).toRunnable());
	}

	/**
	 * Runs on the work executor after every writeResponse call, whether or not writing succeeded.
	 */
	private void closeSocket(Socket socket) {
		synchronized (pendingSockets) {
			pendingSockets.remove(socket);
		}
		CommandRegistry.unregister(socket);
		IoUtils.closeSocketQuietly(socket);
	}

	private void submitRead(Socket socket) {
		// The token is captured when the read is queued, so readRequest can tell whether stop or a
		// restart happened while the task waited.
		this.senderExecutor.submit(TaskFactory.createReadRequest(readRequestOp, this, this.token, socket).toRunnable());
	}

	private void readRequest(Object runToken, Socket socket) {
		if (runToken != this.token) {
			CommandRegistry.unregister(socket);
			IoUtils.closeSocketQuietly(socket);
			return;
		}
		// Registration happens only after the token check, and every later exit path unregisters
		// before closing.
		CommandRegistry.register(socket, MasterManager.class, 0);
		RequestHeader reqeust = new RequestHeader();
		try {
			HeaderIo.readHeader(socket.getInputStream(), reqeust);
		} catch (IOException e) {
			if (Logger2.isLoggable("master", Log.WARN)) {
				Logger2.warnFull("master", e, "%s~ readRequest - %s", "ResourceServer", reqeust);
			}
			CommandRegistry.unregister(socket);
			IoUtils.closeSocketQuietly(socket);
			return;
		}

		if (Logger2.isLoggable("master", Log.DEBUG)) {
			Logger2.debugFormat("master", "%s~ new request - %s", "ResourceServer", reqeust);
		}
		long screenId = MasterManager.getInstance().getScreenId();
		// The rewritten url replaces the one the client sent, so the lookup and the later steps
		// all use it.
		reqeust.url = CommonUtils.replaceScreenId(reqeust.url, screenId);
		PendingRequest record = new PendingRequest();
		record.request = reqeust;
		// The token travels with the request so onNewRequest can repeat the staleness check after
		// the asynchronous lookup.
		record.token = runToken;
		record.socket = socket;
		CacheHelper.getInstance().query(reqeust.url, reqeust.uris, record, TaskFactory.createDidGotNewRequest(didGetNewRequestOp, this), this.workExecutor);
	}

	private void closeAllPending() {
		// Only sockets already in the list are closed here; sockets still being read or looked up
		// are caught later by the token checks.
		synchronized (this.pendingSockets) {
			Iterator it = this.pendingSockets.iterator();
			while (it.hasNext()) {
				Socket socket = (Socket) it.next();
				CommandRegistry.unregister(socket);
				IoUtils.closeSocketQuietly(socket);
			}
			this.pendingSockets.clear();
		}
	}

	private void prepareResponse(RequestHeader reqeust, CacheEntry record, Socket socket) {
		ResponseHeader response = new ResponseHeader();
		// A null entry means the lookup found nothing, so the reply is a header only, with
		// entrySize 0.
		if (record == null) {
			//请求的资源在master上不存在，责回404
			response.entrySize = 0;
			response.stateCode = HttpURLConnection.HTTP_NOT_FOUND;
			this.writeResponse(response, socket, null);
			return;
		}

		//resource exist
		response.encoding = record.extra;
		response.mime = record.group;
		response.dataHash = record.md5;
		String owner = record.owner;
		// owner holds a validator prefixed with "etag-" or "last-". substring(5) strips that
		// five-character prefix, copies the rest into the response and compares it with the
		// client's value. For owner "etag-abc" and a request etag "abc", available is true; an
		// empty or unprefixed owner is never available.
		boolean available = TextUtils.isEmpty(owner) ? false :
				owner.startsWith("etag-") ? TextUtils.equals(response.etag = owner.substring(5), reqeust.etag) :
						owner.startsWith("last-") ? TextUtils.equals(response.modifyTime = owner.substring(5), reqeust.modifyTime) :
								false;
		// Matching size plus a matching validator gives a body-less reply, and entrySize stays at
		// its default of 0.
		if (reqeust.oldFileSize == record.fileSize && available) {
			//资源没有变化
			response.stateCode = HttpURLConnection.HTTP_NOT_MODIFIED;
			response.startOffset = 0;
			this.writeResponse(response, socket, null);
		} else if (reqeust.resumeLoad && reqeust.oldFileSize >= 0 && reqeust.oldFileSize <= record.fileSize && available) {
			//资源可以续传
			response.stateCode = HttpURLConnection.HTTP_PARTIAL;
			// With oldFileSize 400 and a 1000-byte file, the reply starts at offset 400 and
			// carries 600 bytes. An equal size with a matching validator has already taken the
			// first branch.
			response.startOffset = reqeust.oldFileSize;
			response.entrySize = record.fileSize - reqeust.oldFileSize;
			this.writeResponse(response, socket, record.filePath);
		} else {
			//资源同意传输
			response.stateCode = HttpURLConnection.HTTP_OK;
			// Every other case sends the whole file from offset 0: a changed validator, no resume
			// flag, or an old size that is negative or larger than the file.
			response.startOffset = 0;
			response.entrySize = record.fileSize;
			this.writeResponse(response, socket, record.filePath);
		}
	}

	private void writeResponse(ResponseHeader response, Socket socket, String filePath) {
		if (Logger2.isLoggable("master", Log.DEBUG)) {
			Logger2.debugFormat("master", "%s~ sendResponse - %s", "ResourceServer", response);
		}
		// The header always goes out first; file bytes follow only when a path is given, copied
		// from startOffset to the end of the file in 8192-byte reads.
		RandomAccessFile file = null;
		try {
			OutputStream os = socket.getOutputStream();
			HeaderIo.writeHeader(os, response);
			if (!TextUtils.isEmpty(filePath)) {
				file = new RandomAccessFile(filePath, "r");
				// The copied bytes equal entrySize only if the file on disk still holds
				// record.fileSize bytes.
				file.seek(response.startOffset);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = file.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
			}
		} catch (IOException e) {
			// A write failure is only printed; the finally block still closes the file and queues
			// the socket close.
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(file);
			// Posting the close here means closeSocket runs after every response attempt, whether
			// the header, the file copy or neither succeeded.
			this.workExecutor.submit(TaskFactory.createDidSendResponse(didSendResponseOp, this, socket).toRunnable());
		}
	}

	/**
	 * Unknown values come out as "unknow-" followed by the number.
	 */
	public static String stateName(int state) {
		switch (state) {
			case 1:
				return "stoped";
			case 2:
				return "starting";
			case 3:
				return "started";
		}
		return "unknow-" + state;
	}

	private TaskExecutor senderExecutor;
	/**
	 * workExecutor is obtained once per instance and survives stop, while senderExecutor is
	 * created on each start.
	 */
	private TaskExecutor workExecutor = AppContext.getLoop(1);

	private void setState(int state) {
		// Setting the same state again is ignored, so only real transitions are logged.
		if (this.state == state) {
			return;
		}
		if (Logger2.isLoggable("master", Log.DEBUG)) {
			Logger2.debugFormat("master", "%s~ state changed: %s -> %s", "ResourceServer", stateName(this.state), stateName(state));
		}
		this.state = state;
	}

	public void start() {
		StringUtils.assertMainThread();
		if (this.running) {
			return;
		}
		if (Logger2.isLoggable("master", Log.DEBUG)) {
			Logger2.debugFormat("master", "%s~ setup, port:%d", "ResourceServer", PORT);
		}
		this.running = true;
		// A fresh token makes any tasks still queued from an earlier run close their sockets.
		this.token = new Object();
		this.senderExecutor = TaskExecutor.create("resource-sender", 4);
		this.server.start(PORT, this.listener);
		// The server stays in state 2 until the accepter reports state 3 through the listener.
		this.setState(2);
	}

	public void stop() {
		StringUtils.assertMainThread();
		if (!this.running) {
			return;
		}
		this.running = false;
		// Order matters: the accepter is torn down so no new sockets arrive, then the token is
		// cleared so queued reads and lookups close their own sockets, then sockets already
		// pending are closed.
		this.server.teardown();
		this.token = null;
		this.closeAllPending();
		// The executor is shut down and dropped; the next start creates a new one.
		this.senderExecutor.shutdown();
		this.senderExecutor = null;
		this.setState(1);
	}

	/**
	 * Carries a parsed request through the asynchronous lookup, together with the socket to answer
	 * and the token it was read under.
	 */
	private static class PendingRequest {
		public Object token;
		public RequestHeader request;
		public Socket socket;
	}
}
