package app.metadata;

import app.player.Format;
import app.player.MediaMetadata;

/**
 * Holds only static helpers for Metadata.Entry values; being abstract, it cannot be instantiated
 * directly.
 */
public abstract class MetadataUtil {

    public static byte[] getBytes(Metadata.Entry item) {
        return null;
    }

    public static Format getFormat(Metadata.Entry keyItem) {
        return null;
    }

    public static void fill(Metadata.Entry item, MediaMetadata.Builder dst) {
    }
}
