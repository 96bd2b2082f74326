/*
 * Runs a framed message protocol over a blocking stream connection, as either a client that opens
 * the connection or a server that wraps one it is handed. Three threads share each instance. A
 * receiver executor connects and then reads frames in a blocking loop. A dedicated send thread
 * drains an unbounded queue and writes frames. The main looper owns state changes, timers and
 * listener callbacks, with results passed between threads as posted tasks. Payloads over 4096
 * bytes travel as one split head plus body frames and are reassembled on receipt. Keep-alive
 * frames from the client, answered by the server, detect a dead link; subclasses supply the actual
 * streams.
 */
package app.connection;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.DelayedTask;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.channel3.ChannelEndpoint;
import app.channel3.ChannelState;

import ashy.earl.common.task.TaskExecutor;
import ashy.earl.common.task.Task;

import app.core.IoUtils;
import app.core.Logger2;
import app.core.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/*
包头固定为17个字节:
  位置0  - byte,	数据类型	1:connect; 2:keepAlive; 3:keepAliveAck; 4:custom; 5:split; 6:error;
  位置1  - int,	    arg1
  位置5  - int,	    arg2
  位置9  - int,	    数据长度: 0:表示没有数据部分; >0:包头后面跟相应长度的数据, 不能大于4096
  位置13 - int,     magic: 数据类型 ^ 0x4541524c

split包 (type = 5):
  arg1 = split id
  arg2 = 1 表示 head ; == 2 表示 body
  数据长度 > 4096 的包被拆成 head + 多个 body 发送
 */
public abstract class PacketConnection implements ChannelEndpoint {

	/**
	 * Log tag and prefix of the send thread's name; name holds the host and appears in log lines
	 * and thread names.
	 */
	protected final String tag;
	protected final String name;

	/**
	 * True when the constructor was given an existing connection object; that side waits for the
	 * peer's connect frame and answers keep-alives.
	 */
	public final boolean isServer;

    /**
     * Starts at 1, becomes 3 once connected and 4 after the first keep-alive exchange, and returns
     * to 1 on close or a server-side error.
     */
    private int state;


    /**
     * notifies the connection's state changed.
     * @param state new state
     */
    protected void setState(int state, String reason) {

        // Repeated values are ignored, so the listener hears only real transitions.
        if (this.state == state) { return; }

        if (Logger2.isLoggable(tag, Log.DEBUG)) {
            Logger2.debugFormat(tag, "%s~ state changed: %s -> %s", name,
            		ChannelState.describe(this.state), ChannelState.describe(state));
        }

		// Stored before notifying, so a listener that calls getState sees the new value.
		this.state = state;
        if( listener!=null) {
			listener.onStateChanged(this, state, reason);
		}
    }

    // -- statics

	//describe functions
	public static String describeReason(int reason) {
		// The reasons are the codes posted to onError: 1 for a connect or send I/O failure, 2 for
		// a keep-alive timeout, 3 when the read side fails, 4 from close(), and 5 for protocol
		// violations or a missing connect frame.
		switch (reason) {
			case 1: return "connection";
			case 2: return "keep-alive";
			case 3: return "peer-disconnect";
			case 4: return "self-disconnect";
			case 5: return "protocol";
			default:
					return "unknow-"+reason;
		}
	}

	public static String describeErrorCode(int errorCode) {
		switch (errorCode) {
			case 1: return "protocol";
			default: return "unknow-"+errorCode;
		}
	}

	public static String describeFlags(int flags) {
		StringBuilder sb = new StringBuilder();
		if((flags & 1) != 0) {
			sb.append("close-wire, ");
		}
		// Only bit 0x1 is known; flags 1 gives "close-wire, ", trimmed here to "close-wire", while
		// flags 0 gives an empty string.
		int len = sb.length();
		if(len!=0) {
			// 去掉末尾的 ", "
			sb.delete(len - 2, len);
		}
		return sb.toString();
	}

