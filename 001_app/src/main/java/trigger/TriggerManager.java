/*
 * Process-wide hub that passes each named event and its payload to every registered listener
 * synchronously, on the caller's thread; listeners filter by name themselves.
 */
package trigger;

import app.core.ObserverList;
import app.recommend4.DeviceBase;

public class TriggerManager extends DeviceBase {

    private static volatile TriggerManager sSelf;

    private final ObserverList listeners = new ObserverList();

    private TriggerManager() {
    }

    /**
     * Double-checked locking on a volatile field creates only one instance even with concurrent
     * first calls.
     */
    public static TriggerManager getInstance() {
        if (sSelf != null) {
            return sSelf;
        }

        synchronized (TriggerManager.class) {
            if (sSelf == null) {
                sSelf = new TriggerManager();
            }
        }

        return sSelf;
    }

    public void addListener(EventListener listener) {
        // Null listeners are ignored.
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    public void dispatch(String name, Object value) {
        for (EventListener listener : (Iterable<EventListener>) listeners) {
            listener.onEvent(name, value);
        }
    }

    public void removeListener(EventListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }
}
