/*
 * Frames application packets over a TCP socket, using a 17-byte header, keep-alive handshakes and
 * splitting of payloads larger than one frame. A wire is built either as a client, which connects
 * on its own receive executor, or around an already accepted socket as the server side. Each wire
 * reads on that receive executor and writes on a dedicated send thread fed by a blocking queue.
 * Connection, receive and error events are posted back to the executor that was current at
 * construction. Parsing and validation happen on the reading thread, while timers, the
 * onConnected, onReceive and onError callbacks, and teardown run on that owning executor. Packet
 * instances and 4096-byte data buffers come from small synchronized pools shared by all wires.
 */
package wire;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import com.dorsazo.player.base.app.AppFlags;

import app.core.IoUtils;
import app.core.Logger2;
import net.NetUtils;

import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class Packets {
    /*
     * packet header (17 bytes):
     *
     * | type:1 | id:4 | arg:4 | size:4 | magic:4 |
     *
     * followed by size bytes of packet data.
     * magic is PACKET_MAGIC ^ type.
     *
     * packet type:
     * 0x01: connect
     * 0x02: keep alive
     * 0x03: keep alive ack
     * 0x04: msg
     * 0x05: split msg
     * 0x06: error
     */

    public static final int PACKET_MAX_SIZE = 4096;
    /**
     * Sent as the id of the CONNECT packet; the receiving side rejects any other value with a
     * protocol error.
     */
    public static final int PACKET_WIRE_VERSION = 1;

    /**
     * Bit tested in an error packet's id. After writing an error packet that carries it, the send
     * thread closes the socket and stops. The octal literal 0001 is 1.
     */
    public static final int PACKET_FLAG_WIRE_CLOSE = 0001;
    /**
     * Carried in the arg of the error packets that sendError queues; describeErrorCode prints it
     * as protocol.
     */
    public static final int PACKET_ERROR_CODE_PROTOCOL = 0001;

    /**
     * Type byte written first in each header and XORed into the magic word, so a header whose type
     * and magic disagree is rejected.
     */
    static final byte PACKET_TYPE_CONNECT = 0x01;
    public static final byte PACKET_TYPE_KEEP_ALIVE = 0x02;
    static final byte PACKET_TYPE_KEEP_ALIVE_ACK = 0x03;
    public static final byte PACKET_TYPE_MSG = 0x04;
    static final byte PACKET_TYPE_SPLIT_MSG = 0x05;
    static final byte PACKET_TYPE_ERROR = 0x06;

    /**
     * Values of arg on split frames: START opens a reassembly, and BODY appends to the reassembly
     * with the same id.
     */
    public static final byte SPLIT_PACKET_ARG_START = 1;
    public static final byte SPLIT_PACKET_ARG_BODY = 2;

    /**
     * One type byte plus four big-endian ints: id, arg, size and magic.
     */
    private static final int PACKET_HEADER_SIZE = 17;

    /**
     * Sentinel compared by identity in sendPackets; release queues it so the send thread returns
     * from its blocking take.
     */
    private static final Packet STOP_PACKET = new Packet();

    /**
     * A mutable frame whose payload is data[offset, offset + size). Its fields are public and are
     * set directly by callers and by the reader.
     */
    static public final class Packet {
        /**
         * packetPool heads a singly linked list through nextPooled, and bufferPool holds at most
         * 50 spare arrays of exactly PACKET_MAX_SIZE bytes. Both are guarded by the Packet class
         * lock because the reader, the sender and callers use them from different threads.
         */
        private static Packet packetPool;
        private static LinkedList bufferPool = new LinkedList();

        private Packet nextPooled;
        /**
         * On an outgoing large packet this holds the frame currently being sent for it, so one
         * Packet is reused for every part. Null means no split is in progress or the last part has
         * already been taken.
         */
        private Packet splitParent;
        /**
         * On a reassembly packet, the full payload size announced in the start frame's inner
         * header; the packet is complete when size reaches it.
         */
        private int totalSize;

        public byte type;
        public int id;
        public int arg;
        public byte[] data;
        public int size;
        public int offset;

        /**
         * Starts sending a payload larger than PACKET_MAX_SIZE. Returns a START frame with a fresh
         * id that views the first bytes of this packet's own array without copying them.
         */
        public Packet split(int id) {
            if (this.size <= PACKET_MAX_SIZE) {
                throw new IllegalAccessError("Can't split small packet!");
            }
            Packet part = Packet.obtain(PACKET_TYPE_SPLIT_MSG, id, SPLIT_PACKET_ARG_START);
            part.data = this.data;
            part.offset = this.offset;
            // The start frame carries this packet's 17-byte header before its data, so 4096 - 17 =
            // 4079 payload bytes fill the frame body to exactly PACKET_MAX_SIZE.
            part.size = PACKET_MAX_SIZE - 17;
            this.splitParent = part;
            return part;
        }

        /**
         * Moves the shared part frame on to the next slice. For a 10000-byte payload at offset 0,
         * the start covers bytes 0 to 4079. The next call gives offset 4079 and size min(4096,
         * 5921) = 4096. The last gives offset 8175 and size 1825, after which splitParent becomes
         * null.
         */
        public Packet nextSplitPart() {
            if (this.splitParent == null) {
                throw new IllegalAccessError("Not start split!");
            }
            this.splitParent.arg = SPLIT_PACKET_ARG_BODY;
            this.splitParent.offset += this.splitParent.size;
            // The remaining byte count is size minus how far the part has already advanced past
            // this packet's offset.
            this.splitParent.size = Math.min(PACKET_MAX_SIZE, this.size - (this.splitParent.offset - this.offset));
            Packet part = this.splitParent;
            // Clearing the link here is how sendPackets learns that this was the final part.
            if (part.offset - this.offset + part.size == this.size) {
                this.splitParent = null;
            }
            return part;
        }

        /**
         * Recycles an unfinished part frame first, then hands the data array to recycleBuffer and
         * drops the reference. Type, id and arg are left as they are.
         */
        public void recycle() {
            if (this.splitParent != null) {
                this.splitParent.recycle();
                this.splitParent = null;
            }

            synchronized (Packet.class) {
                this.nextPooled = packetPool;
                recycleBuffer(this.data);
                this.data = null;
            }
        }

        /**
         * Only arrays of exactly PACKET_MAX_SIZE are kept, so a payload given through setData with
         * any other length is left to the garbage collector. Arrays beyond the 50th are also
         * dropped.
         */
        public void recycleBuffer(byte[] buf) {
            if (buf == null
                    || buf.length != PACKET_MAX_SIZE) {
                return;
            }
            synchronized (Packet.class) {
                if (bufferPool.size() < 50) {
                    bufferPool.push(buf);
                }
            }
        }

        /**
         * Takes the head of packetPool when there is one and resets its type, id, arg, size, data,
         * split link and total size; otherwise allocates a new packet.
         */
        public static Packet obtain() {
            synchronized (Packet.class) {
                Packet packet = packetPool;
                if (packet != null) {
                    packetPool = packet.nextPooled;
                    packet.nextPooled = null;
                }
                if (packet == null) {
                    packet = new Packet();
                }
                else {
                    packet.type = 0;
                    packet.id = 0;
                    packet.arg = 0;
                    packet.size = 0;
                    packet.data = null;
                    packet.splitParent = null;
                    packet.totalSize = 0;
                }
                return packet;
            }
        }

        public static Packet obtain(byte type) {
            Packet packet = Packet.obtain();
            packet.type = type;
            return packet;
        }

        public static Packet obtain(byte type, int id) {
            Packet packet = Packet.obtain();
            packet.type = type;
            packet.id = id;
            return packet;
        }

        public static Packet obtain(byte type, int id, int arg) {
            Packet packet = Packet.obtain();
            packet.type = type;
            packet.id = id;
            packet.arg = arg;
            return packet;
        }

        /**
         * Returns a pooled 4096-byte array or a new one. Contents are not cleared, so only the
         * first size bytes are meaningful.
         */
        public static byte[] obtainBuffer() {
            synchronized (Packet.class) {
                byte[] buf = (byte[]) bufferPool.pollFirst();
                if (buf == null) {
                    buf = new byte[PACKET_MAX_SIZE];
                }
                return buf;
            }
        }

        /**
         * Points the packet at the whole array. A null array leaves offset and size unchanged.
         */
        public void setData(byte[] data) {
            this.data = data;
            if (this.data != null) {
                this.offset = 0;
                this.size = data.length;
            }
        }
    }

    private final String name;
    private String host;
    private int port;

    /**
     * The executor that was current when the wire was built; timers, listener callbacks and
     * release all run on it.
     */
    private final TaskExecutor loop;
    private Listener listener;
    /**
     * Per-wire executor that runs the blocking connect and the read loop; release quits it.
     */
    private TaskExecutor receiveLoop;
    /**
     * Feeds the send thread. A LinkedBlockingQueue built without a capacity is bounded only by
     * Integer.MAX_VALUE, so put does not block in practice.
     */
    private final LinkedBlockingQueue sendQueue;
    private Socket socket;

    private Thread receiveThread;
    /**
     * The client waits keepAliveInterval for each ack and sends the next keep-alive
     * keepAliveTimeout after the ack arrives. The server allows their sum, 15 s, between
     * keep-alives.
     */
    private long keepAliveInterval = 5 * 1000;
    private long keepAliveTimeout = 10 * 1000;

    /**
     * Reassemblies in progress, keyed by split id. It is read and written only inside
     * receivePackets, so only the reading thread touches it.
     */
    private SparseArray<Packet> splitPackets = new SparseArray<>();
    /**
     * Source of split ids, advanced by nextId under the wire's lock; past Integer.MAX_VALUE it
     * wraps to negative values.
     */
    private int packetIdCounter;

    /**
     * onConnected, onError and onReceive are delivered on the owning executor. decodePacket is
     * called from the reading thread, and from the send thread when strict-mode logging is on, so
     * it must not rely on running on the owning executor.
     */
    public interface Listener {
        void onConnected(Packets wire);
        void onError(Packets wire, int errorType, String error);
        Object decodePacket(Packets wire, Packet packet);
        void onReceive(Packets wire, Packet packer, Object logInfo);
    }

    /**
     * connectTimer is the server's wait for the CONNECT packet, and keepAliveTimer is the pending
     * ack or keep-alive deadline. Both are touched only on the owning executor.
     */
    private Task connectTimer;
    private Task keepAliveTimer;

    /**
     * True for a wire that wraps an accepted socket; decides which side sends keep-alives and
     * which side acknowledges them.
     */
    private final boolean server;
    /**
     * Read by the reading and send threads to stop their work; cleared only by release on the
     * owning executor.
     */
    private volatile boolean running;

    /**
     * When set, each socket is tagged with it through NetUtils, after connecting or on accept.
     */
    private Class trafficTag;

    private PacketFormatter formatter = new DefaultPacketFormatter();

    /**
     * Optional construction settings: a log formatter that replaces DefaultPacketFormatter, and a
     * class used as the socket traffic tag. Null fields keep the defaults.
     */
    public static class WireConfig {
        public final PacketFormatter formatter;
        public final Class socketClass;

        public WireConfig(PacketFormatter formatter, Class socketClass) {
            this.formatter = formatter;
            this.socketClass = socketClass;
        }
    }

    /**
     * Shared setup: captures the calling executor as the owner and creates the receive executor
     * named after the wire and the peer. No thread work starts here.
     */
    private Packets(String name, String host, int port, Listener listener, boolean server, WireConfig config) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.loop = TaskExecutor.current();
        this.listener = listener;
        this.server = server;
        this.receiveLoop = TaskExecutor.create(name + "-receive-" + host + ":" + port);
        this.sendQueue = new LinkedBlockingQueue();
        if (config != null) {
            if (config.formatter != null) {
                this.formatter = config.formatter;
            }
            this.trafficTag = config.socketClass;
        }
    }

    /**
     * Client side: returns at once while the connect runs on the receive executor.
     */
    public Packets(String name, String host, int port, Listener listener, WireConfig config) {
        this(name, host, port, listener, false, config);
        if (Logger2.isLoggable(name, Log.DEBUG)) {
            Logger2.debugFormat(name, "%s[%s:%d] created - client!", "SocketWire", host, port);
        }
        this.running = true;
        // The connect and then the read loop both run on the receive executor; success is posted
        // back as didConnected.
        this.receiveLoop.post(TaskFactory.bindWithPair(connectTask, this, host, port).build());
        // Queued before the send thread exists, so this CONNECT packet, with the version in id and
        // the max size in arg, is the first thing written once onConnected starts the sender.
        this.enqueue(Packet.obtain(PACKET_TYPE_CONNECT, PACKET_WIRE_VERSION, PACKET_MAX_SIZE));
    }

    /**
     * Server side, wrapping an already accepted socket. Host and port are taken from the remote
     * address, which must be an InetSocketAddress.
     */
    public Packets(String name, Socket socket, Listener listener, WireConfig config) {
        this(name,
                ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().getHostAddress(),
                ((InetSocketAddress) socket.getRemoteSocketAddress()).getPort(),
                listener, true, config);
        if (Logger2.isLoggable(name, Log.DEBUG)) {
            Logger2.debugFormat(name, "%s[%s:%d] created - server!", "SocketWire", this.host, this.port);
        }
        this.running = true;
        setNoDelay(socket);
        if (this.trafficTag != null) {
            NetUtils.tagSocket(socket, this.trafficTag, 0);
        }
        // Reading starts at once and the send thread starts below; no connected callback is issued
        // on this side.
        this.receiveLoop.post(TaskFactory.bindWith(receivePacketTask, this, socket).build());
        this.connectTimer = TaskFactory.bind(waitConnectPacketTimeoutTask, this).build();
        // If no CONNECT packet has been handled within 3000 ms, the wire fails with the protocol
        // close code.
        this.loop.postDelayed((ScheduledTask) this.connectTimer, 3000L);
        this.startSendThread(socket);
        // Arms the first keep-alive deadline, 15 s from now.
        this.scheduleKeepAliveTimeout();
    }

    /**
     * Task key that TaskFactory binds to a wire; when run on the owning executor it calls
     * onConnectTimeout. The keep-alive keys below follow the same pattern.
     */
    private static final ActionKey waitConnectPacketTimeoutTask = new ActionKey(Packets.class, "didWaitConnectPacketTimeout") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return run((Packets) target, (EmptyEventArgs) args);
        }

        public Void run(Packets wire, EmptyEventArgs args) {
            wire.onConnectTimeout();
            return null;
        }
    };

    /**
     * The running check ignores a timer that fires after release.
     */
    private void onConnectTimeout() {
        if (!this.running) {
            return;
        }
        this.connectTimer = null;
        this.onError(PACKET_CLOSE_CODE_PROTOCOL, "wait connect packet time out!");
    }

    /**
     * Disables Nagle's algorithm so the small header writes go out without waiting to be
     * coalesced; a failure is only printed.
     */
    private static void setNoDelay(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * One send thread per connection. It ends when sendPackets returns: after STOP_PACKET, after
     * an error packet flagged to close, once the wire stops running, or on an IO error.
     */
    private void startSendThread(final Socket socket) {
        new Thread(this.name + "-send-" + this.host + ":" + this.port) {
            @Override
            public void run() {
                Packets.this.sendPackets(socket);
            }
        }.start();
    }

    /**
     * Codes passed to Listener.onError. KEEP_ALIVE and KEEP_ALIVE_TIMEOUT share the value 2, and
     * CONNECTION is 1, so describeCloseCode prints 2 as keep-alive and 1 as connection.
     */
    public static final int PACKET_CLOSE_CODE_KEEP_ALIVE = 2;
    public static final int PACKET_CLOSE_CODE_SELF_DISCONNECT = 4;
    public static final int PACKET_CLOSE_CODE_PEER_DISCONNECT = 3;
    public static final int PACKET_ERROR_CODE_KEEP_ALIVE_TIMEOUT = 2;
    public static final int PACKET_CLOSE_CODE_PROTOCOL = 5;
    public static final int PACKET_ERROR_CODE_CONNECTION = 1;

    private static final ActionKey keepAliveTask = new ActionKey(Packets.class, "keepAlive") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return run((Packets) target, (EmptyEventArgs) args);
        }

        public Void run(Packets wire, EmptyEventArgs args) {
            wire.sendKeepAlive();
            return null;
        }
    };

    private static final ActionKey waitKeepAliveTimeoutTask = new ActionKey(Packets.class, "didWaitKeepAliveTimeout") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return run((Packets) target, (EmptyEventArgs) args);
        }

        public Void run(Packets wire, EmptyEventArgs args) {
            wire.onKeepAliveTimeout();
            return null;
        }
    };

    /**
     * Posted by connect once the socket is open; carries the socket as its first argument.
     */
    private static final AsyncMethod didConnectedTask = new AsyncMethod(Packets.class, "didConnected") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return run((Packets) target, (DataEventArgs) args);
        }

        public Void run(Packets wire, DataEventArgs args) {
            wire.onConnected((Socket) args.first);
            return null;
        }
    };

    /**
     * Runs on the owning executor after the client's socket connects: stores the socket, starts
     * sending, notifies the listener and sends the first keep-alive.
     */
    private void onConnected(Socket socket) {
        if (!this.running) {
            // If the wire was released during the connect, the new socket is closed here. That
            // also ends the read loop the receive executor has already entered.
            closeSocket(socket);
            return;
        }
        if (Logger2.isLoggable(name, Log.DEBUG)) {
            Logger2.debugFormat(name, "%s[%s:%d] connect succeed!", "SocketWire", this.host, this.port);
        }
        this.socket = socket;
        this.startSendThread(socket);
        if (this.listener != null) {
            this.listener.onConnected(this);
        }
        // Also arms the first 5 s wait for its ack.
        this.sendKeepAlive();
    }

    /**
     * Posted from the reading and send threads with a code and a message; every failure path
     * reaches onError through it.
     */
    private static final AsyncCallback didErrorTask = new AsyncCallback(Packets.class, "didError") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return run((Packets) target, (ErrorArgs) args);
        }

        public Void run(Packets wire, ErrorArgs args) {
            wire.onError((Integer) args.first, (String) args.second);
            return null;
        }
    };

    /**
     * The single teardown path: logs the reason, tells the listener, then releases. The running
     * check turns later errors from the other threads into no-ops, such as the IO failure that
     * follows closing the socket.
     */
    private void onError(Integer code, String error) {
        if (!this.running) {
            return;
        }
        if (code == PACKET_CLOSE_CODE_SELF_DISCONNECT) {
            if (Logger2.isLoggable(name, Log.DEBUG)) {
                Logger2.debugFormat(name, "%s[%s:%d] %s!", "SocketWire", this.host, this.port, describeCloseCode(code));
            }
        }
        else {
            if (Logger2.isLoggable(name, Log.WARN)) {
                Logger2.warnFormat(name, "%s[%s:%d] error[%s] - %s!", "SocketWire", this.host, this.port, describeCloseCode(code), error);
            }
        }
        if (this.listener != null) {
            this.listener.onError(this, code, error);
        }
        this.release();
    }

    /**
     * Runs on the owning executor for every packet the reader posts. Control packets only adjust
     * timers. Every other packet goes to the listener and is recycled right after onReceive
     * returns, so a listener must copy anything it keeps.
     */
    private void onReceivePacket(Packet packet, Object logInfo) {
        if (!this.running) {
            packet.recycle();
            return;
        }
        if (packet.type == PACKET_TYPE_CONNECT) {
            // Receiving CONNECT stops the connect wait.
            if (this.connectTimer != null) {
                this.connectTimer.cancel();
                this.connectTimer = null;
            }
        }
        else if (packet.type == PACKET_TYPE_KEEP_ALIVE_ACK) {
            // Only the client expects acks.
            if (this.server) {
                return;
            }
            if (this.keepAliveTimer != null) {
                this.keepAliveTimer.cancel();
                this.keepAliveTimer = null;
            }
            // The ack cancels the 5 s wait, and the next keep-alive goes out keepAliveTimeout, 10
            // s, later. Example: a keep-alive sent at 0 s and acked at 0.1 s means the next one is
            // sent at 10.1 s.
            this.loop.postDelayed(TaskFactory.bind(keepAliveTask, this).build(), this.keepAliveTimeout);
        }
        else if (packet.type == PACKET_TYPE_KEEP_ALIVE) {
            if (!this.server) {
                return;
            }
            // Each keep-alive from the client pushes the server's 15 s deadline forward.
            this.scheduleKeepAliveTimeout();
        }
        else {
            if (this.listener != null) {
                this.listener.onReceive(this, packet, logInfo);
            }
            packet.recycle();
        }
    }

    /**
     * Fires on the client when no ack arrived in time, or on the server when no keep-alive arrived
     * within 15 s; either way the wire ends.
     */
    private void onKeepAliveTimeout() {
        this.keepAliveTimer = null;
        if (!this.running) {
            return;
        }
        this.onError(PACKET_ERROR_CODE_KEEP_ALIVE_TIMEOUT, "wait keep alive time out:" + keepAliveInterval + " ms");
    }

    /**
     * Used only by the server constructor; the client reaches receivePackets through connect
     * instead.
     */
    private static final AsyncMethod receivePacketTask = new AsyncMethod(Packets.class, "receivePacket") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return run((Packets) target, (DataEventArgs) args);
        }

        public Void run(Packets wire, DataEventArgs args) {
            wire.receivePackets((Socket) args.first);
            return null;
        }
    };

    /**
     * Blocking read loop on the receive executor. Each pass reads one 17-byte header and checks
     * its magic and size. It then either reads a plain payload into a pooled buffer or feeds a
     * split reassembly. Completed packets are decoded here and posted to the owning executor. A
     * protocol violation queues an error packet and ends the loop, while end of stream or an
     * IOException reports an error instead.
     */
    private void receivePackets(Socket socket) {
        if (!this.running) {
            return;
        }
        // Header scratch array reused for every frame, including the inner header of a split
        // start.
        byte[] buf = new byte[PACKET_HEADER_SIZE];
        InputStream input = null;
        try {
            input = socket.getInputStream();
            while (true) {
                // A false result means the stream ended before a whole header arrived, which is
                // treated as the peer closing.
                if (!readFully(input, buf)) {
                    this.closeSocket(socket);
                    this.loop.post(TaskFactory.bindWithPair(didErrorTask, this, PACKET_CLOSE_CODE_PEER_DISCONNECT, "Peer disconnect").build());
                    return;
                }
                else if (Packets.readInt(buf, 13) != (buf[0] ^ PACKET_MAGIC)) {
                    this.sendError("Packet magic error!" + Packets.readInt(buf, 13) + " vs " + (buf[0] ^ PACKET_MAGIC), null);
                    return;
                }
                // Header fields are big-endian: id at 1, arg at 5, size at 9.
                Packet packet = Packet.obtain(buf[0], readInt(buf, 1), readInt(buf, 5));
                packet.size = readInt(buf, 9);
                // Sizes outside 0 to 4096 are rejected before any buffer is taken, so no frame
                // body can exceed one pooled buffer.
                if (packet.size < 0 || packet.size > PACKET_MAX_SIZE) {
                    this.sendError("packet data size out of range:" + packet.size + " vs " + PACKET_MAX_SIZE, packet);
                    return;
                }
                else if (packet.type == PACKET_TYPE_SPLIT_MSG) {
                    if (packet.arg == SPLIT_PACKET_ARG_START) {
                        // A start frame always fills a whole frame: 17 inner header bytes plus
                        // 4079 payload bytes.
                        if (packet.size != PACKET_MAX_SIZE) {
                            this.sendError("Split packet length not " + PACKET_MAX_SIZE, packet);
                            return;
                        }
                        // The inner header describes the large packet itself and is checked with
                        // the same magic rule.
                        if (!readFully(input, buf) ) {
                            this.closeSocket(socket);
                            this.loop.post(TaskFactory.bindWithPair(didErrorTask, this, PACKET_CLOSE_CODE_PEER_DISCONNECT, "Peer disconnect").build());
                            return;
                        }
                        else if (Packets.readInt(buf, 13) != (buf[0] ^ PACKET_MAGIC)) {
                            this.sendError("Packet magic error2:" + Packets.readInt(buf, 13)
                                    + " vs " + (buf[0] ^ PACKET_MAGIC), packet);
                            return;
                        }

                        int bigSize = readInt(buf, 9);
                        // A split payload is at least one start frame's worth, 4079 bytes;
                        // anything smaller could not have been split.
                        if (bigSize < PACKET_MAX_SIZE - PACKET_HEADER_SIZE) {
                            this.sendError("Split packet size invalid:" + bigSize, packet);
                            return;
                        }
                        // The reassembled packet takes type, id and arg from the inner header, not
                        // from the split frame.
                        Packet split = Packet.obtain(buf[0], readInt(buf, 1), readInt(buf, 5));
                        split.totalSize = bigSize;
                        // Starts at exactly the first part's size and grows as body frames arrive,
                        // instead of reserving totalSize up front.
                        split.data = new byte[PACKET_MAX_SIZE - PACKET_HEADER_SIZE];
                        if (!readFullyLength(input, split.data, PACKET_MAX_SIZE - PACKET_HEADER_SIZE)) {
                            packet.recycle();
                            split.recycle();
                            this.closeSocket(socket);
                            this.loop.post(TaskFactory.bindWithPair(didErrorTask, this, PACKET_CLOSE_CODE_PEER_DISCONNECT, "Peer disconnect").build());
                            return;
                        }
                        if (AppFlags.strictMode) {
                            logPacket(this, "receive s-packet", packet, split);
                        }
                        split.offset = 0;
                        split.size = PACKET_MAX_SIZE - PACKET_HEADER_SIZE;
                        // Keyed by the split frame's id, so interleaved splits from one sender
                        // stay separate.
                        this.splitPackets.put(packet.id, split);
                    }
                    else if (packet.arg == SPLIT_PACKET_ARG_BODY) {
                        Packet split = this.splitPackets.get(packet.id);
                        if (split == null) {
                            this.sendError("Split packet[" + packet.id + "] not exist", packet);
                            return;
                        }
                        else if (split.totalSize - split.size < packet.size) {
                            this.sendError("Split packet[" + packet.id + "] out of bound", packet);
                            return;
                        }
                        // Growth is at least double, capped at totalSize. For a 10000-byte payload
                        // after the 4079-byte start, a 4096-byte body needs 8175, and max(8175,
                        // 8158) = 8175. A final 1825-byte body needs 10000, and max(10000, 16350)
                        // is capped to 10000.
                        int required = split.size + packet.size;
                        if (split.data.length < required) {
                            long grown = Math.max((long) required, 2L * split.data.length);
                            split.data = Arrays.copyOf(split.data, (int) Math.min((long) split.totalSize, grown));
                        }
                        // Appends the body directly after the bytes already received.
                        if (!readFullyOffset(input, split.data, split.size, packet.size)){
                            packet.recycle();
                            split.recycle();
                            this.closeSocket(socket);
                            this.loop.post(TaskFactory.bindWithPair(didErrorTask, this, PACKET_CLOSE_CODE_PEER_DISCONNECT, "Peer disconnect").build());
                            return;
                        }
                        split.size += packet.size;
                        final boolean flag = AppFlags.strictMode;
                        if (flag) {
                            logPacket(this, "receive s-packet", packet, split);
                        }
                        // Completion is checked only after a body frame. The finished packet, with
                        // size equal to totalSize and offset 0, is posted just like a plain one.
                        if (split.size == split.totalSize) {
                            this.splitPackets.remove(packet.id);
                            Object info = null;
                            if (this.listener != null) {
                                info = this.listener.decodePacket(this, split);
                            }
                            if (flag) {
                                logPacket(this, "receive big packet", split, info);
                            }
                            this.loop.post(TaskFactory.bindWithPair(didReceivePacketTask, this, split, info).build());
                        }
                    }
                    // The split frame's own header packet is never delivered; only the reassembled
                    // packet is.
                    packet.recycle();
                }
                else {
                    if (packet.size > 0) {
                        // Plain payloads never exceed 4096 bytes, so a pooled buffer always fits.
                        packet.data = Packet.obtainBuffer();
                        packet.offset = 0;
                        if (!readFullyLength(input, packet.data, packet.size)) {
                            packet.recycle();
                            this.closeSocket(socket);
                            this.loop.post(TaskFactory.bindWithPair(didErrorTask, this, PACKET_CLOSE_CODE_PEER_DISCONNECT, "Peer disconnect").build());
                            return;
                        }
                    }
                    // Only the server accepts keep-alives; a client that receives one reports a
                    // protocol error.
                    if (packet.type == PACKET_TYPE_KEEP_ALIVE) {
                        if (!this.server) {
                            this.sendError("Server end send keep alive", packet);
                            return;
                        }
                        // The ack is queued straight from the reading thread without waiting for
                        // the owning executor. The keep-alive is still posted so the server can
                        // reset its deadline.
                        this.enqueue(Packet.obtain(PACKET_TYPE_KEEP_ALIVE_ACK));
                        this.loop.post(TaskFactory.bindWithPair(didReceivePacketTask, this, packet, null).build());
                        if (AppFlags.strictMode) {
                            logPacket(this, "receive packet", packet, null);
                        }
                    }
                    else {
                        // CONNECT must match this side's wire version in id and its max packet
                        // size in arg, or the wire is closed.
                        if (packet.type == PACKET_TYPE_CONNECT) {
                            if (packet.id != PACKET_WIRE_VERSION) {
                                this.sendError("Not support different wire version:" + packet.id + " vs " + PACKET_WIRE_VERSION, packet);
                                return;
                            }
                            else if (packet.arg != PACKET_MAX_SIZE) {
                                this.sendError("Not support different packet max size:" + packet.arg + " vs " + PACKET_MAX_SIZE, packet);
                                return;
                            }
                        }
                        Object info = null;
                        if (this.listener != null) {
                            info = this.listener.decodePacket(this, packet);
                        }
                        if (AppFlags.strictMode) {
                            logPacket(this, "receive packet", packet, info);
                        }
                        this.loop.post(TaskFactory.bindWithPair(didReceivePacketTask, this, packet, info).build());
                    }
                }
            }
        }
        catch (IOException e) {
            // This includes the read failure caused by the owning executor closing the socket;
            // onError ignores it once running is false.
            this.loop.post(TaskFactory.bindWithPair(didErrorTask, this, PACKET_ERROR_CODE_CONNECTION, e.getMessage()).build());
        }
        finally {
            IoUtils.closeQuietly(input);
        }
    }

    /**
     * Delivers a packet and its decode result to onReceivePacket on the owning executor.
     */
    private static final AsyncCallback didReceivePacketTask = new AsyncCallback(Packets.class, "didReceivePacket") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return run((Packets) target, (ErrorArgs) args);
        }

        public Void run(Packets wire, ErrorArgs args) {
            wire.onReceivePacket((Packet) args.first, args.second);
            return null;
        }
    };

    //0x01: connect
    //0x02: keep alive
    //0x03: keep alive ack
    //0x04: msg
    //0x05: split msg
    //0x06: error

    public static class DefaultPacketFormatter implements PacketFormatter {
        /**
         * Default log text for each packet type. It returns null for types it does not know, which
         * logPacket prints as a null packet. For split start frames, logInfo must be the large
         * packet being split.
         */
        @Override
        public String format(Packet packet, Object logInfo) {
            if (packet == null) {
                return "null";
            }
            switch (packet.type) {
                case PACKET_TYPE_CONNECT: {
                    return "connect{"
                            + "version:" + packet.id
                            + ", maxPacketSize:" + packet.arg
                            + "}";
                }
                case PACKET_TYPE_KEEP_ALIVE_ACK: {
                    return "keepAliveAck";
                }
                case PACKET_TYPE_KEEP_ALIVE: {
                    return "keepAlive";
                }
                case PACKET_TYPE_ERROR: {
                    return "error{"
                            + "flag:" + describeFlags(packet.id)
                            + ", code:" + describeErrorCode(packet.arg)
                            + ", detail:" + (packet.data != null ? new String(packet.data): null)
                            + "}";
                }
                case PACKET_TYPE_SPLIT_MSG: {
                    if (packet.arg == SPLIT_PACKET_ARG_START) {
                        Packet bigPacket = (Packet) logInfo;
                        // Frame count and last frame size come from the payload plus one inner
                        // header, spread over 4096-byte frames. For 10000 bytes, 10017 / 4096 = 2
                        // remainder 1825, giving count 3 and lastSize 1825, which matches the
                        // slices nextSplitPart produces.
                        int lastBlockSize = (bigPacket.size + PACKET_HEADER_SIZE) % PACKET_MAX_SIZE;
                        int splitCount;
                        // An exact multiple means the last frame is full.
                        if (lastBlockSize == 0) {
                            splitCount = (bigPacket.size + PACKET_HEADER_SIZE) / PACKET_MAX_SIZE;
                            lastBlockSize = PACKET_MAX_SIZE;
                        }
                        else {
                            splitCount = (bigPacket.size + PACKET_HEADER_SIZE) / PACKET_MAX_SIZE + 1;
                        }
                        return "splitMsg{"
                                + "id:" + packet.id
                                + ", type:head"
                                + ", packet:" + format(bigPacket, null)
                                + ", size:" + bigPacket.size
                                + ", count:" + splitCount
                                + ", lastSize:" + lastBlockSize
                                + "}";
                    }
                    else if (packet.arg == SPLIT_PACKET_ARG_BODY) {
                        return "splitMsg{"
                                + "id:" + packet.id
                                + ", type:body"
                                + "}";
                    }
                    else {
                        return "splitMsg{"
                                + "id:" + packet.id
                                + ", type:unknow-" + packet.arg
                                + "}";
                    }
                }
                case PACKET_TYPE_MSG: {
                    return "msg";
                }
            }
            return null;
        }
    }

    /**
     * Server keep-alive deadline: replaces any pending deadline with a new wait of interval plus
     * timeout.
     */
    private void scheduleKeepAliveTimeout() {
        if (this.keepAliveTimer != null) {
            this.keepAliveTimer.cancel();
            this.keepAliveTimer = null;
        }
        this.keepAliveTimer = TaskFactory.bind(waitKeepAliveTimeoutTask, this).build();
        this.loop.postDelayed((ScheduledTask) this.keepAliveTimer, this.keepAliveInterval + this.keepAliveTimeout);
    }

    /**
     * Client keep-alive: queues the request and arms an ack deadline of keepAliveInterval. It puts
     * directly on the queue rather than calling enqueue, so the running check above stands in for
     * the one in enqueue.
     */
    private void sendKeepAlive() {
        if (!this.running) {
            return;
        }
        Packet packet = Packet.obtain(PACKET_TYPE_KEEP_ALIVE);
        try {
            this.sendQueue.put(packet);
        } catch (InterruptedException e) {
        }
        this.keepAliveTimer = TaskFactory.bind(waitKeepAliveTimeoutTask, this).build();
        this.loop.postDelayed((ScheduledTask) this.keepAliveTimer, this.keepAliveInterval);
    }

    /**
     * Check word XORed with each type byte; the receiver recomputes it and rejects headers that
     * are misaligned or do not follow this format.
     */
    public static final int PACKET_MAGIC = 'L' ^ 'R' << 8 ^ 'A' << 16 ^ 'E' << 24;

    /**
     * Writes the 17-byte header in big-endian order. Example: size 4096 gives bytes 9 to 12 as 00
     * 00 10 00.
     */
    private static void writeHeader(byte[] buffer, byte type, int id, int arg, int size) {
        buffer[0] = type;
        buffer[1] = (byte) ((id >> 24) & 0xff);
        buffer[2] = (byte) ((id >> 16) & 0xff);
        buffer[3] = (byte) ((id >> 8) & 0xff);
        buffer[4] = (byte) (id & 0xff);
        buffer[5] = (byte) ((arg >> 24) & 0xff);
        buffer[6] = (byte) ((arg >> 16) & 0xff);
        buffer[7] = (byte) ((arg >> 8) & 0xff);
        buffer[8] = (byte) (arg & 0xff);
        buffer[9] = (byte) ((size >> 24) & 0xff);
        buffer[10] = (byte) ((size >> 16) & 0xff);
        buffer[11] = (byte) ((size >> 8) & 0xff);
        buffer[12] = (byte) (size & 0xff);
        int magic = PACKET_MAGIC ^ type;
        buffer[13] = (byte) ((magic >> 24) & 0xff);
        buffer[14] = (byte) ((magic >> 16) & 0xff);
        buffer[15] = (byte) ((magic >> 8) & 0xff);
        buffer[16] = (byte) (magic & 0xff);
    }

    /**
     * Reverses the encoding in writeHeader: reads a big-endian int from four bytes at offset. Each
     * byte is masked with 0xff so sign extension does not leak into the higher bits.
     */
    public static int readInt(byte[] src, int offset) {
        int value = 0;
        value |= (src[offset + 3] & 0xff);
        value |= (src[offset + 2] & 0xff) << 8;
        value |= (src[offset + 1] & 0xff) << 16;
        value |= (src[offset] & 0xff) << 24;
        return value;
    }

    /**
     * Send thread body. It takes packets in order, writes small ones whole, and writes large ones
     * one frame per pass. After each part the large packet is re-queued, so other queued packets
     * can go out between its frames.
     */
    private void sendPackets(Socket socket) {
        if (!this.running) {
            return;
        }
        byte[] buffer = new byte[PACKET_HEADER_SIZE];
        LinkedBlockingQueue sendQueue = this.sendQueue;
        OutputStream output = null;
        try {
            output = socket.getOutputStream();
            while (true) {
                Packet packet = null;
                try {
                    packet = (Packet) sendQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (packet == STOP_PACKET) {
                    return;
                }
                else if (!this.running) {
                    if (packet != null) {
                        packet.recycle();
                    }
                    return;
                }
                else if (packet == null) {
                    continue;
                }

                // Payloads over 4096 bytes go out as split frames, with the large packet's own
                // header carried inside the start frame.
                if (packet.size > PACKET_MAX_SIZE) {
                    if (packet.splitParent == null) {
                        Packet part = packet.split(nextId());
                        // The start frame declares PACKET_MAX_SIZE even though only part.size data
                        // bytes follow, because the 17-byte inner header written next makes up the
                        // difference.
                        writeHeader(buffer, part.type, part.id, part.arg, PACKET_MAX_SIZE);
                        output.write(buffer);
                        writeHeader(buffer, packet.type, packet.id, packet.arg, packet.size);
                        output.write(buffer);
                        output.write(part.data, part.offset, part.size);
                        // Back to the tail of the queue; the next take of this packet sends its
                        // next part.
                        this.enqueue(packet);
                        if (AppFlags.strictMode) {
                            logPacket(this, "s-packet send", part, packet);
                        }
                    } else {
                        Packet part = packet.nextSplitPart();
                        writeHeader(buffer, part.type, part.id, part.arg, part.size);
                        output.write(buffer);
                        output.write(part.data, part.offset, part.size);
                        final boolean flag = AppFlags.strictMode;
                        if (flag) {
                            logPacket(this, "s-packet send", part, packet);
                        }
                        // A non-null link means more parts remain; otherwise the large packet has
                        // been fully written and is recycled.
                        if (packet.splitParent != null) {
                            this.enqueue(packet);
                        } else {
                            if (flag) {
                                Object info = null;
                                if (this.listener != null) {
                                    info = this.listener.decodePacket(this, packet);
                                }
                                logPacket(this, "big packet send", packet, info);
                            }
                            packet.recycle();
                        }
                    }
                } else {
                    writeHeader(buffer, packet.type, packet.id, packet.arg, packet.size);
                    output.write(buffer);
                    if (packet.size > 0) {
                        output.write(packet.data, packet.offset, packet.size);
                    }
                    if (AppFlags.strictMode) {
                        Object info = null;
                        if (this.listener != null) {
                            info = this.listener.decodePacket(this, packet);
                        }
                        logPacket(this, "packet send", packet, info);
                    }
                    // recycle leaves type and id in place, so they can still be read for the close
                    // check.
                    packet.recycle();
                    if (packet.type == PACKET_TYPE_ERROR && (packet.id & PACKET_FLAG_WIRE_CLOSE) != 0) {
                        this.closeSocket(socket);
                        return;
                    }
                }
            }
        } catch (IOException e) {
            this.loop.post(TaskFactory.bindWithPair(didErrorTask, this, PACKET_ERROR_CODE_CONNECTION, e.getMessage()).build());
        }
        finally {
            IoUtils.closeQuietly(output);
        }
    }

    /**
     * Runs on the receive executor, with host and port as its two arguments.
     */
    private static final AsyncCallback connectTask = new AsyncCallback(Packets.class, "connect") {
        @Override
        public Object invoke(Object target, EventArgs args) {
            return run((Packets) target, (ErrorArgs) args);
        }

        public Void run(Packets wire, ErrorArgs args) {
            wire.connect((String) args.first, EventUtils.toInt((Integer) args.second));
            return null;
        }
    };

    /**
     * Formats with the wire's formatter and logs at verbose level under the wire's name.
     * Multi-line output logs the first line with the tag and indents the remaining lines under the
     * same prefix.
     */
    private static void logPacket(Packets wire, String tag, Packet packet, Object info) {
        String msg = wire.formatter.format(packet, info);
        if (msg == null) {
            msg = String.format(Locale.CHINA, "%s[%s:%d %-4d] %s: null packet!",
                    "SocketWire", wire.host, wire.port, packet.size, tag);
            Log.v(wire.name, msg);
            return;
        }
        String[] lines = msg.split("\n");
        if (lines.length == 1) {
            msg = String.format(Locale.CHINA, "%s[%s:%d %-4d] %s: %s",
                    "SocketWire", wire.host, wire.port, packet.size, tag, msg);
            Log.v(wire.name, msg);
            return;
        }
        else {
            msg = String.format(Locale.CHINA, "%s[%s:%d %-4d]",
                    "SocketWire", wire.host, wire.port, packet.size);
            Log.v(wire.name, msg + " " + tag + " : " + lines[0]);
            for (int i = 1; i < lines.length; ++i) {
                Log.v(wire.name, msg + "   " + lines[i]);
            }
        }
    }

    /**
     * Protocol failure path used by the reader. It queues an error packet flagged to close the
     * wire, with the message as its payload, recycles the offending packet if there is one, and
     * posts the failure to the owning executor. The send thread closes the socket after writing
     * that packet, so the peer receives the reason before the connection drops.
     */
    private void sendError(String error, Packet packet) {
        Packet errorPacket = Packet.obtain(PACKET_TYPE_ERROR, PACKET_FLAG_WIRE_CLOSE, PACKET_ERROR_CODE_PROTOCOL);
        errorPacket.setData(error.getBytes());
        this.enqueue(errorPacket);
        if (packet != null) {
            packet.recycle();
        }
        this.loop.post(TaskFactory.bindWithPair(didErrorTask, this, PACKET_CLOSE_CODE_PROTOCOL, error).build());
    }

    /**
     * Returns false if the stream ends before the whole array is filled.
     */
    public static boolean readFully(InputStream input, byte[] buffer) throws IOException {
        return readFullyLength(input, buffer, buffer.length);
    }

    /**
     * Loops over short reads until length bytes arrive. False means end of stream, and any bytes
     * read so far stay in the buffer.
     */
    public static boolean readFullyLength(InputStream input, byte[] buffer, int length) throws IOException {
        int completed = 0;
        do {
            int read = input.read(buffer, completed, length - completed);
            if (read == -1) {
                return false;
            }
            completed += read;
        } while (completed != length);
        return true;
    }

    /**
     * Same as readFullyLength, but writes from offset onward and advances offset by each read.
     */
    public static boolean readFullyOffset(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        int completed = 0;
        do {
            int read = input.read(buffer, offset, length - completed);
            if (read == -1) {
                return false;
            }
            completed += read;
            offset += read;
        } while (completed != length);
        return true;
    }

    /**
     * Client connect on the receive executor, with a 3000 ms timeout. On success the connected
     * event is posted and this thread goes straight into the read loop, so reading can begin
     * before the owning executor has stored the socket.
     */
    private void connect(String host, int port) {
        if (!this.running) {
            return;
        }
        Socket socket = null;
        try {
            socket = new Socket();
            setNoDelay(socket);
            socket.connect(new InetSocketAddress(host, port), 3000);
            if (this.trafficTag != null) {
                NetUtils.tagSocket(socket, this.trafficTag, 0);
            }
            this.loop.post(TaskFactory.bindWith(didConnectedTask, this, socket).build());
            this.receivePackets(socket);
        } catch (IOException e) {
            this.closeSocket(socket);
            this.loop.post(TaskFactory.bindWithPair(didErrorTask, this, PACKET_ERROR_CODE_CONNECTION, e.getMessage()).build());
        }
    }

    /**
     * Removes the traffic tag and closes quietly; a null socket is ignored.
     */
    private void closeSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        NetUtils.untagSocket(socket);
        IoUtils.closeSocketQuietly(socket);
    }

    /**
     * Public way to close the wire. It must be called on the owning executor because release
     * checks that, and the listener still receives onError with the self-disconnect code.
     */
    public void disconnectSelf() {
        this.onError(PACKET_CLOSE_CODE_SELF_DISCONNECT, "Self disconnect");
    }

    /**
     * Acts only once: closes the socket, stops the send thread, clears running and quits the
     * receive executor, then drops the listener so no further callbacks are made.
     */
    private void release() {
        this.checkLoop();
        if (!this.running) {
            return;
        }
        this.closeSocket(this.socket);
        this.socket = null;
        // Must come before running is cleared, because enqueue discards packets once running is
        // false and the send thread would stay blocked in take.
        this.enqueue(STOP_PACKET);
        this.running = false;
        if (this.receiveLoop != null) {
            this.receiveLoop.quit();
            this.receiveLoop = null;
        }
        if (this.receiveThread != null) {
            this.receiveThread.interrupt();
            this.receiveThread = null;
        }
        this.listener = null;
    }

    /**
     * Throws IllegalAccessError when called from any executor other than the one that built the
     * wire.
     */
    private void checkLoop() {
        if (TaskExecutor.current() != this.loop) {
            throw new IllegalAccessError("Can't access this method on wrong loop, should on " + this.loop + ", current is:" + TaskExecutor.current());
        }
    }

    /**
     * Silently drops packets after release.
     */
    private void enqueue(Packet packet) {
        if (!this.running) {
            return;
        }
        try {
            this.sendQueue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the send thread each time a large packet starts splitting; synchronized on the
     * wire.
     */
    private synchronized int nextId() {
        return this.packetIdCounter++;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Queues an application packet. A non-empty packet's data array must end exactly at offset +
     * size, or IllegalArgumentException is thrown. For example, offset 0 and size 100 need a
     * 100-byte array, so a pooled 4096-byte buffer fits only when full. The send thread recycles
     * the packet after writing it.
     */
    public void send(Packet packet) {
        if (packet == null) {
            return;
        }
        if (packet.size > 0) {
            if (packet.data == null || packet.data.length != packet.offset + packet.size) {
                throw new IllegalArgumentException("packet data size not match!");
            }
        }
        this.enqueue(packet);
    }

    /**
     * Turns an error packet's flag bits into a comma-separated list; with no known bits the result
     * is empty.
     */
    public static String describeFlags(int flags) {
        StringBuilder names = new StringBuilder();
        if ((flags & PACKET_FLAG_WIRE_CLOSE) != 0) {
            names.append("close-wire, ");
        }
        // Drop the trailing ", " separator.
        if (names.length() != 0) {
            names.delete(names.length() - 2, names.length());
        }
        return names.toString();
    }

    /**
     * Names the error codes carried in an error packet's arg.
     */
    public static String describeErrorCode(int code) {
        if (code == PACKET_ERROR_CODE_PROTOCOL) {
            return "protocol";
        }
        return "unknow-" +  code;
    }

    /**
     * Names the codes passed to Listener.onError, for logs.
     */
    public static String describeCloseCode(int closeCode) {
        if (closeCode == PACKET_CLOSE_CODE_SELF_DISCONNECT) {
            return "self-disconnect";
        }
        else if (closeCode == PACKET_CLOSE_CODE_PEER_DISCONNECT) {
            return "peer-disconnect";
        }
        else if (closeCode == PACKET_ERROR_CODE_CONNECTION) {
            return "connection";
        }
        else if (closeCode == PACKET_CLOSE_CODE_KEEP_ALIVE) {
            return "keep-alive";
        }
        else if (closeCode == PACKET_CLOSE_CODE_PROTOCOL) {
            return "protocol";
        }
        return "unknow-" + closeCode;
    }

    /**
     * Pluggable log text for packets; a null return is logged as a null packet.
     */
    public interface PacketFormatter {
        String format(Packet packet, Object logInfo);
    }
}
