package ad.policy;

import app.cover2.Section;

import java.util.List;

/**
 * An ad play policy: AdScheduler loads the played sections into it, and it tells the scheduler
 * (PlaybackListener) which sections to play when.
 */
public interface PlaybackController {

    public interface PlaybackListener {
        void describe(StringBuilder builder, Section section);

        void notifyItem(List<Section> items, String text);
    }

    void load(List<Section> items, PlaybackListener playbackListener);

    void pause();

    void adPlayed(Section section, long playTime);

    void resume();

    void writeLog(StringBuilder builder, String text);
}