	/**
	 * Returns null only for frame types not listed, which logPacket reports as a null packet; a
	 * null packet gives the text "null".
	 */
	private static String describePacket(Packet packet, Object attachment) {
		if (packet==null) {
			return "null";
		}
		switch (packet.type) {
			case 6: {
				return "error{flag:" + describeFlags(packet.arg1) + ", code:" + describeErrorCode(packet.arg2)
						+ ", detail:" + (packet.buffer != null ? new String(packet.buffer):null) + "}";
			}
			case 1: {
				return "connect{version:" + packet.arg1 + ", maxPacketSize:" + packet.arg2 + "}";
			}
			case 2: {
				return "keepAlive";
			}
			case 3: {
				return "keepAliveAck";
			}
			case 5: {
				if (packet.arg2 == 2) {
					return "splitMsg{id:" + packet.arg1 + ", type:body}";
				}
				else if (packet.arg2 == 1) {
					Packet sp = (Packet)attachment; // head
					// The attachment is the inner packet; for a 10000-byte payload, 10017 % 4096 =
					// 1825, so count is 10000/4096+1 = 3 and lastSize is 1825.
					int largeSize = sp.length + 17;
					int mod = largeSize % 4096;
					int count;
					int lastCount;
					if (mod == 0) {
						count = sp.length / 4096;
						lastCount = 4096;
					}
					else {
						count = sp.length / 4096 + 1;
						lastCount = mod;
					}
					return "splitMsg{id:" + packet.arg1 + ", type:head"
							+ ", packet:" + sp.arg1
							+ ", size:" + sp.length
							+ ", count:" + count
							+ ", lastSize:" + lastCount + "}";
				}
				else {
					return "splitMsg{id:" + packet.arg1 + ", type:unknow-" + packet.arg2 + "}";
				}

			}
			case 4: {
				// Custom frames are shown through their attachment's own string form.
				return String.valueOf(attachment);
			}

			default: return null;
		}
    }


	/**
	 * Reused by every readPacket call; only the receive thread reads frames, so the buffer needs
	 * no locking.
	 */
	private byte[] headerBuffer = new byte[17];


