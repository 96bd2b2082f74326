/*
 * Wraps a FileInputStream and turns failures in the two array read methods into end of stream. The
 * IOException is logged with the file's modification time at open, its time now and the path, and
 * -1 is returned. Other methods, including the single-byte read, keep FilterInputStream's behavior
 * and still throw.
 */
package app.monitor;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

public class LoggingFileInputStream extends FilterInputStream {
    private String path;
    private long lastModifiedAtOpen;

    public LoggingFileInputStream(String path) throws FileNotFoundException {
        super(new FileInputStream(path));
        this.path = path;
        this.lastModifiedAtOpen = new File(path).lastModified();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        try {
            return super.read(buffer, offset, length);
        } catch (IOException e) {
            Log.e("", this.lastModifiedAtOpen + " vs " + new File(this.path).lastModified() + " exception in " + this.path, e);
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer) {
        try {
            return super.read(buffer);
        } catch (IOException e) {
            Log.e("", this.lastModifiedAtOpen + " vs " + new File(this.path).lastModified() + " exception in " + this.path, e);
            return -1;
        }
    }
}
