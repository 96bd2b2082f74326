/*
 * Holds one framed message: a type byte, two int arguments, a slice of a byte array given by
 * buffer, offset and length, and an attachment. Instances come from obtain or the create
 * shortcuts, which reset any reused instance before returning it. Arrays of 4096 bytes are shared
 * through pollBuffer and releaseBuffer. A payload over 4096 bytes is sent in chunks by calling
 * splitAt once and then nextSplit until the length is covered.
 */
package app.connection;

import java.util.LinkedList;

public final class Packet {
    private static Packet pool;
    private Packet nextInPool;

    private static LinkedList bufferPool = new LinkedList();

    public static Packet obtain() {
        Packet packet;
        synchronized (Packet.class) {
            packet = Packet.pool;
            if (packet != null) {
                Packet.pool = packet.nextInPool;
                packet.nextInPool = null;
            } else {
                packet = null;
            }
        }
        if (packet == null) {
            packet = new Packet();
        } else {
            packet.type = 0;
            packet.arg1 = 0;
            packet.arg2 = 0;
            packet.length = 0;
            packet.buffer = null;
            packet.split = null;
        }
        return packet;
    }

    public static Packet createOf(byte type) {
        Packet packet = obtain();
        packet.type = type;
        return packet;
    }

    public static Packet createWithArg(byte type, int arg1) {
        Packet packet = obtain();
        packet.type = type;
        packet.arg1 = arg1;
        return packet;
    }

    public static Packet createWithArgs(byte type, int arg1, int arg2) {
        Packet packet = obtain();
        packet.type = type;
        packet.arg1 = arg1;
        packet.arg2 = arg2;
        return packet;
    }

    public static byte[] pollBuffer() {
        synchronized (Packet.class) {
            // push and pollFirst both work at the front of the list, so the most recently released
            // array is handed out first.
            byte[] b = (byte[]) bufferPool.pollFirst();
            if (b == null) {
                b = new byte[4096];
            }
            return b;
        }
    }

    public byte type;
    public int arg1;
    public int arg2;
    public byte[] buffer;
    public int offset;
    public int length;
    public Object attachment;
    Packet split;

    /**
     * One chunk packet is moved forward in place: offset advances by the previous chunk's length,
     * and the new length is at most 4096. With offset 0 and length 10000, the chunks are 0..4079,
     * 4079..8175 and 8175..10000. The last call clears split, so calling again throws.
     */
    public Packet nextSplit() {
        Packet p = split;
        if (p == null) {
            throw new IllegalAccessError("Not start split!");
        }
        // Later chunks carry 2 in arg2, while the first chunk carries 1 from splitAt.
        p.arg2 = 2;
        p.offset += p.length;
        p.length = Math.min(4096, length - (p.offset - offset));
        if (split.offset - offset + split.length == length) {
            split = null;
        }
        return p;
    }

    public void recycle() {
        if (split != null) {
            split.recycle();
            split = null;
        }
        synchronized (Packet.class) {
            nextInPool = Packet.pool;
            releaseBuffer(buffer);
            buffer = null;
            attachment = null;
        }
    }

    public void releaseBuffer(byte[] b) {
        // Only arrays of exactly 4096 bytes are kept, at most 50 of them; any other array is left
        // to the garbage collector.
        if (b == null || b.length != 4096) {
            return;
        }
        synchronized (Packet.class) {
            if (bufferPool.size() < 50) {
                bufferPool.push(b);
            }
        }
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public Packet splitAt(int splitId) {
        if (length <= 4096) {
            throw new IllegalAccessError("Can't split small packet!");
        }
        Packet p = createWithArgs((byte) 5, splitId, 1);
        p.buffer = buffer;
        p.offset = offset;
        // first chunk leaves room for the 17-byte header
        p.length = 4079;
        split = p;
        return p;
    }
}
