package zip;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives into a folder.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Unpacks every entry of the zip at zipPath under destDir, creating folders as needed. An entry
     * whose path would land outside destDir fails the whole unpack, and so does a file with no
     * entries (not a zip).
     */
    public static void unzip(String tag, String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        String destPath = dest.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(zipPath); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            boolean found = false;
            while ((entry = zip.getNextEntry()) != null) {
                found = true;
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("Can't create dir: " + out);
                    }
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Can't create dir: " + parent);
                }
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                    int count;
                    while ((count = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                    }
                }
            }
            if (!found) {
                throw new IOException("No zip entries in " + zipPath);
            }
        }
        Log.d(tag, "unzip " + zipPath + " to " + destDir);
    }
}
