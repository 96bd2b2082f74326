/*
 * Holds one shared instance; the private constructor prevents creating any other.
 */
package app.net.ip;

public final class SocketDefaultsA {

    public static final SocketDefaultsA INSTANCE = new SocketDefaultsA();

    private SocketDefaultsA() {
    }

}
