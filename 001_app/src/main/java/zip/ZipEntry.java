package zip;

/**
 * One entry of a ZipArchive.
 */
public class ZipEntry {
    final java.util.zip.ZipEntry entry;

    ZipEntry(java.util.zip.ZipEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    /** The uncompressed size in bytes, -1 when the archive does not say. */
    public long size() {
        return entry.getSize();
    }
}
