/*
 * A suspension listener that can be resumed with a value or awaited.
 */
package app.coroutine;

import app.continuation.Suspension;

public interface ChannelWaiter extends Suspension.Listener {
    void onResume(Suspension suspension, Object obj);

    Object awaitResume(Suspension suspension);
}
