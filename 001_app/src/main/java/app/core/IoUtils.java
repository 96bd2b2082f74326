package app.core;

/**
 * Closes streams, files and sockets, ignoring null and any error from close. The other names are
 * the ones callers use for the same thing on sockets, server sockets and streams.
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void close(AutoCloseable closeable) { closeQuietly(closeable); }
    public static void closeStream(AutoCloseable stream) { closeQuietly(stream); }
    public static void closeSocket(AutoCloseable socket) { closeQuietly(socket); }
    public static void closeSocketQuietly(AutoCloseable socket) { closeQuietly(socket); }
    public static void closeServerSocket(AutoCloseable socket) { closeQuietly(socket); }
    public static void closeDatagramQuietly(AutoCloseable socket) { closeQuietly(socket); }
}
