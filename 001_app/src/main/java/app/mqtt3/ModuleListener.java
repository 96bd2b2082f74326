/*
 * Callbacks for state changes, incoming topic messages and module availability.
 */
package app.mqtt3;

public interface ModuleListener {
    void onStateChanged(int state);

    void onNewMsg(String topic, String msg);

    void onModuleAvailable(String module, boolean available);
}
