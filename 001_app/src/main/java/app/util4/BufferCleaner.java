/*
 * Package-private interface with one method that is handed a ByteBuffer to free.
 */
package app.util4;

import java.nio.ByteBuffer;

interface BufferCleaner {
  void freeDirectBuffer(ByteBuffer buffer);
}
