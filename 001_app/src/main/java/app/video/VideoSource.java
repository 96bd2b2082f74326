package app.video;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.dorsazo.player.base.app.AppContext;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local default videos played when a screen has nothing else to show, one per orientation
 * (files/default-video/portrait.mp4 and landscape.mp4), and the display rotation changes that make
 * a player pick again.
 */
public final class VideoSource {
    public interface RotationListener {
        void onRotationChanged();
    }

    private static VideoSource instance;

    private final CopyOnWriteArrayList<RotationListener> listeners = new CopyOnWriteArrayList<>();
    private int rotation = -1;
    private boolean watching;

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            if (displayId != Display.DEFAULT_DISPLAY) {
                return;
            }
            int now = currentRotation();
            if (now == rotation) {
                return;
            }
            rotation = now;
            for (RotationListener l : listeners) {
                l.onRotationChanged();
            }
        }
    };

    public static synchronized VideoSource getInstance() {
        if (instance == null) {
            instance = new VideoSource();
        }
        return instance;
    }

    private VideoSource() {
    }

    /**
     * The default video for a screen: the portrait one for a portrait screen whose output the
     * device rotates itself, otherwise the landscape one (content the app rotates is laid out
     * landscape).
     */
    public static String pathFor(boolean isPortrait, boolean rotated) {
        File dir = new File(AppContext.getContext().getFilesDir(), "default-video");
        return new File(dir, isPortrait && rotated ? "portrait.mp4" : "landscape.mp4").getPath();
    }

    public void register(RotationListener listener) {
        listeners.add(listener);
        if (!watching) {
            watching = true;
            rotation = currentRotation();
            displayManager().registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
        }
    }

    public void unregister(RotationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && watching) {
            watching = false;
            displayManager().unregisterDisplayListener(displayListener);
        }
    }

    private static DisplayManager displayManager() {
        return (DisplayManager) AppContext.getContext().getSystemService(Context.DISPLAY_SERVICE);
    }

    private static int currentRotation() {
        Display display = displayManager().getDisplay(Display.DEFAULT_DISPLAY);
        return display == null ? 0 : display.getRotation();
    }
}
