package assets;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a folder of the app's assets, with everything under it, into a folder on disk:
 * assets/<name>/... becomes <destParent>/<name>/....
 */
public final class AssetCopier {
    private AssetCopier() {
    }

    /** Returns false when the folder is missing from the assets or a file can't be written. */
    public static boolean copy(Context context, String name, File destParent) {
        try {
            copyTree(context.getAssets(), name, new File(destParent, name));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyTree(AssetManager assets, String path, File dest) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            // A file (a folder would list its children).
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("can't create " + parent);
            }
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return;
        }
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("can't create " + dest);
        }
        for (String child : children) {
            copyTree(assets, path + "/" + child, new File(dest, child));
        }
    }
}
