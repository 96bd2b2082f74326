/*
 * Holds one shared instance; the private constructor prevents creating any other.
 */
package app.net.ip;

public final class SocketDefaultsB {

    public static final SocketDefaultsB INSTANCE = new SocketDefaultsB();

    private SocketDefaultsB() {
    }

}
