/*
 * Holds one shared instance; the private constructor prevents creating any other.
 */
package app.net.ip;

public final class SocketDefaultsC {

    public static final SocketDefaultsC INSTANCE = new SocketDefaultsC();

    private SocketDefaultsC() {
    }

}
