/*
 * Static helpers for metadata entries: getBytes and getFormat return null for every entry, and
 * fill leaves the builder unchanged.
 */
package app.metadata;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.metadata.Metadata;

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
