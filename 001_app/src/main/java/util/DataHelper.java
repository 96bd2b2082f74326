package util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads of the ark package's JSON files.
 */
public final class DataHelper {
    private DataHelper() {
    }

    /** The file's text as UTF-8, or null when it is missing or can't be read. */
    public static String readOrNull(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