	/**
	 * Reads one frame; plain frames come back with raw bytes in a pooled buffer, while a split
	 * body that completes its message returns the reassembled inner packet, already decoded.
	 */
	private Packet readPacket(InputStream inStream) throws IOException {

		ByteIo.readFully(inStream, headerBuffer);

		int magic = ByteIo.readInt(headerBuffer, 13); // magic 自校验
		// Frame type 4 must carry magic 0x45415248, the constant with its low byte XORed by 4.
		int vcode = (0x4541524c ^ headerBuffer[0]);
		if(magic != vcode) {
			throw  new ProtocolException("Packet magic error!" + magic +" vs " + vcode, null);
		}

		Packet packet = Packet.createWithArgs(headerBuffer[0], ByteIo.readInt(headerBuffer, 1), ByteIo.readInt(headerBuffer, 5));
		packet.length = ByteIo.readInt(headerBuffer, 9);
		// Checked before any data buffer is allocated, so a peer cannot force a large allocation
		// in one frame.
		if(packet.length > 4096) {
			throw  new ProtocolException("packet data size too big:" + packet.length +" vs 4096", packet);
		}

		if(packet.type == 5) { // split
			if(packet.arg2 == 1) { // head
				if(packet.length != 4096) {
					throw new ProtocolException("Split packet length not 4096", packet);
				}

				// The head's 4096 data bytes begin with the inner packet's own 17-byte header,
				// which gives the real type, args and total payload size.
				ByteIo.readFully(inStream, headerBuffer);
				int magic2 = ByteIo.readInt(headerBuffer, 13); // magic 自校验
				int val2 = (0x4541524c ^ headerBuffer[0]);
				if(magic2 != val2) {
					throw  new ProtocolException("Packet magic error2:" + magic2 +" vs " + val2, packet);
				}

				Packet p = Packet.createWithArgs(headerBuffer[0], ByteIo.readInt(headerBuffer, 1), ByteIo.readInt(headerBuffer, 5));
				int totalSize = ByteIo.readInt(headerBuffer, 9);
				// The head alone carries 4079 payload bytes, so a smaller total is rejected.
				if (totalSize < 4079) {
					throw new ProtocolException("Split packet size invalid:" + totalSize, packet);
				}
				// packet data, grows as body packets arrive
				p.buffer = new byte[4079];
				// head 的数据部分还包含内部包的17字节包头, 所以数据只有 4096 - 17 个字节
				ByteIo.readFullyCount(inStream, p.buffer, 4079);

				if (Logger2.isLoggable(tag, Log.DEBUG)) {
                    logPacket(this, "receive s-packet", p, packet);
                }
				// length is the fill position that later body frames append at.
				p.offset = 0;
				p.length = 4079;
				// Keyed by split id; a second head with the same id replaces the unfinished one.
				splitPackets.put(packet.arg1, p);
				splitSizes.put(packet.arg1, totalSize);

			}
			else if (packet.arg2 == 2) { // body

				Packet headPacket = splitPackets.get(packet.arg1);
				if (headPacket != null) {
					int totalSize = splitSizes.get(packet.arg1);
					// A body may not push the filled length past the size announced by the head.
					if (packet.length >= 0 && totalSize - headPacket.length >= packet.length) {
						int newLength = headPacket.length + packet.length;
						if (headPacket.buffer.length < newLength) {
							// Growth example: total 10000 with 4079 filled and a 4096-byte body
							// gives min(10000, max(8175, 8158)) = 8175; a final 1825-byte body
							// then grows it to exactly 10000.
							int newCapacity = (int) Math.min((long) totalSize,
									Math.max((long) newLength, 2L * headPacket.buffer.length));
							headPacket.buffer = Arrays.copyOf(headPacket.buffer, newCapacity);
						}
						byte[] headBuffer = headPacket.buffer;
						ByteIo.readFullyOrEof(inStream, headBuffer, headPacket.length, packet.length);
						headPacket.length += packet.length;
						if (Logger2.isLoggable(tag, Log.DEBUG)) {
                            logPacket(this, "receive s-packet", packet, headPacket);
                        }
						// Complete: the entry is dropped so the id can be reused, and the payload
						// is decoded here on the receive thread.
						if (headPacket.length == totalSize) {
							splitPackets.remove(packet.arg1);
							splitSizes.delete(packet.arg1);
							headPacket.attachment = codec.decode(headPacket.arg1, headBuffer, headPacket.length);
							return headPacket;
						}
						// Not complete yet; the type-5 fragment is returned and handleInbound
						// ignores it.
						return packet;
					}
					else {
						throw new ProtocolException("Split packet["+packet.arg1+"] out of bound", packet);
					}
				}
				else {
					throw new ProtocolException("Split packet["+packet.arg1+"] not exist", packet);
				}
			}
			// The head frame itself is returned and likewise ignored downstream.
			return packet;
		}

		if( packet.length > 0) {
			packet.buffer = Packet.pollBuffer();
			packet.offset = 0;
			ByteIo.readFullyCount(inStream, packet.buffer, packet.length);
		}

		return packet;
	}


	public int getState() {
		return state;
	}

	// --- events.

	private ChannelEndpointListener listener;
	protected final TaskExecutor mainHandler;
	/**
	 * Holds Packet objects and the poison sentinel; the send thread is the only consumer.
	 */
	private final LinkedBlockingQueue sendQueue = new LinkedBlockingQueue<Packet>();
	/**
	 * Connection handle from the constructor (server) or openConnection (client); cleanup sets it
	 * to null.
	 */
	protected Object channel;
	/**
	 * Single-threaded executor created in setListener; doConnect and receiveLoop block on it for
	 * the life of the connection.
	 */
	private TaskExecutor receiverQueue;

	//internal
	private volatile boolean started;

	/**
	 * Guarded by the instance lock in nextSplitId.
	 */
	private int splitCounter;
	/**
	 * Unfinished split messages by id, with their announced totals in splitSizes; only the receive
	 * thread touches them.
	 */
	private SparseArray<Packet> splitPackets = new SparseArray<>();
	private SparseIntArray splitSizes = new SparseIntArray();

