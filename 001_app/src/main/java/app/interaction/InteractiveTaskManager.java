package app.interaction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide list of InteractiveCallbacks the interactive engine notifies.
 */
public class InteractiveTaskManager {
    private static final InteractiveTaskManager instance = new InteractiveTaskManager();
    private final List<InteractiveCallback> callbacks = new CopyOnWriteArrayList<>();

    private InteractiveTaskManager() {
    }

    public static InteractiveTaskManager getInstance() {
        return instance;
    }

    public void addCallback(InteractiveCallback callback) {
        callbacks.add(callback);
    }

    /** The registered callbacks, in the order they were added. */
    public List<InteractiveCallback> getCallbacks() {
        return callbacks;
    }
}
