/*
 * Exposes a static map from the key "file" to the integer code 200002.
 */
package app.constants;

import java.util.HashMap;
import java.util.Map;

public abstract class FileTypeCodes {
    public static final Map fileTypes;
    static {
        Map<String, Integer> codes = new HashMap<>();
        codes.put("file", 200002);
        fileTypes = codes;
    }
}