	/**
	 * Server-side deadline for the peer's connect frame.
	 */
	private Task connectTimer;
	/**
	 * Shared by the keep-alive timeout and, on the client, the task that sends the next
	 * keep-alive, so cancelling it stops whichever is pending.
	 */
	private Task keepAliveTimer;

	//config
	private final Codec codec;
	private long keepAliveInterval = 5000;//ms
	/**
	 * Derived once at construction, 10000 ms.
	 */
	private long keepAliveTimeout = keepAliveInterval * 2;

	/**
	 * A non-null tcpConnection makes this the server side; nothing starts until setListener is
	 * called.
	 */
	public PacketConnection(String tag, String host, Codec codec, Object tcpConnection) {
		mainHandler = TaskExecutor.forLooper(Looper.getMainLooper());
		this.isServer = tcpConnection != null;
		this.codec = codec;
		this.name = host;
		this.tag = tag;
    	this.channel = tcpConnection;
		this.state = 1;
	}

	/**
	 * Runs on the receiver executor; openConnection may block, and success posts didConnected to
	 * the main thread and then reads on this same thread.
	 */
	protected void doConnect() {
		if (!started) {
			return;
		}

		Object h = null;
		try {
			h = openConnection();

			//连接成功, 切换到main线程同步任务
			mainHandler.post(TaskFactory.createWithArg(didConnectedMessage, this, h));
		} catch (IOException e) {
			mainHandler.post(TaskFactory.createWithCode(errorMessage, this, 1, "connect/"+e.getMessage()));
			return;
		}
		receiveLoop(h); //阻塞式接收, 直到出错
	}

	/** 在mainQueue中执行 **/
	private void onConnected(Object h) {
		// close() may have run while openConnection blocked, so the fresh handle is closed and
		// discarded.
		if (!started) {
			closeStream(h);
			return;
		}
		if (Logger2.isLoggable(tag, Log.DEBUG)) {
			Logger2.debugFormat(tag, "%s connect succeed!", name);
		}
		this.channel = h;
		// The send thread starts only now, so the connect frame queued earlier by startClient is
		// written first.
		startSendThread(h);
		setState(3, "connect");
		sendKeepAlive();
	}

	/**
	 * Runs on the main thread with packets posted by handleInbound.
	 */
	private void dispatchReceived(Packet packet) {

		if (!started) {
			packet.recycle();

			return;
		}

		// Server side: the peer's connect frame cancels the 3000 ms connect deadline.
		if (packet.type == 1) { // connect
			if (connectTimer != null) {
				connectTimer.cancel();
				connectTimer = null;
			}
		}
		else if (packet.type == 3) { // keepAliveAck
			if(isServer) {
				return;
			}

			if(keepAliveTimer!=null) {
				keepAliveTimer.cancel();
				keepAliveTimer = null;
			}

			if(state == 3) {
				setState(4, "ready");
			}
			// Client: an ack cancels the timeout, and the next keep-alive is sent after 10000 ms.
			keepAliveTimer = mainHandler.postDelayed(TaskFactory.create(keepAliveMessage,this), keepAliveTimeout);
		}
		else if (packet.type == 2) { // keepAlive
			if(!isServer) {
				return;
			}

			if(state == 3) {
				setState(4, "ready");
			}

			// Server: each keep-alive pushes the deadline out to interval plus timeout, 15000 ms.
			resetKeepAliveTimeout();
		}
		else {
			// All other frames reach the listener with arg1 as the message id.
			if(listener!=null) {
				listener.onMessageReceived(this, packet.arg1, packet.attachment);
			}
			packet.recycle();
		}
	}

