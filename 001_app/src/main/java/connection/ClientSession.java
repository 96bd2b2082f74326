/*
 * Session contract over BaseSession, with a nested variant that also exposes a future.
 */
package connection;

import app.mqtt.session.BaseSession;

public interface ClientSession extends BaseSession {

    public interface ExtendedSession extends ClientSession, TaskSource, BaseSession, BaseSession.Extended {
    }
}
