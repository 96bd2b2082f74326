/*
 * Copies one file to another path with a fixed-size buffer and logs under the "recommend" tag.
 * Problems never reach the caller: an unreadable source only logs, and an I/O failure prints its
 * stack trace.
 */
package launcher;

import android.util.Log;
import app.core.IoUtils;

import app.core.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileUtils {
    public static void copyFile(File source, File destination) {
        Logger2.debug("recommend", "copy " + source + " to " + destination);
        File parentFile = destination.getParentFile();
        // A failure to create the parent directory only logs a warning. The copy then still goes
        // ahead, and opening the output file fails there.
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            Logger2.warn("recommend", "Can't create dir " + parentFile);
        }
        // The source must exist, be a regular file and be readable. Otherwise nothing is copied
        // and the caller gets no signal.
        if (!source.exists() || !source.isFile() || !source.canRead()) {
            if (Logger2.isLoggable("recommend", Log.DEBUG)) {
                Logger2.debug("recommend", "copy " + source + " file error ");
            }
            return;
        }
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(source);
            fileOutputStream = new FileOutputStream(destination);
            // Copies in 8192-byte chunks. Only the count returned by read is written, so a short
            // final chunk adds no stale bytes.
            byte[] buffer = new byte[8192];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here whether the copy succeeded or not.
            IoUtils.closeQuietly(fileInputStream);
            IoUtils.closeQuietly(fileOutputStream);
        }
    }
}