	/**
	 * Blocks reading frames until a read or protocol error, then closes the handle and reports the
	 * error to the main thread.
	 */
	private void receiveLoop(Object h) {

		if (!started) {
			return;
		}

		InputStream inStream = null;
		try {

			inStream = getInputStream(h);

			for (; ; ) {
				Packet packet = readPacket(inStream);
				try {
					handleInbound(packet);
				}catch (IOException ex) {
					// A packet that fails here never reaches the main thread, so it is recycled at
					// once.
					packet.recycle();
					throw ex;
				}
			}
		} catch (ProtocolException e) {
			// ProtocolException extends IOException, so it must be caught first to report code 5
			// with its text rather than a peer disconnect.
			closeStream(h);
			mainHandler.post(TaskFactory.createWithCode(errorMessage, this, 5, e.message));
		} catch (IOException e) {
			closeStream(h);
			mainHandler.post(TaskFactory.createWithCode(errorMessage, this, 3, "Peer disconnect"));
		}
		finally {
			IoUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Validates and decodes a frame on the receive thread, then posts it to the main thread.
	 */
	private void handleInbound(Packet packet) throws IOException {
		if(packet.type == 2) { // keepAlive
			if(!isServer) {
				throw new ProtocolException("Server end send keep alive", packet);
			}
			// The ack is queued straight from the receive thread without waiting for the main
			// thread.
			enqueue(Packet.createOf((byte) 3));
		}
		else if (packet.type == 1) { // connect
			// Only wire version 1 with a 4096-byte maximum is accepted; anything else ends the
			// connection.
			if(packet.arg1 != 1) {
				throw new ProtocolException("Not support different wire version:"+packet.arg1+" vs " + 1, packet);
			}
			if(packet.arg2 != 4096) {
				throw new ProtocolException("Not support different packet max size:"+packet.arg2+" vs 4096", packet);
			}
		}
		else if (packet.type == 5) { // split
			// Fragments stop here; a finished split message comes back from readPacket with its
			// inner type.
			return;
		}

		if( packet.length>0) {
			packet.attachment = codec.decode(packet.arg1, packet.buffer, packet.length);
		}

		if (Logger2.isLoggable(tag, Log.DEBUG)) {
			logPacket(this, "receive packet", packet, packet.attachment);
		}

		mainHandler.post(TaskFactory.createWithArg(didReceivePacketMessage, this, packet));
	}

	/**
	 * Client only; the keep-alive goes straight onto the queue and a timeout fires after 5000 ms
	 * unless an ack cancels it.
	 */
	private void sendKeepAlive() {

		if (!started) {
			return;
		}

		Packet p = Packet.createOf((byte) 2);
		try{
		sendQueue.put(p);
		}catch (InterruptedException e){ }

		DelayedTask task = TaskFactory.create(keepAliveTimeoutMessage, this);
		keepAliveTimer = task;
		mainHandler.postDelayed(task, keepAliveInterval);
	}
	/**
	 * Replaces any pending deadline with a fresh one.
	 */
	private void resetKeepAliveTimeout() {

		if(keepAliveTimer!=null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}

		DelayedTask task = TaskFactory.create(keepAliveTimeoutMessage, this);
		keepAliveTimer = task;
		mainHandler.postDelayed(task, keepAliveInterval+keepAliveTimeout);
	}

	private int nextSplitId() {
		synchronized (this) {
			// Ids start at 0 and wrap on int overflow.
			return splitCounter++;
		}
	}



	// low level functions

	/**
	 * enqueue packets to send queue
	 * */
	public void send(int logId, Object data) {
		// Custom frame carrying logId in arg1; the data is encoded later on the send thread, and
		// is dropped if the connection is not started.
		Packet packet = Packet.createWithArg((byte) 4, logId);
		packet.setAttachment(data);

		enqueue(packet);
	}

	protected void startClient() {

		// Already connected or ready, so nothing is restarted.
		if (state == 3 || state == 4) {
			return;
		}

		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}

		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}

		// The connect attempt is posted before the connect frame is queued; the frame waits in the
		// queue until the send thread starts.
		receiverQueue.post(TaskFactory.create(connectMessage, this));

		//connect first packet
		enqueue(Packet.createWithArgs((byte) 1,
				1, /*Wire version*/
				4096
		));
	}

	/**
	 * Drops the packet when not started; the queue is unbounded, so put does not block.
	 */
	private void enqueue(Packet packet) {
		if(!started) {
			return;
		}
		try{
			sendQueue.put(packet);
		}catch (InterruptedException e){
			e.printStackTrace();
		}
	}

