package app.dispatch;

import com.dorsazo.data.DispatchVersion;

/**
 * Told by DispatchService, on its task thread, when the main screen's dispatch versions change
 * and when a sub screen's do (null when that screen's versions are gone).
 */
public interface DispatchListener {

    void onVersionChanged(DispatchVersion version);

    void onSubVersionChanged(long screenId, DispatchVersion version);
}
