package ipc;

import android.os.ParcelFileDescriptor;

/**
 * Read end of a pipe whose write end was handed to a shell module; closing the stream closes the
 * descriptor.
 */
public class PipeInputStream extends ParcelFileDescriptor.AutoCloseInputStream {
  public PipeInputStream(ParcelFileDescriptor fd) {
    super(fd);
  }
}
