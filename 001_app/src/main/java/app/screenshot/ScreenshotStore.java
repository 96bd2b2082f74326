package app.screenshot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.core.Logger2;
import app.sysservice.SurfaceControlService;

import com.dorsazo.player.base.app.AppContext;

import ipc.ScreenshotOptions;

/**
 * A screenshot of what the player shows, taken through the system shell's surface control and
 * kept as one file in the cache dir (the next one replaces it).
 */
public class ScreenshotStore {
    private static ScreenshotStore instance;

    public static synchronized ScreenshotStore getInstance() {
        if (instance == null) {
            instance = new ScreenshotStore();
        }
        return instance;
    }

    /** Takes a screenshot now; null when the shell can't take one. */
    public File getScreenshotFile() {
        File file = new File(AppContext.getContext().getCacheDir(), "screenshot.jpg");
        try {
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
            ScreenshotOptions options = new ScreenshotOptions.Builder().setFormat(1).setQuality(80).build();
            if (SurfaceControlService.getInstance().screenshotToFile(file, options)) {
                return file;
            }
        } catch (FileNotFoundException e) {
            Logger2.warnFormat("app", "%s~ screenshot failed: %s", "ScreenshotStore", e);
        } catch (IOException e) {
            Logger2.warnFormat("app", "%s~ screenshot failed: %s", "ScreenshotStore", e);
        }
        return null;
    }
}
