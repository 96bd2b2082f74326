/*
 * Converts objects to and from bytes, with each conversion selected by an int command.
 */
package app.connection;

import java.io.IOException;

public interface Codec {

    byte[] encode(int cmd, Object obj) throws IOException;

    Object decode(int cmd, byte[] buf, int len) throws IOException;
}
