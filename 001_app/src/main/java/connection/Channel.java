/*
 * Connection-state contract under the name Channel, adding no members of its own.
 */
package connection;

import app.mqtt4.HasConnectionState;

public interface Channel extends HasConnectionState {
}
