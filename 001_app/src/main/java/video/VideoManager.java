package video;

import app.core.ObserverList;

/**
 * The listeners of the web sections that play videos; a section adds its listener while its web
 * view lives and removes it on release.
 */
public class VideoManager {
    private static VideoManager instance;

    private final ObserverList<VideoListener> listeners = new ObserverList<>();

    public static synchronized VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    public void addListener(VideoListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VideoListener listener) {
        listeners.remove(listener);
    }

    public interface VideoListener {
    }
}
