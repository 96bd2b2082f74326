package screenshot;

import android.graphics.Bitmap;

import app.sysservice.SurfaceControlService;

import ipc.ScreenshotOptions;

/**
 * The last frame the screen showed, taken through the system shell's surface control when asked
 * for (SectionItem shows it over its view while it resumes).
 */
public class ScreenshotCache {
    private static ScreenshotCache instance;

    public static synchronized ScreenshotCache getInstance() {
        if (instance == null) {
            instance = new ScreenshotCache();
        }
        return instance;
    }

    /** A screenshot of the screen now; null when the shell can't take one. */
    public Bitmap getLastFrame() {
        ScreenshotOptions options = new ScreenshotOptions.Builder().setQuality(97).setFormat(1).build();
        return SurfaceControlService.getInstance().screenshot(options);
    }
}
