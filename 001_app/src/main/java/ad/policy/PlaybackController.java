package ad.policy;

import app.cover2.Section;

import java.util.List;

/**
 * Lists are raw, so the compiler does not check their element types.
 */
public interface PlaybackController {

    public interface PlaybackListener {
        void describe(StringBuilder builder, Section section);

        void notifyItem(List items, String text);
    }

    void load(List items, PlaybackListener playbackListener);

    void pause();

    void seek(Section section, long position);

    void stop();

    void writeLog(StringBuilder builder, String text);
}
