/*
 * Stream helpers: closeQuietly swallows close failures, readBytes drains a stream in 8 KB chunks
 * and closes it, and readString decodes those bytes with the platform default charset.
 */
package danmaku.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUtils {

    public static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // SUPPRESS CHECKSTYLE
            }
        }
    }

    public static byte[] readBytes(InputStream stream) {
        try {
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = stream.read(buf)) != -1) {
                outs.write(buf, 0, len);
            }
            stream.close();
            return outs.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    public static String readString(InputStream stream) {
        byte[] bytes = readBytes(stream);
        return (bytes == null) ? null : new String(bytes);
    }
}
