package app.pool;

/**
 * Records whether a pooled object is back in its pool; the pool sets it on release and clears it
 * on acquire.
 */
public class StateVerifier {
    private volatile boolean recycled;

    void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }
}