	private void cleanup() {
		StringUtils.assertMainThread();

		Object h = channel;
		// A second cleanup finds no channel and returns, so repeated error reports do nothing
		// here.
		if(h == null) {
			return;
		}

		// Closing the handle unblocks the receive loop's pending read.
		closeStream(h);
		channel = null;

		// The poison sentinel ends the send thread; it is enqueued only while started is still
		// true.
		enqueue(poisonPacket);
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	private void onError(Integer code, String thisTypeDesc) {
		if(!started) {
			return;
		}


		// Pending frames are discarded before cleanup queues the poison, so the poison is not
		// cleared with them.
		sendQueue.clear();
		if(code == 4) {
			if (Logger2.isLoggable(tag, Log.DEBUG)) {
				Logger2.debugFormat(tag, "%s~ %s!", name, describeReason(code));
			}
			cleanup();
			setState(1, thisTypeDesc);
		}
		else {
			if (isServer) {
				if (Logger2.isLoggable(tag, Log.WARN)) {
					Logger2.warnFormat(tag, "%s~ error[%s] - %s!", name, describeReason(code), thisTypeDesc);
				}
				cleanup();
				setState(1, thisTypeDesc);
			}
			else {
				// The client does not change state itself; the subclass decides in onFailed.
				cleanup();
				onFailed(code, thisTypeDesc);
			}
		}

	}


	private void onConnectTimeout() {
		if (!started) {
			return;
		}
		// The task has already fired, so only the reference is cleared.
		connectTimer = null;
		this.onError(5, "wait connect packet time out!");
	}


	/**
	 * Logs even when stopped, then reports code 2 only if the connection is still started.
	 */
	private void onKeepAliveTimeout() {
		Logger2.errorFormat(tag, "%s~ didWaitKeepAliveTimeout", name);
		keepAliveTimer = null;

		if (!started) {
			return;
		}

		onError(2, "wait keep alive time out:" + keepAliveInterval + " ms");
	}


	/**
	 * Each call starts a new thread; onConnected (client) and setListener (server) each call it
	 * once per start.
	 */
	private void startSendThread(final Object h) {
		new Thread(tag+"-send-" + name) {
			@Override
			public void run() {
				sendLoop(h);
			}
		}.start();
	}

	/**
	 * Called from the main, receive and send threads, possibly more than once for one handle.
	 */
	protected abstract void closeStream(Object stream);

	/**
	 * Matched by identity in sendLoop; its contents are never written.
	 */
	private static final Packet poisonPacket = new Packet();

	/**
	 * Writes queued frames until the poison arrives, started turns false, a close-wire error frame
	 * is sent, or a write fails.
	 */
	private void sendLoop(Object h) {

		if (!started) {
			return;
		}

		byte[] header = new byte[17];
		OutputStream outStream = null;
		try {
			outStream = getOutputStream(h);

			startLoop: for (;;) {

				Packet pp = null;
				try {
					// If interrupted, pp stays null and the loop skips it.
					pp= (Packet)sendQueue.take();///一直阻塞到取出数据
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if(pp == poisonPacket) {
					break startLoop;
				}

				if (!started) {  //mean already closed proactive
					if(pp!=null) {
						pp.recycle();
					}
					break startLoop;
				}
				if(pp == null) {
					continue;
				}

				// Encoding happens lazily on this thread; an encode failure drops the packet and
				// the loop goes on.
				if( pp.buffer == null && pp.attachment != null) {
						byte[] data = null;
						try {
							data = codec.encode(pp.arg1, pp.attachment);
						} catch (IOException e) {
							e.printStackTrace();
							pp.recycle();
							continue;
						}
						pp.buffer = data;
						pp.offset = 0;
						pp.length = data==null ? 0:data.length;
				}

				// Oversized payloads go out one chunk per dequeue, with the packet put back on the
				// queue between chunks.
				if(pp.length > 4096) {

					if( pp.split == null) {
						// First chunk: a split head frame declaring 4096 bytes, then the inner
						// header with the full length, then the head's data.
						Packet p = pp.splitAt(nextSplitId());
						ByteIo.writeHeader(header, p.type, p.arg1, p.arg2, 4096);
						outStream.write(header);
						ByteIo.writeHeader(header, pp.type, pp.arg1, pp.arg2, pp.length);
						outStream.write(header); //实际逻辑: 告诉对端接下来的 子packet类型然后再发送
						outStream.write(p.buffer, p.offset, p.length);

						// Re-queued at the tail, so other queued frames may go out between chunks
						// of a large message.
						enqueue(pp);

						if (Logger2.isLoggable(tag, Log.DEBUG)) {
                            logPacket(this, "s-packet send", p, pp);
                        }
					}
					else {
						Packet p = pp.nextSplit();

						ByteIo.writeHeader(header, p.type, p.arg1, p.arg2, p.length);
						outStream.write(header); //告诉对端接下来的 子packet类型然后再发送
						outStream.write(p.buffer, p.offset, p.length);

						if (Logger2.isLoggable(tag, Log.DEBUG)) {
							logPacket(this, "s-packet send", p, pp);
						}

						// A null split after nextSplit means that chunk was the last, so the whole
						// packet is recycled.
						if(pp.split!=null) {
							enqueue(pp);
						}
						else {
							if (Logger2.isLoggable(tag, Log.DEBUG)) {
								logPacket(this, "big packet send", pp, pp.attachment);
							}
							pp.recycle();
						}

					}

				} else {
					ByteIo.writeHeader(header, pp.type, pp.arg1, pp.arg2, pp.length);
					outStream.write(header);

					if (pp.length > 0) {
						outStream.write(pp.buffer, pp.offset, pp.length);
					}

					if (Logger2.isLoggable(tag, Log.DEBUG)) {
						logPacket(this, "packet send", pp, pp.attachment);
					}
					pp.recycle();

					// An error frame with the close-wire flag closes the handle once it has been
					// written.
					if(pp.type == 6) { // error
						if((pp.arg1 & 1) != 0) {
							closeStream(h);
							break startLoop;
						}
					}
				}
			}
		} catch (IOException e) {
			// Write failures are reported as code 1 with a "send/" prefix.
			mainHandler.post(TaskFactory.createWithCode(errorMessage, this, 1, "send/"+e.getMessage()));
		} finally {
			IoUtils.closeQuietly(outStream);
		}

	}

	protected abstract OutputStream getOutputStream(Object h) throws IOException;

	protected abstract InputStream getInputStream(Object h) throws IOException;

	/**
	 * only called for client: subclass impl
	 * **/
	protected abstract void onFailed(int code, String thisTypeDesc);
	/**
	 * Runs on the receiver executor and may block; its result is the handle later passed to
	 * getInputStream, getOutputStream and closeStream.
	 */
	protected abstract Object openConnection() throws IOException;


	// -- debug purpose

	private static void logPacket(PacketConnection invoker, String prefix, Packet packet, Object attachment) {

		// Multi-line descriptions are logged one line at a time, with the continuation lines
		// indented.
		String message = describePacket(packet, attachment);
		if (message == null) {
			message = String.format(Locale.CHINA, "%s[%-4d] %s: null packet!", invoker.name, packet.length, prefix);
			Log.v(invoker.tag, message);
			return;
		}

		String[] lines = message.split("\n");
		if (lines.length == 1) {
			message = String.format(Locale.CHINA, "%s[%-4d] %s: %s", invoker.name, packet.length, prefix, message);
			Log.v(invoker.tag, message);
			return;
		}

		String pre = String.format(Locale.CHINA, "%s[%-4d]", invoker.tag, packet.length);
		Log.v(invoker.tag, pre + " " + prefix + " : " + lines[0]);

		pre += "   ";
		for (int i = 1; i < lines.length; i++) {
			Log.v(invoker.tag, pre + lines[i]);
		}
	}

	/**
	 * Keeps its text in its own field rather than passing it to IOException, so receiveLoop reads
	 * e.message.
	 */
	private static class ProtocolException extends IOException {
		public final String message;
		public final Packet packet;

		private ProtocolException(String message, Packet packet) {
			this.message = message;
			this.packet = packet;
		}
	}

	/**
	 * Task keys bind each posted task to a private method of the target connection.
	 */
	private static final ActionKey connectMessage = new ActionKey(PacketConnection.class, "connect") {
		@Override
		public Object invoke(Object target, EventArgs arg) {
			((PacketConnection) target).doConnect();
			return null;
		}
	};

	private static final ActionKey connectTimeoutMessage = new ActionKey(PacketConnection.class, "didWaitConnectPacketTimeout") {
		@Override
		public Object invoke(Object target, EventArgs arg) {
			((PacketConnection) target).onConnectTimeout();
			return null;
		}
	};

	private static final AsyncMethod receivePacketMessage = new AsyncMethod(PacketConnection.class, "receivePacket") {
		@Override
		public Object invoke(Object target, EventArgs arg) {
			((PacketConnection) target).receiveLoop(((DataEventArgs) arg).arg1);
			return null;
		}
	};

	private static final AsyncMethod didReceivePacketMessage = new AsyncMethod(PacketConnection.class, "didReceivePacket") {
		@Override
		public Object invoke(Object target, EventArgs arg) {
			((PacketConnection) target).dispatchReceived((Packet) ((DataEventArgs) arg).arg1);
			return null;
		}
	};

	private static final AsyncMethod didConnectedMessage = new AsyncMethod(PacketConnection.class, "didConnected") {
		@Override
		public Object invoke(Object target, EventArgs arg) {
			((PacketConnection) target).onConnected(((DataEventArgs) arg).arg1);
			return null;
		}
	};


	private static final ActionKey keepAliveMessage = new ActionKey(PacketConnection.class, "keepAlive") {
		@Override
		public Object invoke(Object target, EventArgs arg) {
			((PacketConnection) target).sendKeepAlive();
			return null;
		}
	};
	private static final ActionKey keepAliveTimeoutMessage = new ActionKey(PacketConnection.class, "didWaitKeepAliveTimeout") {
		@Override
		public Object invoke(Object target, EventArgs arg) {
			((PacketConnection) target).onKeepAliveTimeout();
			return null;
		}
	};

	/**
	 * Used from the receive thread, the send thread and doConnect; carries the reason code and
	 * text to onError on the main thread.
	 */
	private static final AsyncCallback errorMessage = new AsyncCallback(PacketConnection.class, "didError") {
		@Override
		public Object invoke(Object target, EventArgs arg) {
			ErrorArgs args = (ErrorArgs) arg;
			((PacketConnection) target).onError((Integer) args.arg1, (String) args.arg2);
			return null;
		}
	};


	/**
	 * Starts the connection; must run on the main thread and only acts in state 1, so a second
	 * call while active is ignored.
	 */
	@Override
	public void setListener(ChannelEndpointListener listener) {
		StringUtils.assertMainThread();
		if (state != 1) {
			return;
		}
		this.listener = listener;
		receiverQueue = TaskExecutor.create("receiver-"+name);
		// Set before any task is posted, since doConnect, receiveLoop, enqueue and sendLoop all
		// return early while it is false.
		started = true;
		if(isServer) { // is server

			Logger2.debugFormat(tag,"%s~ startup - server", name);

			receiverQueue.post(TaskFactory.createWithArg(receivePacketMessage, this, channel));

			//connect check
			DelayedTask task = TaskFactory.create(connectTimeoutMessage, this);
			connectTimer = task;
			// The peer must send its connect frame within 3000 ms or onConnectTimeout reports a
			// protocol error.
			mainHandler.postDelayed(task, 3000);
			startSendThread(channel);
			resetKeepAliveTimeout();

			setState(3, "server-create");
		}
		else {
			Logger2.debugFormat(tag,"%s~ startup - client", name);

			startClient();
		}

	}
	@Override
	public void close() {

		// Called while started is still true, so onError runs cleanup and the poison reaches the
		// send thread.
		this.onError(4, "self-disconnect");

		started = false;

		if(receiverQueue!=null) {
			// The receiver executor is quit and dropped, so setListener creates a fresh one on the
			// next start.
			receiverQueue.quit();
			receiverQueue = null;
		}
	}
}
