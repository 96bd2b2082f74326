package ashy.earl.player_normal.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** ArkUnzipManager as the ark block asks it for a package's unpacked folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArkUnzipManagerTest {
    private File dir;

    @Before
    public void setUp() throws IOException {
        Application app = initApp(false);
        dir = Files.createTempDirectory("ark").toFile();
    }

    private File zip(String name, String html) throws IOException {
        File f = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(html.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("img/a.txt"));
            out.write("a".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return f;
    }

    @Test
    public void anArkPackageIsUnpackedOnceAndItsFolderReusedAfterwards() throws Exception {
        File pkg = zip("shop.zip", "<html>v1</html>");
        String path = ArkUnzipManager.INSTANCE.unzipAndGetPath(pkg.getPath(), "http://cdn/shop.zip");
        assertNotNull(path);
        File index = new File(path, "index.html");
        assertEquals("<html>v1</html>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(path, "img/a.txt").isFile());
        assertFalse(new File(path + "-tmp").exists());

        // The same package name again is served from the unpacked folder, not unpacked anew.
        File changed = zip("shop.zip", "<html>v2</html>");
        assertEquals(path, ArkUnzipManager.INSTANCE.unzipAndGetPath(changed.getPath(), "http://cdn/shop.zip"));
        assertEquals("<html>v1</html>", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingPackageGivesNoFolder() {
        assertNull(ArkUnzipManager.INSTANCE.unzipAndGetPath(new File(dir, "none.zip").getPath(), "u"));
    }

    @Test
    public void aFileThatIsNotAZipGivesNoFolder() throws Exception {
        File bad = new File(dir, "bad.zip");
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        assertNull(ArkUnzipManager.INSTANCE.unzipAndGetPath(bad.getPath(), "u"));
    }

    @Test
    public void atTwentyPackagesTheLeastRecentlyUsedOnesAreDeleted() throws Exception {
        String first = ArkUnzipManager.INSTANCE.unzipAndGetPath(zip("p0.zip", "0").getPath(), "u0");
        for (int i = 1; i < 20; i++) {
            ArkUnzipManager.INSTANCE.unzipAndGetPath(zip("p" + i + ".zip", "" + i).getPath(), "u" + i);
        }
        // The 20th entry trims the cache to 19: the oldest, p0, is gone from disk.
        assertFalse(new File(first).exists());
        assertTrue(new File(new File(first).getParentFile(), "p19.zip").isDirectory());
    }
}
