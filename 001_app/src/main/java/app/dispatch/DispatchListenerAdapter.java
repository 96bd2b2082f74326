package app.dispatch;

import com.dorsazo.data.DispatchVersion;

/**
 * A DispatchListener that ignores both events; subclasses override the ones they handle.
 */
public abstract class DispatchListenerAdapter implements DispatchListener {

    @Override
    public void onVersionChanged(DispatchVersion version) {
    }

    @Override
    public void onSubVersionChanged(long screenId, DispatchVersion version) {
    }
}
