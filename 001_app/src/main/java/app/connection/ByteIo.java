/*
 * Big-endian helpers for the packet wire format: readInt and writeHeader turn ints into four bytes
 * and back, high byte first. The read methods loop over InputStream.read until the requested count
 * has arrived, because a single read may return fewer bytes. readFully and readFullyCount treat an
 * early end of stream as an IOException, while readFullyOrEof returns false.
 */
package app.connection;

import java.io.IOException;
import java.io.InputStream;

abstract class ByteIo {

    static int readInt(byte[] buf, int offset) {
        // The top byte is not masked, so its sign becomes the sign of the result: bytes 00 00 01
        // 02 give 258, and FF FF FF FF give -1.
        return buf[offset] << 24
                | (buf[offset + 1] & 0xFF) << 16
                | (buf[offset + 2] & 0xFF) << 8
                | buf[offset + 3] & 0xFF;
    }

    // 17-byte header: type, three big-endian ints, then a check word derived from the type
    static void writeHeader(byte[] buf, byte type, int arg1, int arg2, int length) {
        buf[0] = type;
        buf[1] = (byte) ((arg1 >> 24) & 0xFF);
        buf[2] = (byte) ((arg1 >> 16) & 0xFF);
        buf[3] = (byte) ((arg1 >> 8) & 0xFF);
        buf[4] = (byte) (arg1 & 0xFF);
        buf[5] = (byte) ((arg2 >> 24) & 0xFF);
        buf[6] = (byte) ((arg2 >> 16) & 0xFF);
        buf[7] = (byte) ((arg2 >> 8) & 0xFF);
        buf[8] = (byte) (arg2 & 0xFF);
        buf[9] = (byte) ((length >> 24) & 0xFF);
        buf[10] = (byte) ((length >> 16) & 0xFF);
        buf[11] = (byte) ((length >> 8) & 0xFF);
        buf[12] = (byte) (length & 0xFF);
        // The byte type is sign-extended to int before the XOR, so a negative type also flips the
        // upper 24 bits of the constant.
        final int verType = 0x4541524C ^ type;
        buf[13] = (byte) ((verType >> 24) & 0xFF);
        buf[14] = (byte) ((verType >> 16) & 0xFF);
        buf[15] = (byte) ((verType >> 8) & 0xFF);
        buf[16] = (byte) (verType & 0xFF);
    }

    static void readFully(InputStream in, byte[] buf) throws IOException {
        readFullyCount(in, buf, buf.length);
    }

    /**
     * A count of 0 finishes after one zero-length read, since offset already equals count.
     */
    static void readFullyCount(InputStream in, byte[] buf, int count) throws IOException {
        int offset = 0;
        int r;
        do {
            r = in.read(buf, offset, count - offset);
            if (r == -1) {
                throw new IOException();
            }
            offset += r;
        } while (offset != count);
    }

    /**
     * Bytes land at buf[offset..offset+count); false can come after part of them have already been
     * written.
     */
    static boolean readFullyOrEof(InputStream in, byte[] buf, int offset, int count)
            throws IOException {
        int total = 0;
        int r;
        do {
            r = in.read(buf, offset, count - total);
            if (r == -1) {
                return false;
            }
            total += r;
            offset += r;
        } while (total != count);
        return true;
    }
}
