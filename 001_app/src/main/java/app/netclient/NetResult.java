package app.netclient;

/**
 * The outcome of a call to the server app's net core: 0 done, 1 the server can't be bound, 2 the
 * server is disabled, 3 the server is not installed, 4 no answer in time.
 */
public class NetResult {
    public final int type;

    public NetResult(int type) {
        this.type = type;
    }
}
