package zip;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipFile;

/**
 * A zip file opened for reading its entries in any order, by name or one after another.
 */
public class ZipArchive implements Closeable {
    private final ZipFile file;

    public ZipArchive(File file) throws IOException {
        this.file = new ZipFile(file);
    }

    /** The entry of that name, or null when the archive has none. */
    public ZipEntry getEntry(String name) {
        java.util.zip.ZipEntry entry = file.getEntry(name);
        return entry == null ? null : new ZipEntry(entry);
    }

    /** The uncompressed content of the entry. */
    public InputStream openStream(ZipEntry entry) throws IOException {
        return file.getInputStream(entry.entry);
    }

    /** Every entry of the archive, as ZipEntry. */
    public Enumeration<ZipEntry> getEntries() {
        final Enumeration<? extends java.util.zip.ZipEntry> entries = file.entries();
        return new Enumeration<ZipEntry>() {
            @Override
            public boolean hasMoreElements() {
                return entries.hasMoreElements();
            }

            @Override
            public ZipEntry nextElement() {
                return new ZipEntry(entries.nextElement());
            }
        };
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public String toString() {
        return file.getName();
    }
}
