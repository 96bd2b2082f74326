/*
 * Common base type for the recommend devices, declaring a shared event callback.
 */
package app.recommend4;

public abstract class DeviceBase {

    public interface EventListener {
        void onEvent(String event, Object message);
    }
}
